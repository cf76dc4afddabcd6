package com.rennetix.ssposa.classes;

import java.io.File;

public class FileHelperUtils {

    /**
     * Creates the folder and any missing parents; true when the folder exists afterwards.
     */
    public static boolean CreateDirPath(String path) {
        File dir = new File(path);
        // An existing folder short-circuits here, because mkdirs() alone returns false for a
        // folder that already exists.
        return dir.isDirectory() || dir.mkdirs();
    }
}
