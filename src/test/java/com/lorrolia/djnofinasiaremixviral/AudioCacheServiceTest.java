/*
 * Robolectric tests of AudioCacheService against a local HTTP server, with Host running the
 * services the app starts and recording broadcasts. The server answers every path with eight
 * bytes. Paths under /slow stall after the first four bytes until gate opens, which lets a test
 * observe a download in progress, cancel it or switch cache files partway. setUp binds the service
 * to get s, and intents started through Host reach that same instance. Registered caches last for
 * the process, so each test uses its own file names.
 */
package com.lorrolia.djnofinasiaremixviral;

import static com.lorrolia.djnofinasiaremixviral.CacheItem.Status.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the app's action prefix, SENT the prefix of the service's broadcasts, and X the prefix
     * of its extras.
     */
    static final String P = "com.lorrolia.djnofinasiaremixviral.", SENT = P + "AudioCache.broadcast.", X = P + "extra.";

    /**
     * Created per test instance, so each test records only its own broadcasts; tearDown
     * unregisters the receiver.
     */
    final Host host = new Host().listen(SENT + "DOWNLOADED", SENT + "ALREADY_IN_CACHE", SENT + "ERROR",
            SENT + "DELETED", SENT + "SAVED", SENT + "LOADED", P + "AudioCacheUpdater.broadcast.SAVED");
    /**
     * Holds /slow responses after their first four bytes until counted down, either by a test or
     * by tearDown.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    AudioCacheService s;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // .html paths are served as text/html, which downloadsIntoTheCacheOnce expects to end
            // in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length 8 matches "ID3a" plus "udio", the two writes below.
            exchange.sendResponseHeaders(200, 8);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ID3a".getBytes());
                out.flush();
                // Waits at most 10 seconds, so a test that never opens gate still gets a complete
                // response.
                if (path.startsWith("/slow"))
                    gate.await(10, SECONDS);
                out.write("udio".getBytes());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool keeps a stalled /slow request from blocking other requests, such as the
        // fast download running beside it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Intent bind = new Intent(host.app, AudioCacheService.class);
        // Binding hands over the service object itself through ServiceBinder, so tests call its
        // methods directly.
        s = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(bind)).getService();
    }

    @After
    public void tearDown() {
        // Opens gate before stopping, so no server thread is left waiting on it.
        gate.countDown();
        host.stop();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void start(String action, String extra, String value) {
        // Extras are named X plus the key. For example, start("DOWNLOAD", "FROM_URI", u) sends
        // AudioCache.action.DOWNLOAD with extra.FROM_URI set to u.
        host.start(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + extra, value));
    }

    CacheItem.Status status(String url) {
        return s.getCacheItem(url).status;
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws IOException {
        String u = url("/slow/one.mp3");
        start("DOWNLOAD", "FROM_URI", u);
        String name = new File(s.getFilePath(u)).getName();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // While the response is held, the download notification's text names the cache file, so
        // the notification shows during the download, not only after it.
        host.await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && name.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        gate.countDown();
        host.await(() -> host.got(SENT + "DOWNLOADED"));
        assertEquals(DOWNLOADED, status(u));
        assertEquals("ID3audio", new String(Files.readAllBytes(new File(s.getFilePath(u)).toPath())));

        // Asking again for a cached URL still returns true, but answers ALREADY_IN_CACHE and
        // leaves the item READY.
        assertTrue(s.downloadFile(u));
        host.await(() -> host.got(SENT + "ALREADY_IN_CACHE"));
        assertEquals(READY, status(u));

        String page = url("/page.html");
        assertTrue(s.downloadFile(page));
        // An HTML page ends in ERROR with neither the final file nor the partial file left behind.
        host.await(() -> status(page) == ERROR);
        assertTrue(host.got(SENT + "ERROR"));
        assertFalse(new File(s.getFilePath(page)).exists() || new File(s.getPartialPath(page)).exists());
        // An empty URL is refused without starting anything.
        assertFalse(s.downloadFile(""));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() {
        String u = url("/slow/two.mp3");
        assertTrue(s.downloadFile(u));
        host.await(() -> status(u) == DOWNLOADING);
        s.cancelDownload(u);
        // Waits until Host has delivered every service start the cancel caused, and only then
        // releases the stalled response.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        gate.countDown();
        // A response that completes after the cancel still ends as CANCELLED, with the partial
        // file removed.
        host.await(() -> status(u) == CANCELLED);
        assertTrue(shadowOf(s).isForegroundStopped());
        assertFalse(new File(s.getPartialPath(u)).exists());
    }

    @Test
    public void deletesACachedFile() {
        String u = url("/three.mp3");
        s.downloadFile(u);
        host.await(() -> host.got(SENT + "DOWNLOADED"));
        String path = s.getFilePath(u);
        start("DELETE", "FROM_URI", u);
        host.await(() -> host.got(SENT + "DELETED"));
        // Deleting resets the entry to READY instead of removing it, and isCached turns false.
        assertEquals(READY, status(u));
        assertFalse(s.isCached(u));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savesAndLoadsTheIndex() {
        String u = url("/four.mp3");
        s.setStatusAndSize(u, 8, DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "index4");
        host.await(() -> host.got(SENT + "SAVED"));
        // The registry lives as long as the process: forget the map, as a restart would, so the file is read.
        AudioCacheService.registerCache("index4", null);
        s.switchFile("index4");
        host.await(() -> host.got(SENT + "LOADED"));
        assertEquals(8, s.getCacheItem(u).totalBytes);
        assertEquals(DOWNLOADED, status(u));
        // Loading a file that was never saved answers ERROR.
        start("LOAD_CACHE", "FILENAME", "missing4");
        host.await(() -> host.got(SENT + "ERROR"));
    }

    @Test
    public void answersErrorWhenTheIndexCannotBeWritten() {
        // A name containing a slash cannot be an app file and must produce ERROR. The save that
        // follows must still work, showing the failure left the service usable.
        start("SAVE_CACHE", "FILENAME", "dir/index");
        host.await(() -> host.got(SENT + "ERROR"));
        start("SAVE_CACHE", "FILENAME", "index11");
        host.await(() -> host.got(SENT + "SAVED"));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws IOException {
        String old = url("/old.mp3"), recent = url("/new.mp3");
        // A separate map saved as other5 holds CANCELLED for old and ERROR for recent.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus(old, CANCELLED);
        other.setStatus(recent, ERROR);
        AudioCacheSaver.save(host.app, "other5", other);
        // The current map's QUEUED entry for recent outlasts the merge, while old, absent here, is
        // taken from the file.
        s.setStatus(recent, QUEUED);
        s.mergeAndDelete("other5");
        host.await(() -> host.got(SENT + "LOADED") && !host.app.getFileStreamPath("other5").exists());
        assertEquals(CANCELLED, status(old));
        assertEquals(QUEUED, status(recent));
        // Once the file is deleted, a second merge starts no service.
        s.mergeAndDelete("other5");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadInTheFileItWasStartedFor() throws IOException {
        s.switchFile("first6");
        String u = url("/slow/six.mp3");
        s.downloadFile(u);
        host.await(() -> status(u) == DOWNLOADING);
        // Switching files mid-download saves the current file first. The finished download is then
        // recorded in first6 through AudioCacheUpdater, and second6 gets no entry.
        s.switchFile("second6");
        host.await(() -> host.got(SENT + "SAVED"));
        gate.countDown();
        host.await(() -> host.got(P + "AudioCacheUpdater.broadcast.SAVED") && host.got(SENT + "DOWNLOADED"));
        assertTrue(AudioCacheLoader.load(host.app, "first6").isCached(u));
        assertFalse(s.hasEntry(u));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void finishesInTheChosenFileADownloadStartedBeforeIt() {
        // Here the target map is registered before the switch, and a download started before the
        // switch is recorded in that map.
        AudioCacheService.registerCache("chosen7", new AudioCacheMap(4, null));
        String u = url("/slow/seven.mp3");
        s.downloadFile(u);
        host.await(() -> status(u) == DOWNLOADING);
        s.switchFile("chosen7");
        gate.countDown();
        host.await(() -> host.got(SENT + "DOWNLOADED"));
        assertTrue(AudioCacheService.findCache("chosen7").isCached(u));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void leavesTheForegroundWhenTheLastPendingDownloadEnds() {
        String fast = url("/eight.mp3"), slow = url("/slow/eight.mp3");
        s.downloadFile(fast);
        s.downloadFile(slow);
        // Asking again for a URL that is already pending still returns true.
        assertTrue(s.downloadFile(slow));
        host.await(() -> status(fast) == DOWNLOADED);
        // slow is still pending after fast finishes, so the service stays in the foreground until
        // slow is done.
        assertFalse(shadowOf(s).isForegroundStopped());
        gate.countDown();
        host.await(() -> status(slow) == DOWNLOADED);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void evictsTheOldestDownloadPastTheMapSize() {
        // With a map size of 1, caching a second URL evicts the first. Its file and entry are
        // deleted, and DELETED carries its URL.
        AudioCacheService.registerCache("small9", new AudioCacheMap(1, null));
        s.switchFile("small9");
        String first = url("/nine1.mp3"), second = url("/nine2.mp3");
        s.downloadFile(first);
        host.await(() -> s.isCached(first));
        String path = s.getFilePath(first);
        s.downloadFile(second);
        host.await(() -> host.got(SENT + "DELETED"));
        assertEquals(first, host.last(SENT + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(s.hasEntry(first));
    }

    @Test
    public void remembersAFileNotFoundForMerging() {
        s.mergeAndDelete("absent10");
        // A missing merge file is recorded in the AudioCacheService preferences as notfound_ plus
        // its name, with no ERROR broadcast, and the second attempt starts no service.
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_absent10", false));
        assertFalse(host.got(SENT + "ERROR"));
        s.mergeAndDelete("absent10");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
