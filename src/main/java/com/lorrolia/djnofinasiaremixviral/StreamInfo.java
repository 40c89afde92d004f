/*
 * Immutable pair holding the stream address left after any redirects, and the content type used to
 * play it.
 */
package com.lorrolia.djnofinasiaremixviral;

/**
 * What a StreamResolver found for a track: the address to play and its content type.
 */
public class StreamInfo {
    public final String url;
    public final String type;

    public StreamInfo(String url, String type) {
        this.url = url;
        this.type = type;
    }
}
