/*
 * Runs as an IntentService. onStartCommand runs on the main thread and records cancels in a
 * URI-keyed map as they arrive. onHandleIntent works through one request at a time on the worker
 * thread and reads that map before connecting and after every buffer read. send echoes FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME from the request in every broadcast, so receivers can match
 * events to requests. A request that has both a URI and a path ends with one CANCELLED, DOWNLOADED
 * or ERROR broadcast, often after DOWNLOADING and PROGRESS events.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent, in order, into a ".part" file that is renamed to TO_PATH when
 * complete. Results go out as FileDownloader.broadcast.* local broadcasts. A CANCEL is taken on
 * the main thread in onStartCommand, so it reaches a queued download and one that is running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.lorrolia.djnofinasiaremixviral.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /** URI to the time of its last cancel: downloads asked for before that time are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here on arrival. If onHandleIntent recorded them, it would see a
        // cancel only after every download queued ahead of it had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents still join the queue through super, and onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as time 0. Any recorded cancel for its URI, however
        // old, therefore cancels it, because cancelledAt >= 0.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // A request without a URI or a path is dropped with no broadcast at all.
        if (fromUri == null || toPath == null)
            return;
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // This check comes before connecting, so a request cancelled while it was queued opens
            // no connection.
            if (isCancelled(fromUri, timestamp)) {
                send("CANCELLED", intent, null);
                return;
            }
            send("DOWNLOADING", intent, null);
            // A URL that is not HTTP fails this cast. The ClassCastException is caught below as a
            // RuntimeException and reported as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode performs the request. A code of 400 or above becomes ERROR before
            // any body is read.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg", ignoring case.
                String mime = type.split(";")[0].trim();
                for (String bad : refused) {
                    if (bad.equalsIgnoreCase(mime))
                        throw new IOException("Unacceptable content type " + mime + " for " + fromUri);
                }
            }
            // The value is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // If the directory cannot be created, the FileOutputStream below throws and the
            // request ends as ERROR.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The cancel is checked once per read, so it takes effect within one buffer of
                    // at most 8192 bytes, and the partial file is removed.
                    if (isCancelled(fromUri, timestamp)) {
                        part.delete();
                        send("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    // One PROGRESS broadcast goes out per read. For example, a 20000-byte body
                    // read in full buffers gives done values of 8192, 16384 and 20000.
                    send("PROGRESS", intent, progress);
                }
            }
            File target = new File(toPath);
            // From this delete until the rename succeeds, no file exists at TO_PATH.
            target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            Intent extras = new Intent();
            // AUTOPLAY and its PendingIntent are passed through from the request, and only on
            // success.
            extras.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null)
                extras.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            send("DOWNLOADED", intent, extras);
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send("ERROR", intent, extras);
        } finally {
            // The finally block also runs on the early CANCELLED returns, so the connection is
            // always released once it has been opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelledAt = cancels.get(uri);
        // A cancel applies to requests stamped at or before it. For example, a request at 1000
        // with a cancel at 1500 is cancelled. A later request at 2000 downloads, since 1500 <
        // 2000.
        return cancelledAt != null && cancelledAt >= timestamp;
    }

    private void send(String event, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + event);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers have
        // to list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        if (extras != null)
            intent.putExtras(extras);
        // This is a local broadcast, so only receivers registered through LocalBroadcastManager in
        // this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
