/*
 * Keeps the track list in step with the playlist manager's replies and runs the track-info lookup
 * across threads. The receiver turns NOT_LOADED into an expansion request and any other reply into
 * a redraw from the current playlist. A long press starts a StreamResolver whose
 * TrackStreamListener reads tags in readTrackTags, away from the UI thread. readTrackTags then
 * posts one of three UI-thread handlers, which fill the info fields, rebuild infoView, recreate
 * dialog 2 and show it, or show a toast instead. The fields are shared state between these steps
 * and are always written on the UI thread before they are read.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio player's screen: lists the tracks of its playlist, which its PlaylistManager loads or,
 * the first time, expands from the app's string arrays and saves. A long press on a track shows the
 * track's info (dialog 2), read from its stream's tags while dialog 3 shows progress.
 */
public class Audioplayer_1601809574_427bffdfa9 extends Activity {
    /**
     * The load in onCreate and the expansion's save use this one name, so a saved expansion is
     * what later loads find.
     */
    static final String PLAYLIST_FILE = "audioplayer_1601809574_427bffdfa9_playlist";
    private static final String TAG = "Audioplayer";

    /**
     * Set by TrackStreamListener and logged when no stream is found; cleared once info is shown.
     */
    String lastStreamMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 is up; its OK button or cancelling clears it.
     */
    boolean showingTrackInfo;

