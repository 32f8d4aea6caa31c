package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public static CacheItem empty() { return new CacheItem(); }
}
