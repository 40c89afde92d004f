/*
 * Drives SoundboardService under Robolectric by starting it with intents whose action suffix names
 * a command, then running the main looper. Each test checks what changed: the playback state, the
 * shadow player's position, the audio focus requests seen by the shadow AudioManager, and the text
 * of the posted notification. setUp registers the one sound before the service is created. Every
 * PLAY therefore waits in Preparing until 100 ms of looper time has passed. The tests read the
 * service's package-visible fields (playback, playbackState, focusRequest, focusState) directly,
 * and Host is stopped after every test.
 */
package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String URL = "https://sounds.example/drum.mp3";
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * JUnit runs this after failed tests as well, so what Host started does not carry into the
     * next test.
     */
    @After
    public void stopHost() {
        host.stop();
    }
    private SoundboardService service;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // Tells the shadow player that the URL is a 60,000 ms sound that takes 100 ms to prepare.
        // That 100 ms is why PLAY first shows Preparing and why playFor waits 100 ms more than it
        // is asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60_000, 100));
        service = host.service(SoundboardService.class);
        // The shadow AudioManager records the focus requests the service makes and gives up, and
        // sets the answer to the next one.
        audio = shadowOf(service.getSystemService(AudioManager.class));
    }

    private void send(String action) {
        // The action is the shared prefix plus the command, for example the prefix plus "PLAY".
        // The "Drum" title is what the notification text shows.
        host.start(new Intent("com.lorrolia.djnofinasiaremixviral.soundboard.action." + action, Uri.parse(URL),
                host.app, SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, "Drum"));
        // idle() runs only work that is already due and does not move the clock, so the 100 ms
        // preparation is still pending when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Moves the looper clock forward, which runs delayed work such as the end of preparation
        // and lets the shadow player's position advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void playFor(long millis) {
        send("PLAY");
        // Example: playFor(5000) waits 5100 ms, which is 100 ms to prepare and 5000 ms of sound,
        // so position() then reads 5000.
        idleFor(100 + millis);
    }

    private int position() {
        // Valid only while service.playback is set; STOP and SKIP clear it.
        return service.playback.player.getCurrentPosition();
    }

    /**
     * Gives null when no notification with this id is posted or it was cancelled. Otherwise it
     * gives the text line, which the tests expect to be "Drum" when paused and "Drum (playing)"
     * when playing.
     */
    private String notification() {
        Notification n = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_player_notification);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPreparesThenPlaysWithItsNotification() {
        send("PLAY");
        // Focus is asked for at once, before preparation ends, using the service's own request
        // object on the music stream.
        assertEquals(PlaybackState.Preparing, service.playbackState);
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioManager.STREAM_MUSIC, service.focusRequest.getAudioAttributes().getVolumeControlStream());
        idleFor(100);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.playback.player.isPlaying());
        assertEquals("Drum (playing)", notification());
    }

    @Test
    public void controlsPauseResumeRewindSkipStopAndOpenTheLink() {
        playFor(5000);
        send("PAUSE");
        assertFalse(service.playback.player.isPlaying());
        assertEquals("Drum", notification());
        send("PLAY_IF_PAUSED");
        assertEquals("Drum (playing)", notification());
        // The noisy broadcast goes to the whole app, and the idle below delivers it. The service
        // must pause on it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.playbackState);
        // REWIND while paused moves the position back to 0 without starting playback.
        send("REWIND");
        assertEquals(0, position());

        // The player is kept here because STOP drops service.playback. END shows that the player
        // was released, not only stopped.
        MediaPlayer player = service.playback.player;
        send("STOP");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(FocusState.NoFocusNoDuck, service.focusState);
        assertNull(notification());

        // After a STOP, PLAY builds new playback; SKIP then ends it the same way, leaving Stopped
        // and a null playback.
        playFor(0);
        send("SKIP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.playback);

        send("URL");
        // URL opens the sound's address in a viewing activity, which the shadow application
        // records as the next started activity.
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
    }

    @Test
    public void playAgainRestartsFromZeroWithoutAskingFocusTwice() {
        playFor(5000);
        // Kept so the final assertSame can show that the second PLAY did not ask for focus again
        // while the service held it.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // The shadow's start() on a playing player goes back to where it was last started: resume mid-sound.
        send("PAUSE");
        send("PLAY");
        idleFor(1000);
        // 5000 before the pause plus 1000 after resuming gives 6000, which shows the resume kept
        // its place.
        assertEquals(6000, position());
        // A PLAY while already playing must restart from 0, and the service does that itself.
        send("PLAY");
        assertEquals(0, position());
        assertTrue(service.playback.player.isPlaying());
        assertSame(request, audio.getLastAudioFocusRequest());
    }

    @Test
    public void ifActionsActOnlyInTheirState() {
        // With nothing loaded, PLAY_IF_PAUSED does nothing and creates no playback.
        send("PLAY_IF_PAUSED");
        assertNull(service.playback);
        send("PLAY");
        // During Preparing, PAUSE_IF_PLAYING leaves the state alone.
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Preparing, service.playbackState);
        // 100 ms of preparation plus 5000 ms of sound. The position still reading 5000 after
        // PLAY_IF_PAUSED shows that playback went on untouched.
        idleFor(5100);
        send("PLAY_IF_PAUSED");
        assertEquals(5000, position());
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void focusLossPausesAndPlayAsksAgain() {
        playFor(0);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // The listener is the one the service attached to its focus request. A lasting loss pauses
        // playback and drops focus, so the next PLAY makes a new request object.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.Paused, service.playbackState);
        send("PLAY");
        assertNotSame(request, audio.getLastAudioFocusRequest());
        assertEquals(FocusState.Focused, service.focusState);
    }

    @Test
    public void focusIsKeptWhenGivingItBackFails() {
        playFor(0);
        // The shadow's next response also applies to giving focus up. The service changes
        // focusState only when that succeeds, and a second STOP with no playback still gives focus
        // up.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("STOP");
        assertEquals(FocusState.Focused, service.focusState);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("STOP");
        assertEquals(FocusState.NoFocusNoDuck, service.focusState);
    }
}
