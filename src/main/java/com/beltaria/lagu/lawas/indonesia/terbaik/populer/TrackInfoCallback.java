package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * Receives a chosen track's info, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
