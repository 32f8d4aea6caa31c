package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * One entry of an AudioCacheMap: the name of the file its URI is cached under (inside the map's
 * directory), whether that file has been downloaded, the entry's status and its index.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int index;

    /**
     * An item for a URI that has no entry: no file name, not cached, READY, index 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
