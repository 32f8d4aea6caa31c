package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
