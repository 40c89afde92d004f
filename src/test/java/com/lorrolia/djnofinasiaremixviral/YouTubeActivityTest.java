/*
 * Checks YouTubeActivity against a FeedServer on loopback serving a feed built by feed(). The
 * screen fetches by starting a service, keeps channels and videos through the FeedContract
 * provider, and lists the videos in a RecyclerView. The tests watch three things: each row's four
 * texts through rows() and row(), the channel's last_update column through lastUpdate(), and the
 * number of requests the server received. They cover fetching on open, on resume once last_update
 * is more than five minutes old, and from the refresh menu item; the stored rows; the column
 * count; and the icon tint. Each test gets a fresh server before it starts, and both the host and
 * the server are stopped after it.
 */
package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    private final Host host = new Host();
    private FeedServer server;

    @Before
    public void serveFeed() throws IOException {
        // Set before each test, so the first fetch on opening the screen finds videos a1 and a2.
        server = FeedServer.start(feed("a1", "a2"));
    }

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void openingFetchesAndListsTheFeedWhileTheRefreshShows() {
        YouTubeActivity activity = Robolectric.setupActivity(YouTubeActivity.class);
        List<String> indicator = new ArrayList<>();
        // Records each expand and collapse of the refresh item; one fetch must give exactly one of
        // each, in that order. add returns true, which lets the menu go ahead with the change.
        shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return indicator.add("shown");
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return indicator.add("hidden");
            }
        });
        // While the fetch is pending, the action bar subtitle shows the refreshing string; it is
        // cleared once the rows arrive.
        assertEquals(activity.getString(R.string.refreshing), activity.getActionBar().getSubtitle());

        host.await(() -> indicator.size() == 2 && rows(activity).equals(List.of(row("a1"), row("a2"))));
        assertEquals(List.of("shown", "hidden"), indicator);
        assertNull(activity.getActionBar().getSubtitle());
        // Exactly one request shows that opening the screen fetched only once.
        assertEquals(1, server.requests());
        // last_update must be stamped at fetch time, here within 60 s of now.
        assertTrue(Math.abs(DateUtils.parseDate(lastUpdate()).getTime() - System.currentTimeMillis()) < 60_000);
        RecyclerView list = activity.findViewById(R.id.list);
        // With the default narrow configuration, the list has one column.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void refetchesOnlyPastFiveMinutesUnlessForcedAndReopeningFindsTheChannel() {
        ActivityController<YouTubeActivity> screen = open();
        // 290 s is under the five-minute limit of 300 s, so resuming must not fetch; at 310 s it
        // must.
        stampSecondsAgo(290);
        assertFalse(fetches(() -> screen.pause().resume()));
        stampSecondsAgo(310);
        assertTrue(fetches(() -> screen.pause().resume()));
        // The refresh item fetches even though last_update was just stamped.
        assertTrue(fetches(() -> shadowOf(screen.get()).clickMenuItem(R.id.refresh)));

        ActivityController<YouTubeActivity> again = Robolectric.buildActivity(YouTubeActivity.class);
        // A new screen with a fresh stamp makes no request, yet it still lists a1 and a2 from the
        // provider.
        assertFalse(fetches(again::setup));
        host.await(() -> rows(again.get()).equals(List.of(row("a1"), row("a2"))));
    }

    @Test
    public void aRefreshRemovesTheChannelsVideosNoLongerInTheFeed() {
        YouTubeActivity activity = open().get();
        ContentValues other = new ContentValues();
        // A row for another channel holds the same video id. The refresh must remove a1 only for
        // this screen's channel, so channel 99's row survives.
        other.put("channel_id", 99);
        other.put("video_id", "a1");
        host.app.getContentResolver().insert(FeedContract.Videos.CONTENT_URI, other);
        server.setFeed(feed("a2", "a3"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await(() -> rows(activity).equals(List.of(row("a2"), row("a3"))));
        try (Cursor kept = host.app.getContentResolver().query(FeedContract.Videos.CONTENT_URI, null, "channel_id=99", null, null)) {
            assertEquals(1, kept.getCount());
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void aWideListTakesTheColumnsNearestHalfTheScreenAndItsIconsFollowThePress() {
        ActivityController<YouTubeActivity> screen = Robolectric.buildActivity(YouTubeActivity.class).create();
        RecyclerView list = screen.get().findViewById(R.id.list);
        // Set after create and before start, resume and visible, so the list has its 1000 px width
        // when it is first laid out; that width gives 3 columns.
        list.getLayoutParams().width = 1000;
        screen.start().resume().visible();

        host.await(() -> list.getChildCount() == 2);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon);
        assertEquals(tint(0xFF1976D2), icon.getColorFilter());
        // Pressing must switch the icon to the second tint, and releasing must bring back the
        // first.
        icon.setPressed(true);
        assertEquals(tint(0xFFD32F2F), icon.getColorFilter());
        icon.setPressed(false);
        assertEquals(tint(0xFF1976D2), icon.getColorFilter());
    }

    @Test
    public void aScreenReturnedToFetchesItsOwnFeed() {
        ActivityController<YouTubeActivity> first = Robolectric.buildActivity(YouTubeActivity.class).setup().pause();
        Robolectric.buildActivity(OtherFeed.class).setup();
        // Clears the services started so far, so the next one seen comes from the resumed first
        // screen.
        shadowOf(host.app).clearStartedServices();
        first.resume();
        // The fetch started on resume must carry the first screen's own feed address, not the
        // address of the OtherFeed screen that ran in between.
        assertEquals(first.get().getString(R.string.youtube_feed_url), shadowOf(host.app).getNextStartedService().getStringExtra("URL"));
    }

    /** A second feed screen, as a subclass with another channel would be. */
    public static class OtherFeed extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return "https://www.youtube.com/feeds/videos.xml?channel_id=UC1111111111111111111111";
        }
    }

    private ActivityController<YouTubeActivity> open() {
        ActivityController<YouTubeActivity> screen = Robolectric.buildActivity(YouTubeActivity.class).setup();
        // An empty last_update means the first fetch has not been stored yet, so this waits for
        // it.
        host.await(() -> !TextUtils.isEmpty(lastUpdate()));
        return screen;
    }

    private boolean fetches(Runnable action) {
        int before = server.requests();
        action.run();
        // If no service was started, no fetch is under way, so the method returns false without
        // waiting.
        if (shadowOf(host.app).peekNextStartedService() == null)
            return false;
        // Waits for a new request to reach the server and for the result to be stored.
        host.await(() -> server.requests() > before && !TextUtils.isEmpty(lastUpdate()));
        return true;
    }

    private String lastUpdate() {
        try (Cursor channels = host.app.getContentResolver().query(FeedContract.Channels.CONTENT_URI, null, null, null, null)) {
            // Every caller expects exactly one stored channel, so a second channel fails the test
            // here.
            assertEquals(1, channels.getCount());
            channels.moveToFirst();
            return channels.getString(channels.getColumnIndexOrThrow("last_update"));
        }
    }

    private void stampSecondsAgo(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        // Example: 290 s gives now minus 290,000 ms, written in UTC in the stored format. The
        // update has no selection, so it stamps every channel row.
        values.put("last_update", format.format(new Date(System.currentTimeMillis() - seconds * 1000L)));
        host.app.getContentResolver().update(FeedContract.Channels.CONTENT_URI, values, null, null);
    }

    private static String feed(String... ids) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Channel</title>");
        for (String id : ids)
            xml.append("<entry><id>yt:video:").append(id).append("</id><yt:videoId>").append(id).append("</yt:videoId><title>Video ")
                    .append(id).append("</title><published>2024-05-01T10:00:00+00:00</published><media:group><media:title>Media ")
                    .append(id).append("</media:title><media:thumbnail url=\"https://i.ytimg.com/vi/").append(id)
                    .append("/hqdefault.jpg\" width=\"480\" height=\"360\"/><media:description>About ").append(id)
                    .append("</media:description></media:group></entry>");
        return xml.append("</feed>").toString();
    }

    private static String row(String id) {
        // The expected row shows the entry title, not the media title, and the published text
        // exactly as the feed has it.
        return "Video " + id + "|About " + id + "|2024-05-01T10:00:00+00:00|https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only the children the list has laid out are counted, which is why waits compare the
        // whole row list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title) + "|" + text(row, R.id.description) + "|" + text(row, R.id.date) + "|" + text(row, R.id.thumb));
        }
        return rows;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static PorterDuffColorFilter tint(int color) {
        // assertEquals compares these filters by color and mode rather than as the same object.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
