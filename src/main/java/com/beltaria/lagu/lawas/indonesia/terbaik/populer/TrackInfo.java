package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
final class TrackInfo {
    String artist, album, year;
}
