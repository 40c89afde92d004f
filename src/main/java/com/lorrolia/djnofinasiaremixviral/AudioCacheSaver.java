/*
 * Saves a cache map on the IntentService worker thread. The intent's FILENAME is looked up in
 * AudioCacheService, and the map found there is written with AudioCacheMap.write to the app's
 * private file of that name. A local broadcast reports SAVED or ERROR together with the file name.
 * The service enters the foreground in onCreate through startForeground, which AudioCacheUpdater
 * calls too.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of every extra used by the saver, loader and updater; for example the file name
     * travels as this prefix followed by FILENAME.
     */
    static final String EXTRA = "com.lorrolia.djnofinasiaremixviral.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any intent is handled, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        final AudioCacheMap map = AudioCacheService.findCache(fileName);
        Intent result = new Intent("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.SAVED");
        try {
            // A missing map goes through the same catch as a failed write, so both end in the
            // ERROR action.
            if (map == null)
                throw new IOException("No cache registered as " + fileName);
            save(this, fileName, map);
        } catch (IOException | RuntimeException e) {
            // Only the action changes, so both outcomes carry the file name added below.
            result.setAction("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces the file's earlier contents.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /** The saver and the updater are started with startForegroundService. */
    static void startForeground(Service service) {
        // The saver and the updater both post under this one notification id on the audio_cache
        // channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }
}
