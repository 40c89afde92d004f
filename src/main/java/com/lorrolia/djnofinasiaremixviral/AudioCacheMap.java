/*
 * Holds the cache index in a LinkedHashMap whose order comes only from when an entry was created:
 * later setter calls on a URL keep its place, while merge moves a URL to the newest end. Every map
 * access holds the map's lock. Getters return copies, and the status listener is called after the
 * lock is released. write and read use one fixed binary layout: a count, then for each entry the
 * URL, file name, downloaded flag, size and status name.
 */
package com.lorrolia.djnofinasiaremixviral;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per URL, oldest first. Past maxEntries the oldest entry
 * goes, and its downloaded file is deleted. The files live in the process's temporary directory,
 * which Android sets to the app's cache directory.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String fileName, boolean success);
    }

    /**
     * Its limit of 0 makes entry() evict any new item at once, so EMPTY never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from evict with the lock held; may be null, as in maps made by read.
     */
    public DeleteListener deleteListener;
    /**
     * Copied into a local in setStatus, so a concurrent change cannot null it between the test and
     * the call.
     */
    public AudioCacheManager.StatusListener statusListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The copy keeps callers from changing the stored entry; an unknown URL gives
        // CacheItem.empty() rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * The listener runs outside the lock, so it may call back into this map; it fires only on a
     * real change, so setting the same status twice notifies once.
     */
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(url);
            changed = item.status != status;
            item.status = status;
        }
        final AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized void setTotalBytes(String url, int totalBytes) {
        entry(url).totalBytes = totalBytes;
    }

    /**
     * Two separate locked steps, so another thread may see the new size before the new status.
     */
    public void setStatusAndSize(String url, int totalBytes, CacheItem.Status status) {
        setTotalBytes(url, totalBytes);
        setStatus(url, status);
    }

    public synchronized void setFileName(String url, String fileName) {
        entry(url).fileName = fileName;
    }

    /**
     * The same URL always gives the same name; the URL's extension is kept.
     */
    public String createFileName(String url) {
        // A name-based UUID of the URL's UTF-8 bytes, so the name depends on the URL alone.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        String path = url.replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5)
            name += path.substring(dot);
        return name;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // The empty string, not null, marks a URL with no entry or no file name; getPartialPath
        // and evict test for length 0.
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public String getPartialPath(String url) {
        String path = getFilePath(url);
        // The partial file sits beside the final one, so X.mp3 gives X.mp3.part.
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * Copies the other map's entries into this one; the other map's entry wins for a URL in both.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one, so the two
        // locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // Removing before putting moves an existing URL to the newest end, which put alone
                // would not do.
                items.remove(e.getKey());
                items.put(e.getKey(), e.getValue());
            }
            // A merge can push the map past its limit; the oldest entries, possibly ones just
            // merged, are then dropped.
            evict();
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeInt(item.totalBytes);
            // Status is stored by enum name, so a renamed Status constant makes older files fail
            // to load.
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in, int maxEntries) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            // A file that ends early throws EOFException from these reads, which reaches the
            // caller as an IOException.
            for (int count = data.readInt(); count > 0; count--) {
                // Records go through entry(), so a file holding more than maxEntries keeps only
                // its last ones and deletes the downloaded files of the others.
                CacheItem item = map.entry(data.readUTF());
                item.fileName = data.readUTF();
                item.downloaded = data.readBoolean();
                item.totalBytes = data.readInt();
                item.status = CacheItem.Status.valueOf(data.readUTF());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file", e);
        }
        return map;
    }

    /**
     * Callers must hold the lock; read calls it on a map no other thread has yet.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // Eviction follows the insert, so the new entry counts against the limit; with a limit
            // of 0 the item is removed again but still returned.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxEntries && oldest.hasNext()) {
            Map.Entry<String, CacheItem> e = oldest.next();
            // Taken before removal, because getFilePath looks the URL up in items.
            String path = getFilePath(e.getKey());
            oldest.remove();
            if (e.getValue().downloaded && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(e.getKey(), path, deleted);
            }
        }
    }
}
