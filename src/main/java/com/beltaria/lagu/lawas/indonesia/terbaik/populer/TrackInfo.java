package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * A track's tags as the players show them.
 */
final class TrackInfo {
    final String artist, album, year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
