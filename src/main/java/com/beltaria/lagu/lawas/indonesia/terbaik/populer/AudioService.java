package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * Where the playlist managers hand over a playlist they loaded or expanded. The app has no
 * playback code to pass it on to, so this only keeps the last playlist handed over.
 */
final class AudioService {
    /** Set from the managers' worker threads. */
    static volatile Playlist playlist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
