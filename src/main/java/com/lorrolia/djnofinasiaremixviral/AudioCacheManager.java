/*
 * Declares the callback that AudioCacheMap calls after an entry's status really changes.
 */
package com.lorrolia.djnofinasiaremixviral;

/**
 * What an audio cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheManager {
    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
