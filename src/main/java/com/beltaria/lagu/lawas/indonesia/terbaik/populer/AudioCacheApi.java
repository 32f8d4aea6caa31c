package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache (AudioCacheService implements it; the client
 * gets the service through its ServiceBinder). Every call works on the current cache file's map.
 */
public interface AudioCacheApi {
    /**
     * Told of every status set on an entry of the cache, with the entry's URI.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean downloadFile(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getCacheFileName(String fromUri);

    void setEntryIndex(String fromUri, int index);

    void setEntryIndexStatus(String fromUri, int index, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setCached(String fromUri, boolean cached);

    void setCurrentFile(String fileName);

    void mergeCacheFile(String fileName);
}
