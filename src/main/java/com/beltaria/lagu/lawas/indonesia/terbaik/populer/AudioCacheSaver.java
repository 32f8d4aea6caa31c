package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Intent;

// SKELETON
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
