/*
 * Background worker that downloads an Atom feed, turns each entry into ContentValues and writes
 * them into the videos table of the FeedContract provider. onHandleIntent runs on the
 * IntentService worker thread, one intent at a time. It broadcasts a starting notice, calls fetch
 * and then store, and broadcasts a processed notice whether or not reading succeeded. fetch only
 * parses the feed. store does every provider write, including the optional deletion of the
 * channel's rows that the feed no longer lists.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom video feed (URL) and stores its entries as the videos of CHANNEL_ID;
 * with REMOVE_ITEMS_NOT_IN_FEED the channel's videos that the feed no longer lists are removed.
 * FEED_STARTING and FEED_PROCESSED (URL, STARTING) bracket the work.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String url = intent.getStringExtra("URL");
        // -1 when CHANNEL_ID is absent; store then files the videos under channel -1.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
        send("com.lorrolia.djnofinasiaremixviral.intent.action.FEED_STARTING", url, true);
        try {
            List<ContentValues> videos = fetch(url);
            store(channelId, videos, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Failures are only logged. Nothing is stored when fetch fails, but a failure partway
            // through store leaves the rows written before it.
            Log.w(TAG, "Unable to read the feed " + url, e);
        }
        // STARTING is false here and true in the first broadcast, so one receiver can tell the two
        // apart.
        send("com.lorrolia.djnofinasiaremixviral.intent.action.FEED_PROCESSED", url, false);
    }

    private void send(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        // Receivers must list the DEFAULT category in their filter to match this intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery is limited to receivers inside this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    private List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        List<ContentValues> videos = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream sends the request; an answer of 400 or more throws an IOException here.
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns prefixed names as written, such as yt:videoId
            // and media:thumbnail, which the comparisons below depend on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            // Non-null only between an entry's start and end tags, so tags outside entries, such
            // as the feed's own title, are skipped.
            ContentValues video = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    // An entry is added only when its end tag is reached; an entry cut off by the
                    // end of the document is dropped.
                    if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && video != null) {
                        videos.add(video);
                        video = null;
                    }
                    continue;
                }
                String name = parser.getName();
                if ("entry".equals(name)) {
                    video = new ContentValues();
                } else if (video == null) {
                    continue;
                } else if ("yt:videoId".equals(name)) {
                    // nextText reads the element's text and moves to its end tag, so the loop's
                    // next() continues after the element.
                    video.put("video_id", parser.nextText());
                } else if ("title".equals(name)) {
                    video.put("title", parser.nextText());
                } else if ("published".equals(name)) {
                    // The published timestamp is stored as the feed's text, unconverted.
                    video.put("pubdate", parser.nextText());
                } else if ("media:description".equals(name)) {
                    video.put("description", parser.nextText());
                } else if ("media:thumbnail".equals(name)) {
                    // The thumbnail element carries its image address in the url attribute; the
                    // value is null when the attribute is missing.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            }
        } finally {
            connection.disconnect();
        }
        return videos;
    }

    private void store(long channelId, List<ContentValues> videos, boolean removeOthers) {
        final ContentResolver resolver = getContentResolver();
        final String channel = Long.toString(channelId);
        // One timestamp for the whole batch, so every row written in this run shares the same
        // last_update.
        final String now = DateUtils.formatNow();
        // Starts with the channel id and then gains each video id in feed order, matching the
        // placeholders of the delete selection one for one.
        List<String> args = new ArrayList<>();
        args.add(channel);
        StringBuilder notIn = new StringBuilder();
        for (ContentValues video : videos) {
            final String videoId = video.getAsString("video_id");
            // Adds the channel and timestamp to the ContentValues from fetch in place before
            // writing.
            video.put("channel_id", channelId);
            video.put("last_update", now);
            // A lookup by channel and video id decides between update and insert, so reading the
            // same feed twice does not duplicate rows.
            try (Cursor existing = resolver.query(FeedContract.Videos.CONTENT_URI, new String[] { "_id" },
                    "channel_id=? AND video_id=?", new String[] { channel, videoId }, null)) {
                if (existing != null && existing.moveToFirst())
                    resolver.update(FeedContract.Videos.CONTENT_URI, video, "_id=?", new String[] { existing.getString(0) });
                else
                    resolver.insert(FeedContract.Videos.CONTENT_URI, video);
            }
            // One placeholder per video. For example, three videos give "channel_id=? AND video_id
            // NOT IN (?,?,?)" with args [channel, id1, id2, id3].
            notIn.append(notIn.length() == 0 ? "?" : ",?");
            args.add(videoId);
        }
        if (removeOthers) {
            // An empty feed selects every video of the channel, so all of them are deleted.
            String selection = notIn.length() == 0 ? "channel_id=?" : "channel_id=? AND video_id NOT IN (" + notIn + ")";
            resolver.delete(FeedContract.Videos.CONTENT_URI, selection, args.toArray(new String[0]));
        }
    }
}
