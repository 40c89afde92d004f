/*
 * Runs as a JUnit test with no assertions; its output is the printed header for each screen
 * followed by one line per track or video. The track screen is set up and read before FeedServer
 * starts. The video screen then loads the two-entry FEED from the loopback server. The finally
 * block stops the server and the host even when a wait or a view lookup throws.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher and the video screen in Robolectric, with the
 * feed host played by stubs' FeedServer, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Two entries, which is why the video screen's wait is for exactly two rows.
     */
    private static final String FEED = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>DJ Nofin Asia</title>"
            + entry("v1", "Remix Viral, live", "2026-11-01T10:00:00+00:00")
            + entry("v2", "Remix Asia, studio", "2026-11-20T18:30:00+00:00") + "</feed>";

    private static String entry(String id, String title, String published) {
        // The thumbnail address is built from the id, and the description is the title followed by
        // " video".
        return "<entry><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title><published>" + published
                + "</published><media:group><media:thumbnail url=\"https://i.ytimg.com/vi/" + id + "/hqdefault.jpg\"/>"
                + "<media:description>" + title + " video</media:description></media:group></entry>";
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audioplayer_1601809574_427bffdfa9 player = Robolectric.setupActivity(Audioplayer_1601809574_427bffdfa9.class);
        ListView tracks = player.findViewById(R.id.tracks);
        // The track list fills in after setupActivity returns, so the count is read only once it
        // is above zero.
        host.await(() -> tracks.getAdapter().getCount() > 0);
        System.out.println("== " + player.getTitle());
        for (int i = 0; i < tracks.getAdapter().getCount(); i++)
            System.out.println("  " + tracks.getAdapter().getItem(i));

        FeedServer server = FeedServer.start(FEED);
        try {
            YouTubeActivity videos = Robolectric.setupActivity(YouTubeActivity.class);
            RecyclerView list = videos.findViewById(R.id.list);
            host.await(() -> list.getChildCount() == 2);
            System.out.println("== " + videos.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                // Each row prints title, description, date and thumb joined by " | ", and the
                // first field gets a two-space indent. The thumb view is read as text, not as an
                // image.
                for (int id : new int[] { R.id.title, R.id.description, R.id.date, R.id.thumb })
                    row.append(row.length() == 0 ? "  " : " | ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
                System.out.println(row);
            }
        } finally {
            server.stop();
            host.stop();
        }
    }
}
