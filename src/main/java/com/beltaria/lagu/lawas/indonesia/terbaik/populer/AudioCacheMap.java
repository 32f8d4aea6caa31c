package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) { }
    public boolean contains(String fromUri) { return false; }
    public void setStatus(String fromUri, CacheItem.Status status) { }
    public CacheItem.Status getStatus(String fromUri) { return null; }
    public void setCached(String fromUri, boolean cached) { }
    public boolean isCached(String fromUri) { return false; }
    public String getPath(String fromUri) { return null; }
    public String getDirectory() { return null; }
    public String createFileName(String fromUri) { return null; }
    public void setFileName(String fromUri, String fileName) { }
    public String getFileName(String fromUri) { return null; }
    public CacheItem getItem(String fromUri) { return null; }
    public void setIndex(String fromUri, int index) { }
    public void setIndexStatus(String fromUri, int index, CacheItem.Status status) { }
    public void merge(AudioCacheMap other) { }
}
