package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its details and its tracks, held as four arrays where index i of each belongs to
 * track i. Loader reads and writes it as a JSON file in the app's private files; Expander builds a
 * new playlist from another one's details plus tracks taken from string-array resources.
 */
public class Playlist {
    String id, title, description, cover, author, genre, extras, options, settings;
    String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

    /**
     * Reads a playlist from, or writes one to, a file of the app's private files. One loader does
     * one load or one save.
     */
    static class Loader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<Loader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Loader.class, State.class, "state");

        /**
         * The playlist managers set CANCELLED here from the main thread while the loader works on
         * the worker thread, so the loader changes it only through moveTo.
         */
        volatile State state = State.PENDING;
        /** The file's modification time, in milliseconds since the epoch, set by load. */
        long lastModified;
        private Playlist playlist;

        Loader() { }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is no such file and IOException
         * when it can't be read or holds no playlist, leaving the state FAILED. A cancel before or
         * during the read leaves CANCELLED and no playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (!moveTo(State.RUNNING)) {
                return;
            }
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    lastModified = context.getFileStreamPath(filename).lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (state == State.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                Playlist read = fromJson(new JSONObject(text));
                if (moveTo(State.FINISHED)) {
                    playlist = read;
                }
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** The playlist load read, or null when it read none. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, replacing the file. A save is left to
         * finish even when cancelled, because the managers report SAVED once it returns.
         */
        void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Playlist can't be written: " + filename, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * CANCELLED is final: a cancel set by another thread between reading and writing the state
         * here is never overwritten. Returns false when the loader was cancelled.
         */
        private boolean moveTo(State next) {
            State current;
            do {
                current = state;
                if (current == State.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        /**
         * For example {"id":"p1","title":"Hits","trackFiles":["a.mp3","b.mp3"],
         * "trackTitles":["A",null],...}. A null detail or track array is left out.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("cover", playlist.cover);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("extras", playlist.extras);
            json.put("options", playlist.options);
            json.put("settings", playlist.settings);
            json.put("trackFiles", toJson(playlist.trackFiles));
            json.put("trackTitles", toJson(playlist.trackTitles));
            json.put("trackDescriptions", toJson(playlist.trackDescriptions));
            json.put("trackTypes", toJson(playlist.trackTypes));
            return json;
        }

        private static JSONArray toJson(String[] values) {
            if (values == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value == null ? JSONObject.NULL : value);
            }
            return array;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.cover = string(json, "cover");
            playlist.author = string(json, "author");
            playlist.genre = string(json, "genre");
            playlist.extras = string(json, "extras");
            playlist.options = string(json, "options");
            playlist.settings = string(json, "settings");
            playlist.trackFiles = strings(json.optJSONArray("trackFiles"));
            playlist.trackTitles = strings(json.optJSONArray("trackTitles"));
            playlist.trackDescriptions = strings(json.optJSONArray("trackDescriptions"));
            playlist.trackTypes = strings(json.optJSONArray("trackTypes"));
            return playlist;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a playlist of the given id and title. The managers copy details into the fields and
     * may preload the track arrays with an existing playlist's tracks; expand appends more tracks
     * and build gives the result.
     */
    static class Expander {
        private final String id, title;
        String description, cover, author, genre, extras, options, settings;
        String[] trackFiles, trackTitles, trackDescriptions, trackTypes;
        /** Read and written from two threads, so only under this object's lock. */
        private Loader.State state = Loader.State.PENDING;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track per entry of files to the tracks held. Track i takes titles[i],
         * descriptions[i] and trackTypes[i], or null where an array is null or shorter. The held
         * track count is the length of trackFiles. Example: holding 2 tracks, expanding with 3
         * files gives 5, the last three from the arguments. A cancel during expanding keeps the
         * tracks held before it.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!moveTo(Loader.State.RUNNING)) {
                return this;
            }
            String[][] held = { trackFiles, trackTitles, trackDescriptions, this.trackTypes };
            String[][] added = { files, titles, descriptions, trackTypes };
            int heldCount = trackFiles == null ? 0 : trackFiles.length;
            int addedCount = files == null ? 0 : files.length;
            String[][] tracks = new String[4][heldCount + addedCount];
            for (int i = 0; i < heldCount + addedCount; i++) {
                if (isCancelled()) {
                    return this;
                }
                for (int k = 0; k < 4; k++) {
                    tracks[k][i] = i < heldCount ? at(held[k], i) : at(added[k], i - heldCount);
                }
            }
            this.trackFiles = tracks[0];
            this.trackTitles = tracks[1];
            this.trackDescriptions = tracks[2];
            this.trackTypes = tracks[3];
            moveTo(Loader.State.FINISHED);
            return this;
        }

        /** A new playlist of the id, title, details and tracks held (the arrays copied). */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.cover = cover;
            playlist.author = author;
            playlist.genre = genre;
            playlist.extras = extras;
            playlist.options = options;
            playlist.settings = settings;
            playlist.trackFiles = trackFiles == null ? null : trackFiles.clone();
            playlist.trackTitles = trackTitles == null ? null : trackTitles.clone();
            playlist.trackDescriptions = trackDescriptions == null ? null : trackDescriptions.clone();
            playlist.trackTypes = trackTypes == null ? null : trackTypes.clone();
            return playlist;
        }

        synchronized void cancel() {
            state = Loader.State.CANCELLED;
        }

        synchronized boolean isPending() {
            return state == Loader.State.PENDING;
        }

        synchronized boolean isRunning() {
            return state == Loader.State.RUNNING;
        }

        synchronized boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        /** As in Loader, CANCELLED is final. Returns false when the expander was cancelled. */
        private synchronized boolean moveTo(Loader.State next) {
            if (state == Loader.State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
