package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever into an AudioCatalog, on a
 * worker thread of its own, since opening a track (most are remote) blocks. Both audio players
 * use it.
 */
final class AudioCatalogLoader {

    /**
     * Hears the end of one load, on the worker thread: onLoaded with the catalog, or onError with
     * the reason and its code. -1: the retriever rejected the track (IllegalArgumentException,
     * as for a bad path); -3: reading the track failed otherwise.
     */
    interface LoadListener {
        void onLoaded(AudioCatalog catalog);

        void onError(String message, int errorCode);
    }

    private AudioCatalogLoader() {
    }

    /**
     * Loads the catalog of the track at path on a new thread and tells listener. When the track
     * can't be read, onFailure then runs on the activity's main thread.
     */
    static void load(final Activity activity, final String path, final LoadListener listener,
            final Runnable onFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!read(path, listener)) {
                    activity.runOnUiThread(onFailure);
                }
            }
        }, "AudioCatalogLoader").start();
    }

    /**
     * Passes a loaded catalog on, on the activity's main thread: its tags to callback or, for a
     * track with no artist, album or year at all, runs noTags instead.
     */
    static void deliver(Activity activity, AudioCatalog catalog, final TrackInfoCallback callback,
            Runnable noTags) {
        final TrackInfo trackInfo = catalog.getTrackInfo();
        if (trackInfo == null) {
            activity.runOnUiThread(noTags);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(trackInfo);
                }
            });
        }
    }

    /**
     * Returns false once a failure has gone to the listener. The track is opened through the
     * overload that takes headers (none here), which takes URLs such as https://.../a.mp3 as
     * well as file paths.
     */
    private static boolean read(String path, LoadListener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AudioCatalog catalog;
        try {
            retriever.setDataSource(path, new HashMap<String, String>());
            catalog = new AudioCatalog(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IllegalArgumentException e) {
            listener.onError(e.toString(), -1);
            return false;
        } catch (RuntimeException e) {
            listener.onError(e.toString(), -3);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with the retriever.
            }
        }
        listener.onLoaded(catalog);
        return true;
    }
}
