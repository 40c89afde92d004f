/*
 * Checks a track's address with one HTTP HEAD request on its own thread and reports the outcome to
 * a Listener. run first announces the address, then rejects error codes. It then takes the final
 * address, after any redirects the connection followed, and the server's content type. Listener
 * calls run on this resolver thread, not the caller's. Any failure is sent as a message first, and
 * onResolved always comes last, with null when the lookup failed.
 */
package com.lorrolia.djnofinasiaremixviral;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a track's address on a background thread: follows the host's redirects and reads the
 * content type. The listener hears MESSAGE_STATUS while it runs, MESSAGE_ERROR and a null
 * StreamInfo when no stream can be had.
 */
public class StreamResolver extends Thread {
    public interface Listener {
        void onResolved(StreamInfo streamInfo);

        void onMessage(String message, int code);
    }

    public static final int MESSAGE_ERROR = -1;
    public static final int MESSAGE_STATUS = -3;

    private final AudioItem item;
    private final Listener listener;

    public StreamResolver(AudioItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        StreamInfo info = null;
        HttpURLConnection connection = null;
        try {
            listener.onMessage(item.url, MESSAGE_STATUS);
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // Codes of 400 and up become an IOException, so they take the same path as network
            // failures. For example, a 404 reaches the listener as "HTTP 404" followed by the
            // server's reason phrase.
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // getURL gives the address after followed redirects; when the server sends no content
            // type, the item's own type is kept.
            info = new StreamInfo(connection.getURL().toString(), type != null ? type : item.type);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns an exception without a message into the text "null" rather than
            // passing null on.
            listener.onMessage(String.valueOf(e.getMessage()), MESSAGE_ERROR);
        } finally {
            // Releases the connection whether or not the request succeeded.
            if (connection != null)
                connection.disconnect();
        }
        listener.onResolved(info);
    }
}
