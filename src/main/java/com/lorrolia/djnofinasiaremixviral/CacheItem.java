/*
 * A mutable record of one cached download, which starts READY with an empty file name and no byte
 * count.
 */
package com.lorrolia.djnofinasiaremixviral;

/**
 * One entry of the audio cache: the file a URL is downloaded to, and how far it got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int totalBytes;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so the caller can change the copy without touching this entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.totalBytes = totalBytes;
        item.status = status;
        return item;
    }
}
