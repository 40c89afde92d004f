/*
 * Holds one track's address, type, title and description as public fields; note that the
 * constructor takes type last, after description.
 */
package com.lorrolia.djnofinasiaremixviral;

/**
 * One track of a playlist: where its audio is, what type it is, and what the screens show of it.
 */
public class AudioItem {
    public String url;
    public String type;
    public String title;
    public String description;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
