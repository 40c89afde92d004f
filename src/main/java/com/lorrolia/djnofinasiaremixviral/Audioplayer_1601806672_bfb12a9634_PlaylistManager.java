/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a saved file and accepts it only if it is
 * recent enough. EXPAND builds a new playlist from the last loaded one plus four string-array
 * resources. SAVE writes the current playlist to a file. The current playlist lives in a static
 * field shared across service instances. Each step's status goes both to a volatile field and to
 * shared preferences, so other components can poll it through getStatus; CANCEL is acted on in
 * onStartCommand on the main thread.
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

public class Audioplayer_1601806672_bfb12a9634_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot, which every action and broadcast constant builds on; the preferences file
	 * name is this prefix with that last character dropped.
	 */
	private static final String ACTION_PREFIX = "com.lorrolia.djnofinasiaremixviral.Audioplayer_1601806672_bfb12a9634.PlaylistManager.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Last loaded or expanded playlist
	private static Playlist loadedPlaylist = null;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty. LOAD and EXPAND set it; EXPAND and SAVE read it.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audioplayer_1601806672_bfb12a9634_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() { return Audioplayer_1601806672_bfb12a9634_PlaylistManager.loadedPlaylist; }

	// LocalBroadcastManager for sending broadcasts
	private LocalBroadcastManager broadcastManager;

	// Loader/expander workers
	private volatile Playlist.PlaylistStorage loader;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so a LOAD or EXPAND queued after a CANCEL in the same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * sendErrorBroadcast reports this value, so each path calls setStatus before sending an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1601806672_bfb12a9634_PlaylistManager()
	{
		super("Audioplayer_1601806672_bfb12a9634_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent reaches onHandleIntent, so the send methods can use it without
		// a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any loader (unless saving) or expander that is running
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the request the worker is handling.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			// Cancel any loader/expander that is running
			if (loader != null)
			{
				loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is one day. A value of 0 or less turns the age
				// check off.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);

				// A null filename gives an error broadcast with no filename extra; an empty one is
				// sent back as an empty string.
				if ((filename == null) || "".equals(filename))
				{
					// No filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMS);

				// Send a broadcast if the playlist loaded
				if (cancelled || ((loader != null) && loader.isTerminated()) || ((expander != null) && expander.isTerminated()))
				{
					// This loading operation was cancelled or terminated
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Tested before the null-playlist case because a cancelled load also returns
					// null from loadPlaylist.
					sendErrorBroadcast(filename, null);
				}
				else if (playlist != null)
				{
					// Broadcast the success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
					// sees the new playlist.
					setLoadedPlaylist(playlist);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the reason loadPlaylist left in status, such as STALE or NOT_FOUND,
					// so receivers can tell why no playlist came back.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// No Playlist ID is included, by definition

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local so the whole expansion works from one playlist even if
				// setLoadedPlaylist replaces the static field meanwhile.
				final Playlist loadedPlaylist = Audioplayer_1601806672_bfb12a9634_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null)
				{
					// Nothing has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);

					return;
				}

				final String playlistID = loadedPlaylist.id;

				final int filesResID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);

					return;
				}
				else
				{
					// Expand the loadedPlaylist
					final Resources resources = getResources();
					if (resources != null)
					{
						// Kept in a field so CANCEL and onDestroy can reach it; the id, name and
						// URL settings are copied so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descriptions = resources.getStringArray(descriptionsResID);
						final String[] trackTypes = resources.getStringArray(trackTypesResID);

						expander.siteBaseURL = loadedPlaylist.siteBaseURL;
						expander.trackIconURLpattern = loadedPlaylist.trackIconURLpattern;
						expander.audioBaseURL = loadedPlaylist.audioBaseURL;
						expander.audioURLpattern = loadedPlaylist.audioURLpattern;

						playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// Tested first because a terminated expander may still have returned a playlist
				// from build.
				if ((expander != null) && expander.isTerminated()) // Terminated
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the broadcast and before the static playlist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast the success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setLoadedPlaylist(playlist);

					// No filename is included
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);

					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so receivers get that first and then
						// a SAVED or ERROR broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// No playlist was expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is in the static field; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = Audioplayer_1601806672_bfb12a9634_PlaylistManager.loadedPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file is fresh enough. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader was cancelled
	 * or terminated.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;

		// Create a PlaylistStorage object for loading
		loader = new Playlist.PlaylistStorage();
		try
		{
			// Get the current date/time
			long nowInMS_UTC = System.currentTimeMillis();

			// Load the playlist from the specified file
			loader.load(this, filename);
			if (loader.isTerminated() || loader.isCancelled())
			{
				// Loading is cancelled or terminated
				return playlist;
			}

			// Calculate the elapsed time since the file was saved
			long elapsedMS = nowInMS_UTC - loader.timestamp;

			// With the one-day default (86,400,000 ms), a file saved 25 hours ago gives elapsedMS
			// 90,000,000 and is STALE. A timestamp in the future gives a negative value and is
			// STALE too. maxAgeMS of 0 accepts any age.
			if ((maxAgeMS > 0) && ((elapsedMS < 0) || (elapsedMS > maxAgeMS)))
			{
				// The saved playlist is too old to be reused directly, as-is...
				setStatus(PlaylistStatus.STALE);
			}
			else // The saved playlist is still fresh, so return the loaded object
			{
				// Get the playlist to return
				playlist = loader.toPlaylist(this);
				// FRESH is set only after toPlaylist returns, so an exception there leaves the
				// status from earlier.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// Caught ahead of IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	} // loadPlaylist()

	/**
	 * The only success path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field; with status SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistStorage(playlist);
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	// Sets both the in-memory status and the status saved in the shared preferences
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so an error broadcast sent right after reports the new value.
		this.status = status;

		saveStatus("STATUS", this.status);
	}

	// Method to save a shared status value
	private void saveStatus(String key, PlaylistStatus value)
	{
		// getStatus builds the same file name, so both sides read and write one preferences file.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(key, value.name());

				// commit writes synchronously, so a later getStatus call on another thread reads
				// the new value.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Reads the stored value rather than the instance field, so it works without a running service
	 * and returns the last status written, even one from an earlier instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored string always comes from name() in saveStatus, so valueOf finds a
			// matching constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.FILENAME";
	// Save after expanding extra
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Maximum age extra in milliseconds
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extras that are broadcast
	private final static String EXTRA_STATUS = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.PLAYLIST_ID";
	// Extras that can be passed with an EXPAND request
	static final String EXTRA_FILES_RESOURCE_ID = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE_ID = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACKTYPES_RESOURCE_ID = "com.lorrolia.djnofinasiaremixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Creates an intent that loads a playlist
	static Intent createLoadIntent(Context context, final String filename)
	{
		// Create intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601806672_bfb12a9634_PlaylistManager.class);

		// Add extras
		intent.putExtra(EXTRA_FILENAME, filename);
		// Overrides the one-day default with 0, which turns the age check off so any saved file
		// loads as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit

		return intent;
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(final String filename, final String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell which step failed, such as CANCELLED_EXPANDING
		// versus ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Optional results, either or both of these may be present
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

}
