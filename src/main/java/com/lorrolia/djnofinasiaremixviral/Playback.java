/*
 * The constructor only starts asynchronous preparation. supports() answers false until the
 * prepared callback has run.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One sound on a MediaPlayer: prepared in the background, started as soon as it is prepared.
 */
class Playback {
    final MediaPlayer player = new MediaPlayer();
    private boolean prepared;

    Playback(String url, AudioAttributes attributes, final MediaPlayer.OnPreparedListener listener) throws IOException {
        player.setAudioAttributes(attributes);
        player.setDataSource(url);
        // The order matters: prepared is set and playback started before the caller's listener
        // runs, so the listener sees a sound that is already playing.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            listener.onPrepared(mp);
        });
        player.prepareAsync();
    }

    /** Nothing is supported before the sound is prepared; seeking needs a known duration. */
    boolean supports(PlaybackCommand.Command command) {
        // A stream of unknown length reports no positive duration, so it is never seekable.
        if (command == PlaybackCommand.Command.SEEK_TO)
            return prepared && player.getDuration() > 0;
        return prepared;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
