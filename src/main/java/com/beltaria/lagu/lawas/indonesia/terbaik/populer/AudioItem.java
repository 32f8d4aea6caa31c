package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * One track of a player's playlist: its title and where it is (a URL or a file path).
 */
final class AudioItem {
    final String title, path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /**
     * The playlist's tracks in order. Track i is trackTitles[i] at trackFiles[i].
     */
    static AudioItem[] fromPlaylist(Playlist playlist) {
        AudioItem[] items = new AudioItem[playlist.trackTitles.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem(playlist.trackTitles[i], playlist.trackFiles[i]);
        }
        return items;
    }
}
