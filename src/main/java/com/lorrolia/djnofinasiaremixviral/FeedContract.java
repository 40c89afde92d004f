/*
 * Holds the shared constants for FeedProvider's authority and its two table URIs, which resolvers
 * use to reach the rows.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.net.Uri;

/**
 * The tables of FeedProvider: channels (_id, title, link, last_update) and videos (_id,
 * channel_id, title, video_id, description, pubdate, thumb, last_update).
 */
public final class FeedContract {
    /**
     * FeedProvider registers its URI patterns under this same constant, so the two cannot drift
     * apart.
     */
    public static final String AUTHORITY = "com.lorrolia.djnofinasiaremixviral.feed";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
