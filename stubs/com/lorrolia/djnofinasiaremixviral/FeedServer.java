// Stand-in for the video feed host: serves one feed document over loopback, and for this JVM
// sends the app's https://www.youtube.com/... addresses to it. Nothing leaves the machine.
package com.lorrolia.djnofinasiaremixviral;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedServer {
    private static volatile FeedServer current;
    private static boolean handlerInstalled;

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile byte[] feed;

    private FeedServer(String feedXml) throws IOException {
        setFeed(feedXml);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets this one feed with status 200, whatever its path or query. Unlike the
        // real feed host, the channel in the address changes nothing and no request fails.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = feed;
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts a server for the feed and points the feed host at it. */
    public static synchronized FeedServer start(String feedXml) throws IOException {
        if (!handlerInstalled) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    FeedServer server = current;
                    // Other https hosts fail here with IOException instead of going to the
                    // network.
                    if (server == null || !"www.youtube.com".equals(url.getHost()))
                        throw new IOException("No network here for " + url);
                    return new URL("http", "127.0.0.1", server.server.getAddress().getPort(), url.getFile()).openConnection();
                }
            } : null);
            handlerInstalled = true;
        }
        current = new FeedServer(feedXml);
        return current;
    }

    public void setFeed(String feedXml) {
        feed = feedXml.getBytes(StandardCharsets.UTF_8);
    }

    /** How many times the feed was asked for. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        if (current == this)
            current = null;
        server.stop(0);
    }
}
