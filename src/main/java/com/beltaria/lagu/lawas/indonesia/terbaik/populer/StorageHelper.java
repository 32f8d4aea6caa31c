package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.Environment;

/**
 * Storage checks shared by the cache code.
 */
public final class StorageHelper {
    /**
     * True only while external storage is mounted read-write. MEDIA_MOUNTED_READ_ONLY, removed or
     * shared storage all give false, since the cache has to write its files there.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
