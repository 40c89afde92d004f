/*
 * Handles only the SET_DOWNLOADED action. It first takes the map registered under
 * AUDIO_CACHE_FILENAME; failing that it loads the file, and failing that it starts an empty map.
 * It then marks KEY as downloaded under PATH's file name, writes the map to the file and registers
 * it. The reply broadcast, SAVED or ERROR, always echoes KEY and PATH; only a success adds the
 * AUTOPLAY flag and any AUTOPLAY_INTENT that was sent.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the
 * current one, saves that file, and answers SAVED with the download's AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped without any broadcast.
        if (intent == null || !"com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result = new Intent("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so every holder of that map sees the new entry
            // at once.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, a new map of the default size is used, and the save below
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored: for example, /x/audio_cache/abc.mp3 stores
            // abc.mp3, and getFilePath later joins it to the map's directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A loaded map has no status listener, so only a registered map with a listener
            // reports this change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saved before registering, so when saving throws, a newly loaded map is never
            // registered.
            AudioCacheSaver.save(this, fileName, map);
            AudioCacheService.registerCache(fileName, map);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null)
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        result.putExtra(EXTRA + "PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
