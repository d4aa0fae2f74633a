/*
 * Holds a playlist's identity, playing state and track list, plus two helpers that produce one.
 * PlaylistLoader fills its private fields from a JSON file or writes a playlist back, and the
 * Playlist(PlaylistLoader, Context) constructor copies those fields out. PlaylistExpander collects
 * tracks from parallel arrays, and build copies them into a new playlist. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, and their own transitions never turn
 * CANCELLED back into RUNNING or DONE.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the playing state (current track, shuffle, repeat mode, position)
 * and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files;
 * PlaylistExpander builds it from track arrays.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public int currentTrack;
    public boolean shuffle;
    public int repeatMode;
    public long position;
    public final List<Track> tracks;

    /**
     * Keeps the given list itself rather than a copy.
     */
    private Playlist(String id, String name, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies whatever the loader currently holds and shares its tracks list, so it reflects a
        // load only after that load has finished.
        this(loader.id, loader.name, loader.tracks);
        this.currentTrack = loader.currentTrack;
        this.shuffle = loader.shuffle;
        this.repeatMode = loader.repeatMode;
        this.position = loader.position;
    }

    /**
     * Loads a playlist file into its fields, or saves a playlist to a file.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Written by start, finish and the catch blocks, and set to CANCELLED directly by other
         * threads; volatile so the worker's checks see a cancel.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the file was saved, in milliseconds
        public long timestamp;
        private String id;
        private String name;
        private int currentTrack;
        private boolean shuffle;
        private int repeatMode;
        private long position;
        private List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's tracks list, which save then iterates.
         */
        public PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.currentTrack = playlist.currentTrack;
            this.shuffle = playlist.shuffle;
            this.repeatMode = playlist.repeatMode;
            this.position = playlist.position;
            this.tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, a corrupt one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without reading, leaving its fields and
            // state as they were.
            if (!start()) {
                return;
            }
            try {
                byte[] data;
                try (InputStream in = context.openFileInput(filename)) {
                    data = AudioCacheMap.readAll(in);
                }
                JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // Fields are assigned as they are parsed, so a JSON error partway leaves the
                // earlier ones changed while tracks keeps its old list.
                timestamp = object.getLong("timestamp");
                id = object.getString("id");
                name = object.getString("name");
                currentTrack = object.getInt("currentTrack");
                shuffle = object.getBoolean("shuffle");
                repeatMode = object.getInt("repeatMode");
                position = object.getLong("position");
                JSONArray array = object.getJSONArray("tracks");
                List<Track> read = new ArrayList<>();
                // A cancel mid-loop stops early; the partial list is still stored below and the
                // state stays CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    read.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                tracks = read;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Reached only without an exception; finish leaves a CANCELLED state as it is.
            finish();
        }

        /**
         * Writes the playlist to the file, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // Stamped before the JSON is built, so the stored timestamp is the time of this
                // save.
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", id)
                        .put("name", name)
                        .put("currentTrack", currentTrack)
                        .put("shuffle", shuffle)
                        .put("repeatMode", repeatMode)
                        .put("position", position)
                        .put("tracks", array);
                // MODE_PRIVATE replaces any existing file of this name in the app's files
                // directory.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Refuses to run once cancelled. Otherwise any earlier state, including DONE or FAILED,
         * becomes RUNNING, so a loader can be run again.
         */
        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            // Only RUNNING becomes DONE, so a cancel that arrived during the work is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }
    }

    /**
     * Builds a playlist from the arrays of its tracks' files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public int currentTrack;
        public boolean shuffle;
        public int repeatMode;
        public long position;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends tracks and returns this for chaining, and may be called several times. The
         * arrays are read in parallel by index up to files.length, so each other array must be at
         * least that long.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state == ExpandState.CANCELLED) {
                    return this;
                }
                state = ExpandState.RUNNING;
            }
            // The cancel check runs per track, so a cancel stops the append partway.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // Copies the track list, so tracks added later do not reach the built playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            synchronized (this) {
                // build still returns a playlist after a cancel, holding the tracks added before
                // it, but leaves the state CANCELLED.
                if (state != ExpandState.CANCELLED) {
                    state = ExpandState.DONE;
                }
            }
            return playlist;
        }

        /**
         * Synchronized with the transitions in addTracks and build, so neither can overwrite
         * CANCELLED with RUNNING or DONE.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
