package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache's entries by URI, each a CacheItem naming the file the URI is downloaded to
 * inside getDirectory(). The map holds at most the capacity it is created with and drops the
 * least recently used entry past it. The service changes it on the main thread while the saver
 * and updater write it on their worker threads, so every call is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map that stays empty: its capacity is 0, so an entry put in is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so every get or put moves the entry to the end and the first entry is
        // the least recently used. For example, with capacity 2 holding a then b, reading a and
        // then adding c drops b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    evicted(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The file of a dropped entry that was cached is deleted in the background, and the result
     * goes to the deleteListener set at that time. Files of entries never downloaded are left.
     */
    private void evicted(final String fromUri, CacheItem item) {
        if (item.cached) {
            final String path = getPath(item);
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The URI's entry, created (READY, not cached, no file name) when the map lacks it.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Every call is reported to statusListener, also when the status stays the same: the service
     * counts each call as a change of the cache to save (a cached READY entry that is deleted is
     * set READY again, and its cached flag has changed).
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        itemFor(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        itemFor(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * The entry's file in getDirectory(), or "" for a URI with no entry or no file name yet.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? getPath(item) : "");
    }

    private String getPath(CacheItem item) {
        if (item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getPath();
        }
        return "";
    }

    /**
     * The folder the cached audio files go to: the app's cache folder on external storage, the
     * same for every map. It is created by the download, not here.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.beltaria.lagu.lawas.indonesia.terbaik.populer/cache/audio").getPath();
    }

    /**
     * A file name for the URI that no other entry uses. The name comes from the URI's last
     * segment, as a browser would name the download; a name another entry has gets a number
     * before its extension. For example, "http://a.com/song.mp3" gives "song.mp3", and then
     * "http://b.com/song.mp3" gives "song-1.mp3". The URI's own entry does not count, so asking
     * again for the same URI gives its name back.
     */
    public synchronized String createFileName(String fromUri) {
        Set<String> used = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri)) {
                used.add(entry.getValue().fileName);
            }
        }
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot >= 0 ? name.substring(0, dot) : name);
        String extension = (dot >= 0 ? name.substring(dot) : "");
        for (int n = 1; used.contains(name); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        itemFor(fromUri).fileName = fileName;
    }

    public synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The URI's entry itself, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized void setIndex(String fromUri, int index) {
        itemFor(fromUri).index = index;
    }

    public synchronized void setIndexStatus(String fromUri, int index, CacheItem.Status status) {
        itemFor(fromUri).index = index;
        setStatus(fromUri, status);
    }

    /**
     * Adds the other map's entries for URIs this map lacks. Where both have a URI, this map's
     * entry stays as it is. No status is reported for the added entries.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes every entry, least recently used first, so that read() gives back the same order:
     * the entry count, then for each entry its URI, file name, cached flag, status name and index.
     * The stream is flushed, not closed.
     */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.cached);
            data.writeUTF(item.status.name());
            data.writeInt(item.index);
        }
        data.flush();
    }

    /**
     * Adds the entries that write() wrote, without telling statusListener. A status name this
     * app does not know means the file is not one of its caches, and gives an IOException.
     */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String fromUri = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.cached = data.readBoolean();
            String status = data.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status " + status);
            }
            item.index = data.readInt();
            items.put(fromUri, item);
        }
    }
}
