/*
 * Four values naming a player's state: stopped, preparing, playing, paused.
 */
package com.lorrolia.djnofinasiaremixviral;

public enum PlaybackState { Stopped, Preparing, Playing, Paused }
