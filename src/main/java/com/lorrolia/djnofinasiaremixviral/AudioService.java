/*
 * Plays one sound through a Playback object and tracks progress in playbackState. play either
 * resumes the loaded source or releases it and prepares a new one; pause and rewind act only on a
 * loaded source; stop releases the player, gives up focus and leaves the foreground. Subclasses
 * supply focus handling, the stream type, the five action strings and the hooks, which this class
 * calls after each change of state. The notification buttons send those actions back to the
 * subclass itself, and nothing is posted until showNotification has run.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the players: plays one sound at a time from the intent's data (its title in
 * EXTRA_TITLE), holds audio focus while it plays, and shows a notification with the player's
 * controls. Subclasses map their actions onto these methods and say how focus is asked for.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public static final String EXTRA_TITLE = "com.lorrolia.djnofinasiaremixviral.extra.TITLE";
    private static final String CHANNEL = "audio_player";

    /**
     * Changed by this class only through setPlaybackState; AudioFocusListener writes focusState
     * directly.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    Playback playback;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusListener focusListener;
    /**
     * The URL that is loaded now; it is null once stopped, so a play intent without data then does
     * nothing.
     */
    private String source;
    private String title = "";
    private String notificationText = "";
    private boolean notificationShown;

    /** Called when a playlist manager has loaded a playlist; no player here follows one. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called when a playlist manager has expanded a playlist; no player here follows one. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any playback; stop tests it for null before it abandons focus.
        focusListener = new AudioFocusListener(this, (AudioManager) getSystemService(AUDIO_SERVICE));
        // Channels exist only from Android O on; on older versions NotificationCompat ignores the
        // channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus even when no stop command arrived.
        stop();
        super.onDestroy();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getTitle() {
        return title;
    }

    /** Plays the intent's sound; the sound already loaded resumes when the intent names no other. */
    void play(Intent intent) {
        Uri data = intent.getData();
        // An intent without data falls back to the current source, so a bare play action resumes.
        String url = data != null ? data.toString() : source;
        if (url == null)
            return;
        requestFocus();
        // Same URL with a live player means a resume, not a reload; while still Preparing nothing
        // is started, since the player is not ready.
        if (url.equals(source) && playback != null) {
            if (playbackState != PlaybackState.Preparing) {
                playback.player.start();
                // onPrepared is called directly, so the subclass's ready handling also runs on a
                // resume.
                onPrepared(playback.player);
            }
            return;
        }
        // The old player is released before the source is replaced, so at most one player exists.
        release();
        source = url;
        String newTitle = intent.getStringExtra(EXTRA_TITLE);
        title = newTitle != null ? newTitle : url;
        try {
            playback = new Playback(url, getAudioAttributes(), this);
            // Reaching the end of the sound runs a full stop.
            playback.player.setOnCompletionListener(mp -> stop());
            setPlaybackState(PlaybackState.Preparing);
            onSourceChanged(url);
        } catch (IOException e) {
            // A source that cannot be opened ends in the Stopped state with the source cleared.
            stop();
        }
    }

    void pause(boolean updateNotification) {
        // Only a playing sound pauses, so a focus loss while paused or preparing changes nothing.
        if (playback == null || playbackState != PlaybackState.Playing)
            return;
        playback.player.pause();
        setPlaybackState(PlaybackState.Paused);
        // MediaPlayer reports milliseconds, so a pause 42 seconds in reports 42000.
        onPositionChanged(source, playback.player.getCurrentPosition());
        onPlaybackPaused();
        if (updateNotification)
            updateNotification(getTitle());
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    void rewind() {
        // Without seek support the call does nothing and no hook runs.
        if (playback != null && playback.supports(PlaybackCommand.Command.SEEK_TO)) {
            playback.seekTo(0);
            onPositionChanged(source, 0);
            onPlaybackRewound();
        }
    }

    /** A player of single sounds has nothing after the sound: skipping it ends it. */
    void skip() {
        // The skip hook runs before stop, while the source and player still exist.
        if (playback != null) {
            onPlaybackSkipped();
            stop();
        }
    }

    void stop() {
        // Release, clear the source, set the state, drop focus, leave the foreground, then call
        // the hook, so onPlaybackStopped sees a fully stopped service.
        release();
        source = null;
        setPlaybackState(PlaybackState.Stopped);
        if (focusListener != null)
            abandonFocus();
        // true also removes the notification; notificationShown is cleared, so updateNotification
        // only stores text until showNotification runs again.
        stopForeground(true);
        notificationShown = false;
        onPlaybackStopped();
    }

    private void release() {
        if (playback != null) {
            playback.player.release();
            playback = null;
        }
    }

    void openUrl(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required when a service starts an activity.
        if (intent.getData() != null)
            startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void updateNotification(String text) {
        notificationText = text;
        // Before showNotification the text is only stored; it appears the next time the
        // notification is built.
        if (notificationShown)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, buildNotification());
    }

    void showNotification() {
        startForeground(R.id.audio_player_notification, buildNotification());
        notificationShown = true;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true);
        String[] actions = { getRewindAction(), getPlayAction(), getPauseAction(), getSkipAction(), getStopAction() };
        int[] icons = { android.R.drawable.ic_media_rew, android.R.drawable.ic_media_play,
                android.R.drawable.ic_media_pause, android.R.drawable.ic_media_ff, android.R.drawable.ic_delete };
        for (int i = 0; i < actions.length; i++) {
            // The request code is the button's index, 0 to 4; targeting getClass() sends each
            // action to the running subclass.
            PendingIntent pending = PendingIntent.getService(this, i, new Intent(actions[i], null, this, getClass()),
                    PendingIntent.FLAG_IMMUTABLE);
            // The label is the text after the action's last dot, so an action ending in .PLAY is
            // labelled PLAY.
            builder.addAction(icons[i], actions[i].substring(actions[i].lastIndexOf('.') + 1), pending);
        }
        return builder.build();
    }

    AudioAttributes getAudioAttributes() {
        // Built from the subclass's stream type, so the attributes and the stream type used for
        // focus agree.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    abstract int getFocusType();

    abstract int getStreamType();

    abstract AudioFocusRequest getFocusRequest();

    abstract void requestFocus();

    abstract void abandonFocus();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackRewound();

    protected abstract void onPlaybackSkipped();

    protected abstract void onSourceChanged(String url);

    protected abstract void onPositionChanged(String url, long position);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();
}
