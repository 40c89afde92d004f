/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist from a file, building a
 * larger playlist from the current one plus string-array resources, and saving a playlist to a
 * file. The result of a load or expand goes into a static current playlist, which later expand and
 * save requests read, so one of those two must have run or setCurrentPlaylist must have been
 * called first. Each step writes a status to memory and to shared preferences, and outcomes go out
 * as local broadcasts. A cancel request is handled on the main thread, which sets flags that the
 * worker checks after each long step.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601809574_427bffdfa9_PlaylistManager extends IntentService {

	/**
	 * Also serves as the shared-preferences file name, so the static getStatus reads the same file
	 * that persistStatus writes.
	 */
	private static final String                MY_NAME_FULL                 = "com.lorrolia.djnofinasiaremixviral.Audioplayer_1601809574_427bffdfa9.PlaylistManager";

	private static final String                ACTION_PREFIX                = MY_NAME_FULL + ".";

	private static final String                EXTRA_PREFIX                 = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.";


	// Available actions
	public static final String                 ACTION_LOAD                  = ACTION_PREFIX + "action.LOAD";
    public static final String                 ACTION_EXPAND                = ACTION_PREFIX + "action.EXPAND";
	public static final String                 ACTION_SAVE                  = ACTION_PREFIX + "action.SAVE";
    public static final String                 ACTION_CANCEL                = ACTION_PREFIX + "action.CANCEL";

	// Expected "extras" to be passed by startService(Intent intent) when/as needed, per action
	public static final String                 EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A long value read during load. Zero or negative turns off the age check in loadPlaylist.
	 * When the extra is absent, the default is 24 hours.
	 */
	public static final String                 EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * These four carry string-array resource ids for expand, and they are passed to withTracks in
	 * the order files, titles, descriptions, track types.
	 */
	public static final String                 EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String                 EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String                 EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String                 EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when the filename extra is not the empty string; see the check in the
     * expand branch.
     */
    public static final String                 EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String                STATUS_PREF                  = "STATUS";


	// Broadcast actions
	public static final String                 BROADCAST_PREFIX             = ACTION_PREFIX+"broadcast.";

	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the loaded playlist is already current when
	 * this is sent.
	 */
	public static final String                 BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Sent when loading finished without a usable playlist, with EXTRA_STATUS and EXTRA_FILENAME.
	 */
	public static final String                 BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String				   BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are known.
	 */
	public static final String				   BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";

	/**
	 * Carries the new playlist's id; that playlist is already current when this is sent.
	 */
	public static final String				   BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


	// Broadcast Extras
    public static final String                 EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String                 EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so once set it stays true for this service instance.
     */
    private volatile boolean                   cancelled                    = false;

    /**
     * Replaced with a new object by each load, save or expand. Both fields are volatile because
     * onStartCommand and onDestroy reach them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistStorage  playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance. It is shared through the package-level
     * getter and setter, written by load and expand, and read by expand and save.
     */
    private static Playlist                    currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The in-memory copy that broadcasts report; setStatus also persists it for other components.
     */
    private volatile PlaylistStatus status                       = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Constructor is required here by Android.
	 */
	public Audioplayer_1601809574_427bffdfa9_PlaylistManager() {
		// The name passed to super becomes the name of the worker thread.
		super("Audioplayer_1601809574_427bffdfa9_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // While status is SAVING, the storage object is left alone, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if (status !=PlaylistStatus.SAVING && playlistLoader !=null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (playlistExpander!=null && (playlistExpander.isStarted() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
	}

    /**
     * Handles cancelling; everything else goes on to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each start request arrives. Handling
            // cancel here lets it reach the job now running instead of waiting in the queue behind
            // it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled=true;
                if (playlistLoader !=null) {
                    playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                // this stops the Intent Service, which calls onDestroy()
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but the matching branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

                // Persisted first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename                  = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs             = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24 /*24 hours*/ );

                // For a null or empty filename, the error broadcast carries EXTRA_STATUS
                // ERROR_LOADING and, in the empty case, the empty filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return; // here with error
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel can arrive while loadPlaylist runs. Any of the three flags turns the
                // result into CANCELLED_LOADING, even if a playlist was returned.
                if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled())
                        || (playlistExpander!=null && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Made current before the broadcast, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
                else {
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name is the one loadPlaylist set on its failing path.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }

			else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // assume we are creating this from a freshly created or loaded current playlist
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // The id is kept so that later error broadcasts can name the playlist.
                String currentPlaylistId = currentPlaylist.id;

                // The resource ids default to 0 when absent. Zero is not a valid resource id, so
                // getStringArray needs all four ids to be supplied.
                final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID,0);

                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);

                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);

                final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                final String filename =intent.getStringExtra(EXTRA_FILENAME);

                // For example, filename "a.json" with the flag true saves. An empty filename does
                // not save, whatever the flag. A missing flag counts as false. A null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				Playlist newPlaylist = null;

				// Do not remove -- this extra security,
                // in case they call ACTION_EXPAND just after cancelling (milliseconds after). We are not
                // guaranteed to have been able to process the cancel by the time we get here, so also
                // check cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id);
                    return;
                }

				else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder copies the id, name, description, author, category and
                        // extras from the current playlist, so only the tracks come from the
                        // resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.extras = currentPlaylist.extras;
                        newPlaylist = playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after build, because onStartCommand may have cancelled the expander
                // while the build ran.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before it becomes current.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in load, the playlist becomes current before the broadcast is sent.
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // This save runs after the expanded broadcast, so receivers may see
                    // BROADCAST_PLAYLIST_EXPANDED before BROADCAST_PLAYLIST_SAVED or
                    // BROADCAST_ERROR.
                    if (saveAfterExpanding) {
                        // the expand filename is reused as the save filename
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,currentPlaylistId);
                }

			}

			else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename                  = intent.getStringExtra(EXTRA_FILENAME);

                Playlist currentPlaylist = getCurrentPlaylist();

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING
                // instead of writing.
                savePlaylist(currentPlaylist,filename);

			}

            else if(ACTION_CANCEL.equals(action)) {
                // NOT HERE -- done from onStartCommand for cancelling, else we have to wait
                // for the cancel intent to be processed
            }
        }
    }

    /**
     * Returns a playlist only when the storage object loaded without being cancelled or failing,
     * and the file is fresh enough. Each path sets its own status: STALE, FRESH, ERROR_LOADING or
     * NOT_FOUND. If the load was cancelled without failing, null comes back with status still
     * LOADING, and the caller's cancel check handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        try {
            // The time is taken before loading, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // playlist was loaded, convert Loader to playlist object
                long fileAgeMillis = (now - playlistLoader.timestamp);
                // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms ago,
                // the file is stale. A timestamp in the future gives a negative age and is also
                // stale. A max age of 0 accepts any age.
                if (maxAgeMillisecs > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new storage object and stores it in playlistLoader, so a cancel or
     * destroy during the write targets this save. Success sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED; bad input or an IOException sets ERROR_SAVING and sends
     * BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistStorage(playlist);

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Callers set the status before any broadcastError, because that broadcast reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        // kept in memory and persisted in preferences
        this.status=status;
        persistStatus(STATUS_PREF,status);
    }

    /**
     * commit writes synchronously on the calling thread, so the value is on disk before the next
     * step runs.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(MY_NAME_FULL, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key,value.name());
                // IntentService does not have onPause -- commit immediately
                spe.commit();
            }
        }
    }

	/**
	 * Reads the persisted status through any ContextWrapper, so other components can ask without a
	 * reference to the service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences sp = activity.getSharedPreferences(MY_NAME_FULL, Context.MODE_PRIVATE);
            if (sp != null && sp.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf( sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
		return status;
	}

    static boolean isExpanding(ContextWrapper activity) {
        return getStatus(activity)==PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
         return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * A max age of 0 turns off the staleness check, so a load started through this intent accepts
	 * a file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1601809574_427bffdfa9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The EXTRA_STATUS it sends is whatever setStatus last stored.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
