package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;

import java.io.IOException;

// SKELETON
public class Playlist {
    String id, title, description, cover, author, genre, extras, options, settings;
    String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

    static class Loader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long lastModified;

        Loader() { }
        Loader(Playlist playlist) { }
        void load(Context context, String filename) throws IOException { }
        Playlist getPlaylist(Context context) { return null; }
        void save(Context context, String filename) throws IOException { }
        boolean isPending() { return false; }
        boolean isRunning() { return false; }
        boolean isCancelled() { return false; }
        boolean hasFailed() { return false; }
    }

    static class Expander {
        String description, cover, author, genre, extras, options, settings;
        String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

        Expander(String id, String title) { }
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        Playlist build() { return null; }
        void cancel() { }
        boolean isPending() { return false; }
        boolean isRunning() { return false; }
        boolean isCancelled() { return false; }
    }
}
