package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap on a worker thread and
 * registers the map under the file's name (AudioCacheService.registerCacheMap).
 *
 * Input intent extras:
 *   - extra.FILENAME - the cache file to read
 *   - extra.MERGE_AND_DELETE - optional, sent back unchanged in every broadcast
 *
 * Output broadcasts, each with extra.FILENAME and extra.MERGE_AND_DELETE:
 *   - LOADED - the map is registered under the name
 *   - FILE_NOT_FOUND - there is no such file
 *   - ERROR - the file could not be read; nothing is registered
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
        String action;
        // The map gets no listeners here. The service sets its own when it takes the map over.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            InputStream in = openFileInput(fileName);
            try {
                cacheMap.read(in);
            } finally {
                in.close();
            }
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
