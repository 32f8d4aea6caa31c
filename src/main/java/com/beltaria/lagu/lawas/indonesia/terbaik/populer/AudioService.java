package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
final class AudioService {
    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }
}
