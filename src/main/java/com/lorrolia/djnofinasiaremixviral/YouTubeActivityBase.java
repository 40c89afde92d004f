/*
 * Shows the videos of one YouTube feed through a CursorLoader over the content provider, and asks
 * YouTubeService to fetch the feed into that provider. onCreate and onResume find or insert the
 * channel row and start a fetch unless the last update is under five minutes old. A response
 * receiver is registered only while a fetch runs, and while it is non-null no further fetch
 * starts. A start receiver lives from onCreate or onResume until onPause. The refresh animation is
 * deferred through refreshPending until the menu exists. Subclasses supply the feed URL and the
 * start and stop hooks.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {
	/**
	 * -1 means not looked up yet; onCreate fills it from ChannelLookup.
	 */
	int sourceIndex = -1;
	/**
	 * Set by fetchFeed from the channel row's URI. It keys both the loader's query and the
	 * last_update writes.
	 */
	private long channelId = -1L;
	private MenuItem refreshMenuItem = null;
	private boolean refreshPending = false;
	/**
	 * Non-null while a fetch is in flight.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
    /**
     * This activity's own feed URL. The receivers compare against it.
     */
    private String feedUrl;
    
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final Cursor newCursor = (Cursor)data;
		
		// Only loader 1, started in onCreate, feeds the list; cursors from other ids are ignored.
		switch (loader.getId()) {
			case 1:
				swapCursor(newCursor);
				break;
		}
	}

	protected abstract String getFeedUrl();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        
    	if (sourceIndex == -1) {
    		sourceIndex = ChannelLookup.getIndex(this);
    	}
    	
   		registerStartReceiver();

    	// Runs before initLoader so channelId is already set when onCreateLoader builds its query.
    	fetchFeed(false, false);
		
   		// With no feed URL no loader is started and the list stays empty.
   		if (feedUrl != null && !feedUrl.equals(""))	{
   			getSupportLoaderManager().initLoader(1, null, this);
   		}

   		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
		final String[] projection = new String[] {
			"_id",
			"title",
			"video_id",
			"description",
			"pubdate",
			"thumb"
		};
    	String selection = null;
		String lastUpdated;
		String channelIdStr = Long.toString(channelId);
		SharedPreferences prefs = getSharedPreferences("com.lorrolia.djnofinasiaremixviral.YouTubeRefreshDates", MODE_PRIVATE);
		String[] selectionArgs = new String[] { channelIdStr };
		
		// When a date is stored under the channel id, only rows updated since then are shown:
		// channel 7 with stored date d gives "channel_id = ? AND last_update >= ?" with {"7", d}.
		lastUpdated = prefs != null ? prefs.getString(channelIdStr, null) : null;
		
		if (lastUpdated != null) {
			selection = "channel_id = ? AND last_update >= ?";
			selectionArgs = new String[] { channelIdStr, lastUpdated };
		}
		else {
			selection = "channel_id = ?";
		}
		
		return new CursorLoader(this, FeedContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		swapCursor(null);
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			// A FEED_STARTING action starts the animation whatever the URL. A broadcast for this
			// feed with STARTING=true also starts it; otherwise the fetch has finished.
			boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.lorrolia.djnofinasiaremixviral.intent.action.FEED_STARTING")) {
	   			startRefreshAnimation();
	   		}
	   		else if (url != null && url.equals(feedUrl)) {
	   			if (starting) {
	   				startRefreshAnimation();
	   			}
	   			else {
					stopRefreshAnimation();
	   				// Clears responseReceiver, which lets the next fetchFeed proceed.
	   				unregisterResponseReceiver();

	   				String lastUpdate = DateUtils.formatNow();
	   				ContentResolver resolver = getContentResolver();
	   				ContentValues values = new ContentValues();
	   				values.put("last_update", lastUpdate);
	   				// Stamps the channel row with the current time, which fetchFeed's five-minute
	   				// check reads.
	   				resolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?", new String[] {"" + channelId});
	   			}
	   		}
		}
	}

	protected final void unregisterResponseReceiver()
	{
		// The null check lets onPause and fetchFeed call this when no fetch is running.
		if (responseReceiver != null) {
	   		unregisterReceiver(responseReceiver);
	   		responseReceiver = null;
		}
	}

    private void registerStartReceiver()
    {
		// Both onCreate and onResume call this, and the guard avoids a second registration.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrolia.djnofinasiaremixviral.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
	   		registerReceiver(startReceiver, filter);
		}
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

	   		// Broadcasts for other feeds are ignored.
	   		if (url != null && url.equals(feedUrl)) {
	   			startRefreshAnimation();
		    }
		}
    }

    public final void refreshFeed()
    {
    	// force=true skips the five-minute check and the onRefreshStarting hook.
    	fetchFeed(true, false);
    }
	
	public final void fetchFeed(boolean force, boolean nextPage) {
	    String lastUpdated = null;
		Uri queryUri = null;
		Cursor channelCursor = null;
		boolean startFetch = false;
		ContentValues values;

		// Returns early while a fetch is in flight or when there is no feed URL.
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
			return;
		}
		
		final ContentResolver resolver = getContentResolver();
		
	   	values = new ContentValues();
	   	values.put("title", feedUrl);
	   	values.put("link", feedUrl);
	   	// The returned URI is queried next, and its id becomes channelId.
	   	queryUri = resolver.insert(FeedContract.Channels.CONTENT_URI, values);
	   	
		String now = DateUtils.formatNow();
		String refreshed = "";
		
		channelCursor = resolver.query(queryUri, null, null, null, null);

		// If the query yields no row, startFetch stays false and nothing is fetched.
		if (channelCursor != null && channelCursor.moveToFirst()) {
			channelId = ContentUris.parseId(queryUri);
		   	
			startFetch = true;
	
			if (!force) {
				lastUpdated = channelCursor.getString(channelCursor.getColumnIndexOrThrow("last_update"));

				if (lastUpdated != null && !lastUpdated.equals("")) {
					Date lastUpdatedDate = DateUtils.parseDate(lastUpdated);
					Date now5Date = null;
					Date nowDate = null;
					int compare = -1;
					
					// Skip the fetch while the last update is less than 5 minutes old
					if (lastUpdatedDate != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(lastUpdatedDate);
						cal.add(Calendar.MINUTE, 5);
						now5Date = cal.getTime();
						nowDate = DateUtils.parseDate(now);
						if (now5Date != null && nowDate != null) {
							compare = now5Date.compareTo(nowDate);
						}
						// Last update 10:00 gives now5 10:05. At 10:03 compare > 0 and the fetch
						// is skipped; at 10:06 compare < 0 and it runs. If the current date does
						// not parse, compare stays -1 and it fetches; an unparseable last update
						// keeps startFetch true.
						startFetch = !(compare >= 0);
					}
				}
			}
		}
		if (channelCursor != null) {
			channelCursor.close();
		}

	    if (startFetch) {
		    if (!force) {
		    	onRefreshStarting();
		    }
		    
	   		// Registered before startService so the finishing broadcast cannot arrive before the
	   		// receiver exists.
	   		IntentFilter filter = new IntentFilter("com.lorrolia.djnofinasiaremixviral.intent.action.FEED_PROCESSED");
	   		filter.addCategory(Intent.CATEGORY_DEFAULT);
	   		responseReceiver = new YouTubeResponseReceiver();
	   		registerReceiver(responseReceiver, filter);

	   		values = new ContentValues();
	   		// Blanks last_update while the fetch runs. If it never finishes, for example because
	   		// onPause stops the service, the next non-forced call sees an empty value and fetches
	   		// again.
	   		values.put("last_update", refreshed);
	   		resolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?", new String[] {"" + channelId});

	   		Intent intent = new Intent(YouTubeActivityBase.this, YouTubeService.class);
	   		intent.putExtra("URL", feedUrl);
	   		intent.putExtra("CHANNEL_ID", channelId);
	   		intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
	   		intent.putExtra("NEXT_PAGE", nextPage);
	   		startService(intent);
	    }
	    else {
	   	    unregisterResponseReceiver();
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Applies an animation requested before the menu was inflated.
		if (refreshPending) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        refreshFeed();
        return true;
    }
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    	// onPause removed both receivers, so they are set up again here; the five-minute window
    	// keeps each resume from refetching.
    	registerStartReceiver();
    	fetchFeed(false, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Removes both receivers, ends the animation and stops YouTubeService, so an unfinished
        // fetch keeps its blank last_update.
        super.onPause();
    	if (startReceiver != null) {
       		unregisterReceiver(startReceiver);
       		startReceiver = null;
    	}
    	unregisterResponseReceiver();
		stopRefreshAnimation();

		stopService(new Intent(this, YouTubeService.class));
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	protected final void startRefreshAnimation()
	{
		// Without a menu item yet, the request is only remembered, and onCreateOptionsMenu replays
		// it.
		if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshPending = false;
    	}
    	else {
    		refreshPending = true;
    	}
	}

	protected final void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		// Called even when no refresh was running, for example from onPause.
		onRefreshStopped();
		
		refreshPending = false;
	}

	protected abstract void onRefreshStopped();
	protected abstract void onRefreshStarting();
}
