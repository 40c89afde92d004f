/*
 * Holds only the Command enum, and the private constructor prevents instances.
 */
package com.lorrolia.djnofinasiaremixviral;

/**
 * The commands a Playback may or may not support at a given moment.
 */
public final class PlaybackCommand {
    public enum Command { PLAY, PAUSE, SEEK_TO }

    private PlaybackCommand() {
    }
}
