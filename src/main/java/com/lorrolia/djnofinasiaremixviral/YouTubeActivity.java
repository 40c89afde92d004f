/*
 * Gives the base feed activity its feed address from resources, and fills the refresh start and
 * stop hooks with an action-bar subtitle.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.ActionBar;

/**
 * The videos of the app's channel feed. While a refresh runs, the action bar says so.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onRefreshStarting() {
        ActionBar bar = getActionBar();
        // getActionBar returns null when the window has no action bar, so both hooks check it
        // first.
        if (bar != null)
            bar.setSubtitle(R.string.refreshing);
    }

    @Override
    protected void onRefreshStopped() {
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.setSubtitle(null);
    }
}
