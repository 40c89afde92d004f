/*
 * Loads a saved audio cache index on the IntentService worker thread. The intent's FILENAME names
 * a private file, which is parsed with the default cache size and registered with
 * AudioCacheService under that same name. The outcome goes out as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR; it carries the file name and echoes the request's flag,
 * which defaults to false.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME and registers the map under that name.
 * MERGE_AND_DELETE is passed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.";
    private static final String EXTRA = AudioCacheSaver.EXTRA;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String event = "LOADED";
        try {
            // Registration happens only after a complete read, so a failed read leaves any earlier
            // registration under this name untouched.
            AudioCacheService.registerCache(fileName, load(this, fileName));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Also used by AudioCacheUpdater; try-with-resources closes the stream even when parsing
     * throws.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
