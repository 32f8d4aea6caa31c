package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public class Audioplayer_1608618516_959981efbb extends AppCompatActivity {
    String title, artist, album, year, comment, path, errorMessage;
    boolean infoReady;

    static void onCatalogLoaded(Audioplayer_1608618516_959981efbb activity, AudioItem item, AudioCatalog catalog) { }
    static void resetTrackFields(Audioplayer_1608618516_959981efbb activity) { }
    static void clearPreviousTrack(Audioplayer_1608618516_959981efbb activity) { }
    static void updateTrackDisplay(Audioplayer_1608618516_959981efbb activity) { }
}
