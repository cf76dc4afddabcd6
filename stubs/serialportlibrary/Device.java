/*
 * Stand-in for the serial port library's Device (not served by any registry): a serial device
 * file and its name. See README, "Stand-ins".
 */
package serialportlibrary;

import java.io.File;

public class Device {

    private final String name;
    private final File file;

    public Device(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
