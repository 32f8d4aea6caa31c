package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a cache map to the app's private file of the same name on a worker thread.
 *
 * Input intent extras:
 *   - extra.FILENAME - the file name the map is registered under (AudioCacheService.getCacheMap)
 *
 * Output broadcasts, each with extra.FILENAME:
 *   - SAVED - the file was written
 *   - ERROR - no map is registered under the name, or the file could not be written
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started with startForegroundService, so it goes to the foreground here on
        // the main thread, before its intent waits in the worker queue.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
        String action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null) {
            try {
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    cacheMap.write(out);
                } finally {
                    out.close();
                }
                action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
