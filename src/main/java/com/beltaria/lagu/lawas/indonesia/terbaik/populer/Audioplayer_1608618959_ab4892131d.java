package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public class Audioplayer_1608618959_ab4892131d extends AppCompatActivity {
    String title, artist, album, year, genre, path, errorMessage;
    boolean infoLoaded;

    void resetTrackState() { }
    void resetDisplayState() { }
    void updateTrackDisplay() { }
    void applyCatalog(AudioItem item, AudioCatalog catalog) { }
}
