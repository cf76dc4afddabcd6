package com.rennetix.ssposa;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host's part for the update's signature check: Robolectric's package parser reads an APK's
 * v2 signature only through the plain-file data source that this answer selects (the native check
 * and memory mapping are not there on the host), so the check runs as written.
 */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {

    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        // True for any descriptor, so every APK the parser opens goes through that plain-file
        // path.
        return true;
    }
}
