package com.Prileto.fullalbum.dnd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's playlist: its metadata and its tracks. PlaylistLoader keeps one in a file among the
 * app's private files; PlaylistExpander builds one from the album's track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final String genre;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title, String description, String artwork, String author,
                    String genre, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.genre = genre;
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    }

    /**
     * Reads or writes one playlist file. The services cancel it from the main thread through state,
     * so state is volatile.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read was last written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that is to write this playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and other read errors IOException; a file
         * that is read but can't be parsed leaves the loader FAILED instead. A cancel that came in
         * during the read wins over its result.
         */
        public void read(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            state = LoaderState.RUNNING;
            String text;
            try {
                text = readText(context, filename);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            timestamp = file.lastModified();
            try {
                Playlist parsed = fromJson(new JSONObject(text));
                if (state != LoaderState.CANCELLED) {
                    playlist = parsed;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
            }
        }

        /**
         * The whole of one of the app's private files as text; a missing file throws
         * FileNotFoundException. The cache files are read through here too.
         */
        static String readText(Context context, String filename) throws IOException {
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /**
         * Writes the whole file anew, so the playlist read back is the one written.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("path", item.path)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("genre", playlist.genre)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
            return new Playlist(json.getString("id"), json.optString("title"),
                    json.optString("description"), json.optString("artwork"),
                    json.optString("author"), json.optString("genre"), tracks);
        }
    }

    /**
     * Builds a playlist with the given metadata and one track for each entry of the track arrays.
     * A cancel, from any thread, makes build return null.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public final String id;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in step: entry i of each describes track i. Titles, descriptions and
         * types shorter than files leave the missing entries empty.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            if (state == State.CANCELLED)
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title, description, artwork, author, genre, tracks);
            synchronized (this) {
                if (state == State.CANCELLED)
                    return null;
                state = State.FINISHED;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static String entry(String[] array, int index) {
            return (array != null && index < array.length) ? array[index] : "";
        }
    }
}
