/*
 * Robolectric tests of the two playlist manager services, driven through Host with explicit
 * intents. Each manager has its own action prefix from getActionPrefix, while both use the extra
 * prefix in EXTRA. run clears the record, starts one request and returns the first broadcast of
 * the expected kind, and status reads the PlaylistStatus that a broadcast carries. Playlist files
 * are written as JSON into app storage, with a timestamp that the age checks compare against
 * MAX_AGE_MILLISECS.
 */
package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<?> FIRST = Audioplayer_1601806672_bfb12a9634_PlaylistManager.class;
    private static final Class<?> SECOND = Audioplayer_1601809574_427bffdfa9_PlaylistManager.class;
    /**
     * Both managers read and write their extras under this one prefix.
     */
    private static final String EXTRA = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.";

    private final Host host = new Host();

    @After
    public void stopHost() {
        host.stop();
    }

    public PlaylistManagerTest() {
        // Listens to every result broadcast of both managers, so run can wait for any of them.
        for (Class<?> manager : new Class<?>[] { FIRST, SECOND })
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                host.listen(prefix(manager) + "broadcast." + broadcast);
    }

    private static String prefix(Class<?> manager) {
        return manager == FIRST ? Audioplayer_1601806672_bfb12a9634_PlaylistManager.getActionPrefix()
                : Audioplayer_1601809574_427bffdfa9_PlaylistManager.getActionPrefix();
    }

    private Intent intent(Class<?> manager, String action, String file) {
        Intent intent = new Intent(prefix(manager) + "action." + action, null, host.app, manager);
        // A null file leaves out FILENAME, which the load, expand and save tests use to cause
        // errors.
        return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
    }

    /** Runs one request and gives the first broadcast of this kind that it sends. */
    private Intent run(Class<?> manager, Intent request, String broadcast) {
        String action = prefix(manager) + "broadcast." + broadcast;
        // Clearing first makes indexOf find this request's broadcast rather than one left from an
        // earlier request.
        host.broadcasts.clear();
        host.start(request);
        host.await(() -> host.got(action));
        // actions() lists actions in the same order as broadcasts, so the index maps back to the
        // Intent.
        return host.broadcasts.get(host.actions().indexOf(action));
    }

    private void write(String file, long timestamp) throws Exception {
        // A one-track playlist whose id is "p-" plus the file name; for example, write("fresh", t)
        // gives the id p-fresh.
        String json = "{\"id\":\"p-" + file + "\",\"name\":\"Mix\",\"author\":\"DJ\",\"timestamp\":" + timestamp
                + ",\"tracks\":[{\"url\":\"http://127.0.0.1/a.mp3\",\"title\":\"A\",\"description\":\"first\",\"type\":\"audio/mpeg\"}]}";
        try (OutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static PlaylistStatus status(Intent broadcast) {
        // The STATUS extra holds the constant's name; valueOf throws when the extra is missing.
        return PlaylistStatus.valueOf(broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadMakesAFreshPlaylistCurrentInBothManagers() throws Exception {
        // One second old, inside the 60-second limit, so the file loads as FRESH.
        write("fresh", System.currentTimeMillis() - 1000);
        Intent loaded = run(FIRST, intent(FIRST, "LOAD", "fresh").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L), "PLAYLIST_LOADED");
        assertEquals("p-fresh", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("A", Audioplayer_1601806672_bfb12a9634_PlaylistManager.getLoadedPlaylist().tracks.get(0).title);
        assertEquals("DJ", Audioplayer_1601806672_bfb12a9634_PlaylistManager.getLoadedPlaylist().author);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1601806672_bfb12a9634_PlaylistManager.getStatus(host.app));

        // The second manager loads the same file, sees FRESH, and exposes the playlist through
        // getCurrentPlaylist.
        run(SECOND, Audioplayer_1601809574_427bffdfa9_PlaylistManager.createLoadIntent(host.app, "fresh"), "PLAYLIST_LOADED");
        assertEquals("first", Audioplayer_1601809574_427bffdfa9_PlaylistManager.getCurrentPlaylist().tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1601809574_427bffdfa9_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadRefusesOldFutureMissingAndUnnamedFiles() throws Exception {
        long now = System.currentTimeMillis();
        // Two minutes old exceeds the 60-second limit, and two minutes in the future is reported
        // as STALE as well.
        write("old", now - 120_000);
        write("future", now + 120_000);
        for (Class<?> manager : new Class<?>[] { FIRST, SECOND }) {
            Intent old = intent(manager, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L);
            assertEquals(PlaylistStatus.STALE, status(run(manager, old, "PLAYLIST_NOT_LOADED")));
            Intent future = intent(manager, "LOAD", "future").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L);
            assertEquals(PlaylistStatus.STALE, status(run(manager, future, "PLAYLIST_NOT_LOADED")));
            // A missing file gives NOT_FOUND through PLAYLIST_NOT_LOADED, and no file name gives
            // ERROR_LOADING through ERROR.
            assertEquals(PlaylistStatus.NOT_FOUND, status(run(manager, intent(manager, "LOAD", "none"), "PLAYLIST_NOT_LOADED")));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(run(manager, intent(manager, "LOAD", null), "ERROR")));
        }
        try (OutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Unparsable content reports ERROR_LOADING through PLAYLIST_NOT_LOADED, not through ERROR.
        assertEquals(PlaylistStatus.ERROR_LOADING, status(run(SECOND, intent(SECOND, "LOAD", "broken"), "PLAYLIST_NOT_LOADED")));
        // A limit of 0 turns the age check off, so the two-minute-old file loads.
        Intent noLimit = intent(FIRST, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals("p-old", run(FIRST, noLimit, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThem() {
        Playlist current = new Playlist("mix-1", "Mix");
        current.siteBaseURL = "https://site.example/";
        Audioplayer_1601806672_bfb12a9634_PlaylistManager.setLoadedPlaylist(current);
        // Tracks are built from four string arrays given by resource id, and SAVE_AFTER_EXPANDING
        // then saves them to the file "expanded".
        Intent expand = intent(FIRST, "EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(FIRST, expand, "PLAYLIST_SAVED");
        // EXPANDED is broadcast before SAVED, and the playlist keeps its id and site base URL.
        assertEquals(prefix(FIRST) + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction());
        Playlist expanded = Audioplayer_1601806672_bfb12a9634_PlaylistManager.getLoadedPlaylist();
        assertEquals("mix-1", expanded.id);
        assertEquals("https://site.example/", expanded.siteBaseURL);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);

        // Clearing the loaded playlist makes the load below read the saved file, which checks that
        // description, type and site base URL were written.
        Audioplayer_1601806672_bfb12a9634_PlaylistManager.setLoadedPlaylist(null);
        run(FIRST, intent(FIRST, "LOAD", "expanded"), "PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1601806672_bfb12a9634_PlaylistManager.getLoadedPlaylist();
        assertEquals("Remix, part 3", loaded.tracks.get(2).description);
        assertEquals("audio/mpeg", loaded.tracks.get(2).type);
        assertEquals("https://site.example/", loaded.siteBaseURL);

        Audioplayer_1601806672_bfb12a9634_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist and no arrays, EXPAND answers ERROR with ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(run(FIRST, intent(FIRST, "EXPAND", null), "ERROR")));
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        Playlist current = new Playlist("saved-1", "Saved");
        Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(current);
        // The SAVED broadcast repeats the file name it wrote.
        assertEquals("saved", run(SECOND, intent(SECOND, "SAVE", "saved"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1601809574_427bffdfa9_PlaylistManager.getStatus(host.app));
        // A missing file name and, below, a missing current playlist both answer ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, status(run(SECOND, intent(SECOND, "SAVE", null), "ERROR")));
        Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, status(run(SECOND, intent(SECOND, "SAVE", "saved"), "ERROR")));
    }

    @Test
    public void cancelWinsOverALoadAndAnExpansion() throws Exception {
        write("cancelled", System.currentTimeMillis());
        for (Class<?> manager : new Class<?>[] { FIRST, SECOND }) {
            Audioplayer_1601806672_bfb12a9634_PlaylistManager.setLoadedPlaylist(null);
            Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(null);
            // CANCEL is started before LOAD, and the load then ends CANCELLED_LOADING with neither
            // manager holding a playlist.
            host.start(intent(manager, "CANCEL", null));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(run(manager, intent(manager, "LOAD", "cancelled"), "ERROR")));
            assertNull(Audioplayer_1601806672_bfb12a9634_PlaylistManager.getLoadedPlaylist());
            assertNull(Audioplayer_1601809574_427bffdfa9_PlaylistManager.getCurrentPlaylist());
        }
        Playlist current = new Playlist("c", "C");
        Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(current);
        // No new CANCEL is sent, yet the second manager's expansion reports CANCELLED_EXPANDING
        // and keeps the same playlist object.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(run(SECOND, intent(SECOND, "EXPAND", null), "ERROR")));
        assertSame(current, Audioplayer_1601809574_427bffdfa9_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void storageObeysACancelAndKeepsIt() throws Exception {
        Playlist playlist = new Playlist("s", "S");
        playlist.tracks.add(new AudioItem("u", "t", "d", "audio/mpeg"));
        Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(playlist);
        // With the state preset to CANCELLED, save throws InterruptedIOException, leaves no file,
        // and keeps the state CANCELLED.
        saver.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        try {
            saver.save(host.app, "never");
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertFalse(host.app.getFileStreamPath("never").exists());
        assertEquals(Playlist.PlaylistStorage.LoadState.CANCELLED, saver.state);
    }
}
