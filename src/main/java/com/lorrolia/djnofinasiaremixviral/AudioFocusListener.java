/*
 * Wraps AudioManager's focus calls for one AudioService. Requests and abandons take either an
 * AudioFocusRequest or a duration hint used with the service's stream type, and each returns true
 * only when the answer is AUDIOFOCUS_REQUEST_GRANTED. Focus changes are written straight into the
 * service's focusState, and every loss pauses the service and refreshes its notification.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService, and pauses that service
 * when the focus is lost.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusListener(AudioService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;
    }

    boolean request(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean request(int durationHint) {
        // This form registers this object as the change listener, and abandon() releases focus by
        // the same object.
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandon(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandon() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = FocusState.Focused;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = FocusState.NoFocusCanDuck;
            service.pause(true);
        } else if (focusChange < 0) {
            service.focusState = FocusState.NoFocusNoDuck;
            service.pause(true);
        }
    }
}
