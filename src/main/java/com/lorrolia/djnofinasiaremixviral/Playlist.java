/*
 * Keeps a playlist's metadata and tracks as public mutable fields, with two nested workers.
 * PlaylistStorage moves a playlist to and from a JSON file in app-private storage.
 * PlaylistExpander assembles one from parallel string arrays. Both keep a volatile state that
 * another thread may set to CANCELLED. Each checks that state once per track, and once cancelled
 * it never leaves that state.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the fields the players show and carry. PlaylistStorage loads and
 * saves it as JSON in the app's private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String extras;
    public String siteBaseURL;
    public String trackIconURLpattern;
    public String audioBaseURL;
    public String audioURLpattern;
    /**
     * The list is final and is filled in place by the loaders, never replaced.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only id and name are set here, and every other field starts null.
     */
    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A new storage loads; one built from a playlist saves. Setting state to CANCELLED from another
     * thread stops the load or save at the next track.
     */
    public static class PlaylistStorage {
        /**
         * STARTED lasts from begin until reading or track serialising starts. DONE also ends an
         * I/O failure, while FAILED marks only content that is not a valid playlist.
         */
        public enum LoadState { IDLE, STARTED, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * The field is volatile so that a CANCELLED written by another thread is seen at the next
         * per-track check.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The field is null until a load succeeds, unless it was passed to the constructor. save
         * dereferences it, so a saving storage needs one.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing or unreadable file throws; a file that is no playlist ends the load FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // A storage cancelled before the call returns quietly, with no exception and no
            // playlist.
            if (!begin())
                return;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                // LOADING is set only once the file has opened. A missing file throws while the
                // state is still STARTED, and the catch below then ends it.
                state = LoadState.LOADING;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                // The whole file is buffered before parsing and decoded as UTF-8, the same
                // encoding save writes.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // An I/O failure ends DONE, not FAILED, so hasFailed stays false and the caller
                // gets the exception.
                finish(LoadState.DONE);
                throw e;
            }
            try {
                // The keys id, tracks and timestamp are required, and a missing one throws
                // JSONException and ends FAILED. Every other key falls back to null.
                JSONObject json = new JSONObject(text);
                // optString with a null fallback returns null for an absent key. Because save
                // leaves null fields out, they load back as null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.extras = json.optString("extras", null);
                loaded.siteBaseURL = json.optString("siteBaseURL", null);
                loaded.trackIconURLpattern = json.optString("trackIconURLpattern", null);
                loaded.audioBaseURL = json.optString("audioBaseURL", null);
                loaded.audioURLpattern = json.optString("audioURLpattern", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops this loop early. The tracks read so far are still stored below,
                // and finish keeps the state CANCELLED.
                for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Missing track fields become null here, whereas PlaylistExpander fills them
                    // with empty strings.
                    loaded.tracks.add(new AudioItem(t.optString("url", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                // timestamp and playlist are assigned only after every required key has parsed, so
                // a FAILED load leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /** A cancel ends the save with an InterruptedIOException, before the file is written. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, a save on a storage cancelled beforehand throws instead of returning.
            if (!begin())
                throw new InterruptedIOException("Save cancelled: " + fileName);
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("extras", playlist.extras);
                json.put("siteBaseURL", playlist.siteBaseURL);
                json.put("trackIconURLpattern", playlist.trackIconURLpattern);
                json.put("audioBaseURL", playlist.audioBaseURL);
                json.put("audioURLpattern", playlist.audioURLpattern);
                JSONArray tracks = new JSONArray();
                // SAVING covers only the track loop. The header fields above are built while the
                // state is still STARTED.
                state = LoadState.SAVING;
                for (AudioItem item : playlist.tracks) {
                    // The cancel is checked per track before the file is opened, so a cancelled
                    // save leaves any older file untouched.
                    if (state == LoadState.CANCELLED)
                        throw new InterruptedIOException("Save cancelled: " + fileName);
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // The save time goes into both this object and the file, and load later reads it
                // back into timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces the file's previous contents, and the whole JSON text goes
                // out in a single write.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // The JSON error is wrapped so callers deal only with IOException, and the state
                // still ends DONE.
                finish(LoadState.DONE);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.DONE);
                throw e;
            }
        }

        /** False when a cancel came first. */
        private boolean begin() {
            // A cancel is final: once the state is CANCELLED, no later load or save runs on this
            // storage.
            if (state == LoadState.CANCELLED)
                return false;
            state = LoadState.STARTED;
            return true;
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED)
                state = end;
        }

        /**
         * isStarted is true only in the window between begin and the start of reading or saving.
         */
        public boolean isStarted() { return state == LoadState.STARTED; }
        public boolean isRunning() { return state == LoadState.LOADING || state == LoadState.SAVING; }
        public boolean isLoading() { return state == LoadState.LOADING; }
        public boolean isSaving() { return state == LoadState.SAVING; }
        public boolean isCancelled() { return state == LoadState.CANCELLED; }
        public boolean hasFailed() { return state == LoadState.FAILED; }
        /** Ended early, by a cancel or a file that is no playlist. */
        public boolean isTerminated() { return isCancelled() || hasFailed(); }

        /** The playlist that was loaded, or null. */
        public Playlist toPlaylist(Context context) {
            // Returns the stored reference rather than a copy, so later edits to it show up in a
            // subsequent save.
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given id and name, the fields set on the expander, and one track
     * for each entry of the files array.
     */
    public static class PlaylistExpander {
        /**
         * RUNNING covers build's track loop. DONE is reached only when build finishes without a
         * cancel.
         */
        private enum State { IDLE, STARTED, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        /**
         * The field is volatile so that cancel() called from another thread is seen at build's
         * next per-track check.
         */
        private volatile State state = State.IDLE;
        /**
         * These are parallel arrays indexed by track. The length of files sets the track count,
         * and the other three may be shorter or null.
         */
        private String[] files, titles, descriptions, trackTypes;
        /**
         * These metadata fields are copied into each playlist that build creates, so they must be
         * set before build.
         */
        public String description;
        public String author;
        public String category;
        public String extras;
        public String siteBaseURL;
        public String trackIconURLpattern;
        public String audioBaseURL;
        public String audioURLpattern;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept by reference, so changes made to them before build appear in the
         * playlist. A cancel that came before this call is kept.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            if (state != State.CANCELLED)
                state = State.STARTED;
            return this;
        }

        /** Null when cancelled. */
        public Playlist build() {
            // build must follow withTracks, because it reads files.length without a null check.
            if (state == State.CANCELLED)
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.extras = extras;
            playlist.siteBaseURL = siteBaseURL;
            playlist.trackIconURLpattern = trackIconURLpattern;
            playlist.audioBaseURL = audioBaseURL;
            playlist.audioURLpattern = audioURLpattern;
            // For example, three files, two titles and null descriptions give a third title and
            // all three descriptions as empty strings.
            for (int i = 0; i < files.length; i++) {
                if (state == State.CANCELLED)
                    return null;
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // A cancel that arrives after the last track still makes build return null, through
            // the check on the return line.
            if (state != State.CANCELLED)
                state = State.DONE;
            return state == State.DONE ? playlist : null;
        }

        private static String at(String[] values, int i) {
            // Gives an empty string when the array is null or shorter than files.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * cancel() may be called from any thread. A running build returns null at its next check,
         * and the expander stays cancelled.
         */
        public void cancel() { state = State.CANCELLED; }
        public boolean isStarted() { return state == State.STARTED; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        /** Ended early: the expander ends early only by a cancel. */
        public boolean isTerminated() { return isCancelled(); }
    }
}
