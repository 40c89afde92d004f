/*
 * Robolectric tests of the Audioplayer_1601809574_427bffdfa9 activity: its track list loaded from
 * a playlist file, and the track-info dialog that a long click opens. A local server answers
 * audio/mpeg headers with no body for every path, or 404 for paths under /missing, so stream
 * lookup succeeds or fails as each test needs. ShadowMediaMetadataRetriever supplies tags per URL.
 * openWith saves a playlist file before the activity starts, and the dialog checks wait on Host
 * because the lookup runs off the main thread.
 */
package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private static final String SAVED = Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    /**
     * Records the playlist manager's saved and loaded broadcasts.
     */
    private final Host host = new Host().listen(SAVED, Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    private HttpServer audioHost;
    private String base;

    @Before
    public void startAudioHost() throws Exception {
        // Loopback only, on a free port; base ends in a slash so file names are appended directly.
        audioHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        audioHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, -1);
            exchange.close();
        });
        audioHost.start();
        base = "http://127.0.0.1:" + audioHost.getAddress().getPort() + "/";
    }

    @After
    public void stopAudioHost() {
        host.stop();
        audioHost.stop(0);
    }

    private Audioplayer_1601809574_427bffdfa9 open() {
        Audioplayer_1601809574_427bffdfa9 activity = Robolectric.setupActivity(Audioplayer_1601809574_427bffdfa9.class);
        ListView list = activity.findViewById(R.id.tracks);
        // Waits until the adapter holds a track, since loading goes through services that Host has
        // to run.
        host.await(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private Audioplayer_1601809574_427bffdfa9 openWith(String... files) throws Exception {
        Playlist playlist = new Playlist("own", "Own");
        for (String file : files)
            playlist.tracks.add(new AudioItem(base + file, "Title " + file, "About " + file, "audio/mpeg"));
        // Written under the activity's PLAYLIST_FILE before open, so the activity reads these
        // tracks when it starts.
        new Playlist.PlaylistStorage(playlist).save(host.app, Audioplayer_1601809574_427bffdfa9.PLAYLIST_FILE);
        return open();
    }

    private String info(int position, Audioplayer_1601809574_427bffdfa9 activity, int view) {
        ListView list = activity.findViewById(R.id.tracks);
        // Remembers the current dialog, so the wait below detects a new one rather than a dialog
        // from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        // Calls the long-click listener directly with a null view, passing the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Waits for a new dialog that contains the requested view, because the dialog appears only
        // after the background lookup finishes.
        host.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(view) != null);
        assertTrue(activity.showingTrackInfo);
        TextView text = ShadowDialog.getLatestDialog().findViewById(view);
        return text.getText().toString();
    }

    @Test
    public void opensWithTheTracksOfItsPlaylist() {
        Audioplayer_1601809574_427bffdfa9 first = open();
        // The first start writes the playlist, which shows up as a SAVED broadcast.
        host.await(() -> host.got(SAVED));
        assertEquals("Track 1", ((ListView) first.findViewById(R.id.tracks)).getAdapter().getItem(0));

        // Clearing the manager's current playlist makes the second activity read the saved file,
        // announced by LOADED, and find its three tracks.
        Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1601809574_427bffdfa9 again = open();
        assertTrue(host.got(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        assertEquals(3, ((ListView) again.findViewById(R.id.tracks)).getAdapter().getCount());
    }

    @Test
    public void showsEachTracksOwnTags() throws Exception {
        // Tags are registered per URL, so only tagged.mp3 has them, and plain.mp3 shows an empty
        // artist and album.
        ShadowMediaMetadataRetriever.addMetadata(base + "tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nofin");
        ShadowMediaMetadataRetriever.addMetadata(base + "tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asia");
        ShadowMediaMetadataRetriever.addMetadata(base + "tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audioplayer_1601809574_427bffdfa9 activity = openWith("tagged.mp3", "plain.mp3");

        assertEquals("Nofin", info(0, activity, R.id.info_artist));
        assertEquals("Title tagged.mp3", info(0, activity, R.id.info_title));
        // infoYear and infoAlbum are activity fields filled from the tags.
        assertEquals("2020", activity.infoYear);
        assertEquals("Asia", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_album)).getText().toString());

        assertEquals("", info(1, activity, R.id.info_artist));
        assertEquals("About plain.mp3", info(1, activity, R.id.info_description));
        assertEquals("", activity.infoAlbum);
    }

    @Test
    public void showsTitleAndDescriptionWhenTheStreamHasNoTags() throws Exception {
        // The retriever throws for this source, yet the dialog still shows the title and
        // description, with the year left empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "broken.mp3"), new IllegalArgumentException("no tags"));
        Audioplayer_1601809574_427bffdfa9 activity = openWith("broken.mp3");
        assertEquals("About broken.mp3", info(0, activity, R.id.info_description));
        assertEquals("", activity.infoYear);
    }

    @Test
    public void toastsWhenTheLookupFails() throws Exception {
        // The server answers 404 for missing.mp3, so the lookup fails. The activity shows a toast
        // and keeps the resolver's message, which contains the code.
        Audioplayer_1601809574_427bffdfa9 activity = openWith("missing.mp3");
        ListView list = activity.findViewById(R.id.tracks);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lastStreamMessage.contains("404"));
    }
}
