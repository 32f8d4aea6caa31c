package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

        /**
         * The playlist managers set CANCELLED here from the main thread while the loader works on
         * the worker thread.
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
         * when it can't be read or holds no playlist, leaving the state FAILED. A cancel during
         * the read leaves CANCELLED and no playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    lastModified = context.getFileStreamPath(filename).lastModified();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                Playlist read = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (state != State.CANCELLED) {
                    playlist = read;
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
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
            state = State.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist can't be written: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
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
        /** The playlist managers cancel from the main thread while expand runs on the worker. */
        private volatile Loader.State state = Loader.State.PENDING;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track per entry of files to the tracks held. Track i takes titles[i],
         * descriptions[i] and trackTypes[i], or null where an array is null or shorter. Example:
         * holding 2 tracks, expanding with 3 files gives 5, the last three from the arguments. A
         * cancel during expanding keeps the tracks held before it.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = Loader.State.RUNNING;
            int held = trackFiles == null ? 0 : trackFiles.length;
            int count = held + (files == null ? 0 : files.length);
            String[] newFiles = new String[count], newTitles = new String[count];
            String[] newDescriptions = new String[count], newTypes = new String[count];
            for (int i = 0; i < count; i++) {
                if (state == Loader.State.CANCELLED) {
                    return this;
                }
                boolean isHeld = i < held;
                int j = isHeld ? i : i - held;
                newFiles[i] = at(isHeld ? trackFiles : files, j);
                newTitles[i] = at(isHeld ? trackTitles : titles, j);
                newDescriptions[i] = at(isHeld ? trackDescriptions : descriptions, j);
                newTypes[i] = at(isHeld ? this.trackTypes : trackTypes, j);
            }
            this.trackFiles = newFiles;
            this.trackTitles = newTitles;
            this.trackDescriptions = newDescriptions;
            this.trackTypes = newTypes;
            state = Loader.State.FINISHED;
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

        void cancel() {
            state = Loader.State.CANCELLED;
        }

        boolean isPending() {
            return state == Loader.State.PENDING;
        }

        boolean isRunning() {
            return state == Loader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
