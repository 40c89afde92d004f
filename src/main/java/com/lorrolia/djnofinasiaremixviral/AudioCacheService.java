/*
 * Keeps an in-memory map of cached audio items, keyed by source URI and tied to one named cache
 * file at a time, and drives other services to fill and persist it. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read maps by file name, and AudioCacheUpdater
 * records downloads that belong to a file other than the current one. Requests come in through the
 * AudioCacheManager methods or start-command intents. Results come back as local broadcasts, which
 * four inner receivers use to update the map and re-broadcast as AudioCache.* events.
 * savingFileName and loadingFileName stop the same file from being saved or loaded twice at once.
 * pendingDownloads and foregroundCount decide when the map is saved and the download notification
 * is dropped.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the cache map for the current cache file, starts downloads through FileDownloader and
 * re-sends their results as AudioCache.* broadcasts. foregroundCount goes up once per
 * enqueueDownload call that hands a download to FileDownloader, and down once per finished pending
 * download. At zero the service saves and leaves the foreground.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles the five FileDownloader broadcasts. An event changes this service's state only when
     * it names the current cache file, or when its URI already has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String forwardedFileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload and cancelDownload stamp currentFileName into this extra, so a
            // download started here counts as forwarded until switchFile changes the current file.
            // A missing extra never matches.
            boolean forwarded = (forwardedFileName != null) && forwardedFileName.equals(currentFileName);

            if ("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
                // Empty or missing URIs are dropped, and so are URIs for another file that the
                // current map has no entry for.
                if ((fromURI != null) && (fromURI.length() > 0) && (forwarded || cache.hasEntry(fromURI))) {
                    final String toPath = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH");
                    cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // pendingDownloads is a set, so a URI already marked by enqueueDownload is not
                    // added twice. This call does not touch foregroundCount, so a DOWNLOADING
                    // event for a URI that was not enqueued here adds a pending entry without a
                    // matching count.
                    markPending(fromURI);
                    // forward
                    broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
                // Both blocks below can run for one event. The first updates the current map when
                // the event is forwarded or the key is known. The second hands the event to
                // AudioCacheUpdater whenever the file name does not match, even if the first block
                // also ran.
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (forwarded || cache.hasEntry(fromURI)) {
                        final String toPath = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH");
                        // The downloaded flag is set before the status, so any status listener
                        // already sees the item flagged as downloaded.
                        cache.setDownloaded(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        // Run autoplay intent, if available
                        if (intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored below, so a failed autoplay
                            // never stops the pending and foreground bookkeeping that follows.
                            PendingIntent autoplay = intent.getParcelableExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }

                        // The pending-downloads set decides whether the foreground count is released.
                        boolean pending = forwarded || isPending(fromURI);

                        // pending was read before this removal. Reading it after the removal would
                        // always give false, and the foreground count would never drop.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            // drop the empty set; markPending() recreates it
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // forward
                        broadcastDownloaded(fromURI, toPath);
                        // Each enqueueDownload that starts a download raises the count once, and
                        // each pending completion lowers it once. Example: two downloads make it
                        // 2; the first DOWNLOADED brings it to 1 and the notification stays; the
                        // second brings it to 0, which saves the map and leaves the foreground.
                        // The clamp stops extra completions from pushing the count below zero.
                        if (pending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // This starts a save only when lastChangeTime is newer than
                                // lastSaveTime.
                                saveIfChanged();
                                // save changes and leave the foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // This covers downloads tagged with another cache file's name. The next check
                    // also needs a non-empty file name and path, so a broadcast without the
                    // file-name extra goes to no map at all.
                    if (!forwarded) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String path = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH");
                        if (fromURI != null && !fromURI.isEmpty() && forwardedFileName != null && !forwardedFileName.isEmpty() && path != null && !path.isEmpty()) {
                            Intent update = new Intent(
                                    "com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                            // included. The three puts that follow then set the names the updater
                            // reads.
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.lorrolia.djnofinasiaremixviral.extra.AUDIO_CACHE_FILENAME", forwardedFileName);
                            update.putExtra("com.lorrolia.djnofinasiaremixviral.extra.KEY", fromURI);
                            update.putExtra("com.lorrolia.djnofinasiaremixviral.extra.PATH", path);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, where the started service has to call
                            // startForeground soon after.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            // Progress only redraws the notification. The map, pendingDownloads and
            // foregroundCount stay as they are, and no AudioCache broadcast is sent.
            if ("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (forwarded || cache.hasEntry(fromURI))) {
                    // no forwarding on progress
                    final long progressBytes = intent.getLongExtra("com.lorrolia.djnofinasiaremixviral.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.lorrolia.djnofinasiaremixviral.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        // The display name is the last path segment. Example:
                        // "/files/audio/track.mp3" gives "track.mp3". A backslash is only looked
                        // for when there is no slash, and with neither separator the whole path is
                        // shown.
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = toPath.lastIndexOf('\\');
                        if (slashPos >= 0)
                            displayName = toPath.substring(slashPos + 1);
                        else
                            displayName = toPath;
                    }
                    // The builder is shared and changed in place, so title, icon and flags come
                    // from getNotificationBuilder and only text and progress change here.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id that startForeground uses, so the foreground
                    // notification is updated in place instead of a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download keeps its entry with status CANCELLED and is not re-broadcast.
            // It only releases its pending slot.
            if ("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (forwarded || cache.hasEntry(fromURI))) {
                    cache.setStatus(fromURI, CacheItem.Status.CANCELLED);

                    // Forwarded events release a slot even when the URI is no longer in
                    // pendingDownloads; the zero clamp below absorbs the extra decrement.
                    boolean pending = forwarded || isPending(fromURI);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // save changes and leave the foreground
                            stopForeground(true);
                        }
                    }
                }
            }

            // An ERROR event sets the item to ERROR, sends one AudioCache ERROR broadcast, then
            // releases the pending slot the same way CANCELLED does.
            if ("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (forwarded || cache.hasEntry(fromURI))) {
                    cache.setStatus(fromURI, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.ERROR_MESSAGE");
                    // Only a non-empty ERROR_MESSAGE is passed on; otherwise the generic error
                    // broadcast is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();
                    boolean pending = forwarded || isPending(fromURI);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // save changes and leave the foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName, so results from a save that startSaver
     * later replaced are ignored. Each of the three outcomes clears savingFileName and starts a
     * load for any non-empty pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    // forward
                    broadcastSaved(fileName);
                    // Clearing the name lets startSaver accept a save of this same file again.
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // forward
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // forward
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Plain loads apply only to the current file. Merge loads fold another
     * file's map into the current one and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE is echoed back from the request that mergeAndDelete builds,
                    // which tells the two kinds of load apart.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean mergeAndDeleteDone = false;
                        // A merge request naming the current file is skipped, so the current file
                        // is never deleted by itself.
                        if (!fileName.equals(currentFileName)) {
                            // The loaded map has to be in the registry under fileName. If it is
                            // not, nothing changes and no LOADED is forwarded.
                            AudioCacheMap loaded = findCache(fileName);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = internalStatusListener;
                                // The current entries are merged into the loaded map, and that map
                                // then becomes the current one. Both file names point to it until
                                // fileName is removed from the registry a few lines below.
                                if (loaded != cache && cache != null) {
                                    loaded.merge(cache);
                                }
                                cache = loaded;
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted by FileDeleter only if it
                                // exists, and the result is ignored.
                                File storage = getFileStreamPath(fileName);
                                final String path = storage.getAbsolutePath();

                                if (storage.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The not-found flag makes a later mergeAndDelete for this name
                                // skip starting the loader.
                                markNotFound(AudioCacheService.this, fileName);
                                // Once the name is removed, findCache returns null for it. A later
                                // switchFile to that name therefore gets a fresh map and a new
                                // load.
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(fileName);

                                mergeAndDeleteDone = true;
                            }
                        }

                        if (mergeAndDeleteDone) {
                            // The merge changed the current map. Moving lastChangeTime forward
                            // makes hasUnsavedChanges true, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            // forward
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // A plain load is applied only if its file is still current.
                        // setCurrentFile with merge true adopts the registry's map for the name.
                        // If that map differs from the interim one made when the load started, the
                        // interim entries, such as downloads recorded meanwhile, are merged into
                        // it.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            // forward
                            broadcastLoaded(fileName);
                            // loadingFileName is cleared only here. A LOADED event for a file that
                            // is no longer current leaves it set, and startLoader keeps refusing
                            // that name.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                // Only the load in progress is matched. Merge loads never set loadingFileName, so
                // their cancellations are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // forward
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.MERGE_AND_DELETE", false);

                // For a merge, the missing file is only remembered, with no broadcast. For a plain
                // load of the pending name, an error is broadcast, and the current map stays as
                // the empty one setCurrentFile created.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // forward
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    // forward
                    broadcastError();
                    loadingFileName = "";
                }

            }
        }
    }

    // Receives the results of AudioCacheUpdater and forwards them.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED from the updater sends the autoplay intent it carried, just as the downloader
            // path does.
            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.PATH");
                    if (intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no-op
                            }
                        }
                    }
                    // A key can still be pending here when it was enqueued under an earlier
                    // current file. Example: enqueue under file A, switch to B whose map lacks the
                    // key; DOWNLOADED names A and skips the first block, so this SAVED is what
                    // releases the slot. If B's map has the key, the first block already released
                    // it, and this branch is skipped.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // save changes and leave the foreground
                            stopForeground(true);
                        }
                    } else {
                        // no pending-downloads, simply forward
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.KEY");
                // Cancelled or failed updates send no AudioCache broadcast. They only release a
                // slot still held by the key.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        // save changes and leave the foreground
                        stopForeground(true);
                    }
                }
            }

            if ("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        // save changes and leave the foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so it outlives any one service instance in the process. It is created on first
     * registerCache as a ConcurrentHashMap, maps cache file names to map instances, and is not
     * cleared by onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null only after onDestroy. Every public accessor checks for null and returns a neutral
     * value.
     */
    private AudioCacheMap cache;
    /**
     * The empty string means no file has been chosen yet. switchFile then adopts the first name it
     * gets without saving anything.
     */
    private String currentFileName = "";
    /**
     * Cleared when startLoader is called for the same name and after a matching plain load, a save
     * result, or a startLoader call for it.
     */
    private String pendingFileName = "";
    /**
     * Name of the plain load in progress, or "" when none. startLoader refuses to load the same
     * name while it is set. It becomes "" in onCreate and again in onDestroy.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or "" when none. startSaver refuses to save the same name
     * while it is set.
     */
    private String savingFileName;
    /**
     * Both are System.currentTimeMillis values. The map is unsaved when the latest change is newer
     * than the latest confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the URIs whose download outcome should release the foreground count. It is null rather
     * than empty, and markPending creates it again when needed.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The number of downloads started through enqueueDownload that have not been released yet. At
     * zero the service saves and leaves the foreground.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * internalStatusListener forwards to this listener when it is non-null.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Attached to every map this service adopts, so file deletions done by the map come back as
     * DELETED or ERROR broadcasts that carry the key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String fileName, boolean success) {
            if (success)
                broadcastDeleted(key, fileName);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
        }
    };

    /**
     * Each status change on the current map marks unsaved changes, broadcasts STATUS_CHANGE and
     * then calls the outside listener. Copying statusListener into a local makes the null check
     * and the call use the same reference.
     */
    private AudioCacheManager.StatusListener internalStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // forward
            broadcastStatusChanged(key, status);
            final AudioCacheManager.StatusListener forward = statusListener;
            if (forward != null) {
                forward.onStatusChanged(key, status);
            }
        }
    };

    /**
     * It saves only to currentFileName. startSaver ignores an empty name and a name that is
     * already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * The map is built here so the object has one before onCreate runs. Its status listener is
     * attached only in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentFileName = "";
    }

    static int getDefaultCacheSize() {
        return 1024;
    }

    // Save current cached map irrespective of unsaved-changes flag
    private void saveFile(String fileName) {
        // Timestamps are ignored, so this always asks for a save, still subject to the startSaver
        // guards.
        startSaver(fileName, cache);
    }

    private void startSaver(String fileName, AudioCacheMap snapshot) {
        // The intent carries only the file name, and the map is put in the static registry under
        // that name just before. A second save of the same name is refused until a saver result
        // clears savingFileName. Saving a different name replaces savingFileName, and from then on
        // the saver receiver only matches the newer name.
        if ((fileName != null) && (fileName.length() > 0) && (snapshot != null) && !fileName.equals(savingFileName)) {
            Intent saverService = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, snapshot);
            saverService.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    public static void registerCache(String fileName, AudioCacheMap cache) {
        // An empty or null name is ignored. A null map removes the entry, so registerCache(name,
        // null) unregisters.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap cache = null;
        // This returns null when the registry has never been created or the name is empty.
        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
            cache = cacheRegistry.get(fileName);
        }
        return cache;
    }

    final void startLoader(String fileName) {
        // A repeat request for the name already loading is ignored. The loader is started with
        // startService, not as a foreground service.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(serviceIntent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * The first switch adopts the file and merges the current entries into any registered map.
     * Later switches save the old file, keep its map in the registry, and switch without merging.
     * After onDestroy the map is null, so nothing is saved and only setCurrentFile runs.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) { // This check is required as destroy can be able to null internal cache.
                // Switching to the current file does nothing, and in particular does not save it.
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    private void setCurrentFile(String fileName, boolean merge) {
        // A registry hit reuses that map and skips loading. A miss creates an empty map, registers
        // it, and starts a load whose LOADED result fills it in later. Example: switching to "b"
        // with no map gives an empty "b" map right away.
        final AudioCacheMap loaded = findCache(fileName);
        if (loaded == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = internalStatusListener;
            // Entries move from the outgoing map into the adopted one, never the other way round.
            if (merge && (cache != null) && (loaded != cache))
                loaded.merge(cache);
            cache = loaded;
        }
        currentFileName = fileName;
    }

    public final void mergeAndDelete(String fileName) {
        // The merge itself happens when the loader's LOADED event comes back with
        // MERGE_AND_DELETE; this method only sends the request.
        if (fileName.length() > 0) {
            boolean notfound = false;

            // Load only if file exists
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null)
                notfound = prefs.getBoolean(FILE_NOT_FOUND_KEY_PREFIX + fileName, false);

            if (!notfound && !fileName.equals(currentFileName)) {
                Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
                serviceIntent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Every call adds one to the count. Because startForeground always uses the same id, repeated
     * calls replace the single notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markPending(String forURI) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(forURI);
    }

    /**
     * This is false when the set is null, so the null set and the empty set mean the same thing.
     */
    final boolean isPending(String forURI) {
        return (pendingDownloads != null) && (forURI != null) && pendingDownloads.contains(forURI);
    }

    public final boolean downloadFile(String url) {
        // It never overwrites, never autoplays and passes no autoplay intent.
        return enqueueDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on first use. On API 26 and later it uses the "audio_cache" channel that
        // onCreate creates.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The checks run in a fixed order. A URI already pending returns true without counting it
     * twice. A missing map, empty URL or no network returns false. A cached entry whose file still
     * exists is set to READY and reported as ALREADY_IN_CACHE. Only the path that reaches
     * startService raises foregroundCount and marks the URI pending.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        if (isPending(url))
            return true;

        if (cache == null)
            return false;
        if ((url == null) || (url.length() <= 0))
            return false;

        // A cached entry whose file is gone falls through here, and the file is downloaded again
        // into the same entry.
        if (!overwrite && cache.isCached(url)) {
            // if a previous entry exists and we are not overwriting
            // then check if the file actually exists. If it does, just
            // return.
            final String path = cache.getFilePath(url);
            final File file = new File(path);
            if (file.exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }

        if (!NetworkChecker.isAvailable())
            return false;

        // The foreground notification is shown before the download service starts. That happens
        // only after the network check, so a call that returns false never raises foregroundCount.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cache.setStatus(url, CacheItem.Status.QUEUED);
        // mkdirs returns false when the directory already exists, so its result is not used.
        new File(cache.getDirectory()).mkdirs();

        String cacheFile = cache.createFileName(url);
        // The file name is stored before the intent is built, which is why getFilePath a few lines
        // below returns the download target.
        cache.setFileName(url, cacheFile);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", url);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY", autoPlay);
        // The current file name tags the download, so the receiver can tell whether its result
        // belongs to this map or should go to AudioCacheUpdater.
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayPendingIntent != null)
            intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lorrolia.djnofinasiaremixviral.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        startService(intent);

        markPending(url);
        return true;
    }

    public final void cancelDownload(String url) {
        // Nothing in the map changes here. The status change and release of the pending slot wait
        // for FileDownloader's CANCELLED or ERROR broadcast.
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            CacheItem.Status status = cache.getStatus(url);
            // Only QUEUED and DOWNLOADING items send a cancel request. Other statuses are left as
            // they are.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                // attempt cancel
                Intent intent = new Intent(
                        "com.lorrolia.djnofinasiaremixviral.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", url);
                intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, no network, or no cached entry. Otherwise it
     * returns true, and the outcome of the actual deletion arrives later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String forURI) {
        if (cache == null)
            return false;

        if (forURI == null || forURI.length() <= 0)
            return false;

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        if (!cache.isCached(forURI)) {
            return false;
        }

        final String path = cache.getFilePath(forURI);
        // An entry with no file path counts as success, and nothing changes.
        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);
        // When the file is already gone, the entry is reset right away and no DELETED broadcast is
        // sent.
        if (!file.exists()) {
            cache.setDownloaded(forURI, false);
            cache.setStatus(forURI, CacheItem.Status.READY);
            return true;
        }

        // The callback reads the cache field when it runs, so it updates whichever map is current
        // at that moment.
        FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onResult(boolean deleted) {
                if (deleted) {
                    cache.setDownloaded(forURI, false);
                    cache.setStatus(forURI, CacheItem.Status.READY);
                    broadcastDeleted(forURI, path);
                } else {
                    broadcastErrorMessage(forURI, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        task.execute(path);
        return true;
    }

    /**
     * The accessors below pass straight through to the current map. With no map they return "",
     * false, CacheItem.empty(), or do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final CacheItem getCacheItem(String forURI) {
        if (cache != null)
            return cache.getItem(forURI);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String forURI) {
        if (cache != null)
            return cache.hasEntry(forURI);
        return false;
    }

    public final boolean isCached(String forURI) {
        if (cache != null)
            return cache.isCached(forURI);
        return false;
    }

    public final void setDownloaded(String forURI, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(forURI, downloaded);
    }

    public final void setTotalBytes(String forURI, int totalBytes) {
        if (cache != null)
            cache.setTotalBytes(forURI, totalBytes);
    }

    public final void setStatus(String forURI, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(forURI, status);
    }

    public final void setStatusAndSize(String forURI, int totalBytes, CacheItem.Status status) {
        if (cache != null)
            cache.setStatusAndSize(forURI, totalBytes, status);
    }

    public final String getFilePath(String forURI) {
        if (cache != null)
            return cache.getFilePath(forURI);
        return "";
    }

    public final String getPartialPath(String forURI) {
        if (cache != null)
            return cache.getPartialPath(forURI);
        return "";
    }

    /**
     * These preferences hold one boolean flag per missing cache file, keyed by
     * FILE_NOT_FOUND_KEY_PREFIX plus the file name.
     */
    private static String PREFS_NAME = "AudioCacheService";
    private static String FILE_NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * The flag is written with apply, which writes to disk in the background. A read made right
     * after still sees the new value from the in-memory preferences.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(FILE_NOT_FOUND_KEY_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true; // allow rebind
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.lorrolia.djnofinasiaremixviral.AudioCache.action.START")) {
            // Currently no-op.
        } else if ("com.lorrolia.djnofinasiaremixviral.AudioCache.action.SAVE_CACHE".equals(action)) {
            String saveFileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
            // Example: SAVE_CACHE with no FILENAME while the current file is "a" saves "a".
            if ((saveFileName == null || saveFileName.length() == 0) && ((currentFileName != null) && (currentFileName.length() > 0)))
                saveFileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(saveFileName);

        } else if ("com.lorrolia.djnofinasiaremixviral.AudioCache.action.LOAD_CACHE".equals(action)) {

            String loadFileName = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME");
            if ((loadFileName == null || loadFileName.length() == 0) && ((currentFileName != null) && (currentFileName.length() > 0)))
                loadFileName = currentFileName;

            startLoader(loadFileName);
        } else if ("com.lorrolia.djnofinasiaremixviral.AudioCache.action.SET_ITEM".equals(action)) {
            // no-op
        } else if ("com.lorrolia.djnofinasiaremixviral.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrolia.djnofinasiaremixviral.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoPlay, autoplayIntent);
        } else if ("com.lorrolia.djnofinasiaremixviral.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // do not restart this service if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // onCreate creates the notification channel, makes sure there is a real map with the
        // internal status listener, and registers each receiver once. The null checks stop a
        // receiver from being registered twice.
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The low importance and the
        // disabled lights, vibration and badge keep download progress quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is swapped for a real map, so status changes always go to a map this
        // service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, saverFilter);
            // A new saver receiver starts with no save in progress, so startSaver accepts any
            // name.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
            // Likewise, no load counts as in progress until startLoader sets one.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorrolia.djnofinasiaremixviral.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no later broadcast can change the map or
        // counters while the service shuts down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save goes through the registry, and the map stays there under currentFileName after
        // the field below is set to null.
        saveIfChanged();

        // The listeners are detached so a map kept in the registry no longer calls back into this
        // destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcast;

    // Broadcast-receiver events
    private void broadcastDownloading(String fromURI, String toPath) {
        // Each helper sends a local broadcast with CATEGORY_DEFAULT, which the receivers
        // registered in onCreate also add to their filters.
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // In this two-argument form the message goes in ERROR_MESSAGE and the key or file name in
        // FILE. The one-argument form below puts the text only in FILE.
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILE", errorMessage);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.djnofinasiaremixviral.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.STATUS", status.name());
        intent.putExtra("com.lorrolia.djnofinasiaremixviral.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }
}
