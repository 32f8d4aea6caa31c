package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one, on a worker thread.
 *
 * Input action SET_DOWNLOADED, with extras:
 *   - extra.AUDIO_CACHE_FILENAME - the cache file the download was queued under
 *   - extra.KEY - the URI that was downloaded
 *   - extra.PATH - the file it was downloaded to
 *
 * The entry is marked cached and DOWNLOADED, its file name taken from PATH, in the map registered
 * under the cache file name, or else in the map read from that file, and the map is written back
 * to the file. Output broadcasts carry every extra the intent came with, so AUTOPLAY and
 * AUTOPLAY_INTENT reach the service along with KEY and PATH:
 *   - SAVED - the file was written
 *   - ERROR - the file could not be read or written
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started with startForegroundService, so it goes to the foreground here on
        // the main thread, before its intent waits in the worker queue.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.KEY");
            String path = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.PATH");
            String action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.ERROR";
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    InputStream in = openFileInput(fileName);
                    try {
                        cacheMap.read(in);
                    } finally {
                        in.close();
                    }
                }
                // The map keeps only the file name; its path is the cache folder plus that name.
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    cacheMap.write(out);
                } finally {
                    out.close();
                }
                action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        stopForeground(true);
    }
}
