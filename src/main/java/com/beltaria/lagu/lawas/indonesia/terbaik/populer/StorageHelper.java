package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
public final class StorageHelper {
    public static boolean isStorageAvailable() { return false; }
}