    /**
     * Kept in the same order as the adapter's titles, so a list position picks the matching
     * AudioItem.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Built by buildInfoView and read when dialog 2 is created.
     */
    private View infoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both lead to a redraw from the current playlist.
            if (Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's reply cannot go unheard;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1601809574_427bffdfa9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No playlist saved yet: a new one is made current and filled from the app's arrays. */
    private void expandPlaylist() {
        // A new, empty playlist titled with the app name is made current before expansion is
        // requested.
        Audioplayer_1601809574_427bffdfa9_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1601809574_427bffdfa9_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1601809574_427bffdfa9_PlaylistManager.class);
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Asks for the expanded playlist to be saved under PLAYLIST_FILE, the name onCreate loads.
        intent.putExtra(Audioplayer_1601809574_427bffdfa9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = Audioplayer_1601809574_427bffdfa9_PlaylistManager.getCurrentPlaylist();
        // Both lists are cleared together so positions stay aligned; a null current playlist
        // leaves them empty.
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : tracks)
                adapter.add(item.title);
        }
    }

    void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first; each of the three result handlers removes it.
        showDialog(3);
        // The listener holds this item, so the answer stays tied to it even if another long press
        // follows.
        new StreamResolver(item, new TrackStreamListener(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog and id 2 the track info; other ids go to the default.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            return progress;
        }
        if (id == 2) {
            // showDialog keeps a built dialog per id, so this runs again only after
            // removeDialog(2).
            return new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Runs on the resolver's thread: reads the stream's tags, then shows them on the UI thread. */
    static void readTrackTags(Audioplayer_1601809574_427bffdfa9 activity, AudioItem item, StreamInfo streamInfo) {
        // A null result means no stream was found; the last kept message is logged and only a
        // toast follows.
        if (streamInfo == null) {
            Log.w(TAG, "No stream for " + item.url + ": " + activity.lastStreamMessage);
            activity.runOnUiThread(new ShowLookupFailure(activity));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map: the stream is fetched with no extra request headers.
            retriever.setDataSource(streamInfo.url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A TrackInfo is made when any one tag exists, so a stream with only an album still
            // yields one, with null artist and year.
            final TrackInfo track = (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
            // track is final so the lambda can capture it; all view work runs on the UI thread.
            activity.runOnUiThread(() -> new TrackInfoDialogListener(activity, item).onTrackInfo(track));
        } catch (RuntimeException e) {
            // A runtime failure in setDataSource or extraction still shows title and description,
            // without tags.
            activity.runOnUiThread(new ShowUntaggedTrackInfo(activity, item));
        } finally {
            try {
                // Runs on every path; an exception from release is dropped, so it cannot replace
                // the result already posted.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The track's info is shown: the lookup's message is done with. */
    static void clearStreamMessage(Audioplayer_1601809574_427bffdfa9 activity) {
        activity.lastStreamMessage = null;
    }

    /** Builds the info view from the info fields. */
    static void buildInfoView(Audioplayer_1601809574_427bffdfa9 activity) {
        // Inflated with a null parent; onCreateDialog hands it to the info dialog.
        View view = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        ((TextView) view.findViewById(R.id.info_title)).setText(activity.infoTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(activity.infoArtist);
        ((TextView) view.findViewById(R.id.info_album)).setText(activity.infoAlbum);
        ((TextView) view.findViewById(R.id.info_year)).setText(activity.infoYear);
        ((TextView) view.findViewById(R.id.info_description)).setText(activity.infoDescription);
        activity.infoView = view;
    }

    /** Drops the last info dialog, so that dialog 2 is built again with the new view. */
    static void removeInfoDialog(Audioplayer_1601809574_427bffdfa9 activity) {
        // Called in both info paths after the fields are set and before showDialog(2).
        activity.removeDialog(2);
    }

    /**
     * Listener for resolving the stream of one AudioItem, captured at construction.
     */
    static final class TrackStreamListener implements StreamResolver.Listener
    {
        final Audioplayer_1601809574_427bffdfa9 outer;
        final AudioItem item;

        TrackStreamListener(Audioplayer_1601809574_427bffdfa9 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(StreamInfo streamInfo)
        {
            // Passes the captured item along with the result.
            readTrackTags(outer, item, streamInfo);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only status and error messages are kept; any other code is ignored.
            if ((code == StreamResolver.MESSAGE_STATUS) || (code == StreamResolver.MESSAGE_ERROR))
            {
                // Overwritten each time, so only the latest status or error is left for the
                // failure log.
                outer.lastStreamMessage = message;
            }
        }
    }

    /**
     * Run on the UI thread by readTrackTags when tags could be read.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener
    {
        final Audioplayer_1601809574_427bffdfa9 outer;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1601809574_427bffdfa9 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }

        /**
         * Shows the track info dialog for the captured item.
         */
        @Override
        public final void onTrackInfo(TrackInfo track)
        {
            // The progress dialog is removed first, so it never stays over the info dialog.
            outer.removeDialog(3);
            clearStreamMessage(outer);
            // Title and description always come from the playlist item, never from the stream's
            // tags.
            outer.infoTitle = item.title;

            // A null track blanks artist, album and year so values from an earlier track are not
            // shown.
            if (track != null)
            {
                outer.infoArtist = track.artist;
                outer.infoAlbum = track.album;
                outer.infoYear = track.year;
            }
            else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }

            outer.infoComment = "";
            outer.infoDescription = item.description;
            // Built before showDialog(2), so the recreated dialog uses this view rather than the
            // old one.
            buildInfoView(outer);
            // Set before showDialog(2) is called.
            outer.showingTrackInfo = true;
            removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only title and description.
     */
    static final class ShowUntaggedTrackInfo
        implements Runnable
    {

        /**
         * Run on the UI thread by readTrackTags when reading tags throws.
         */
        final Audioplayer_1601809574_427bffdfa9 outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Same steps as onTrackInfo, but the old dialog is dropped before the view is built;
            // either order works, because dialog 2 is only created again at showDialog(2).
            outer.removeDialog(3);
            clearStreamMessage(outer);
            removeInfoDialog(outer);
            outer.infoTitle = item.title;
            // Clears artist, album, year and comment so values from an earlier track do not appear.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            buildInfoView(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        ShowUntaggedTrackInfo(Audioplayer_1601809574_427bffdfa9 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }
    }

    /**
     * Run on the UI thread when no stream was resolved; no info dialog is shown, so
     * showingTrackInfo keeps its value.
     */
    static final class ShowLookupFailure
        implements Runnable
    {

        final Audioplayer_1601809574_427bffdfa9 outer;

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Removes dialog 3, then shows a toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowLookupFailure(Audioplayer_1601809574_427bffdfa9 activity)
        {
            outer = activity;
        }
    }
}
