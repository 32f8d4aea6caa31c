package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
