/*
 * Plays soundboard sounds as a started or bound service built on AudioService, whose inherited
 * methods do the actual playback. Each start intent's action string is matched in onStartCommand
 * and routed to the matching inherited method. A receiver registered for the platform's "audio
 * becoming noisy" broadcast turns that event into a pause. Audio focus is requested as transient
 * with ducking allowed, using AudioFocusRequest from API 26 and the older call below that. The
 * focusState field decides whether a request or an abandon is attempted.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Calls onStartCommand directly instead of going through startService, so the pause runs at
	 * once on this instance; the intent's action is this class's ACTION_PAUSE, so it reaches
	 * pause(true).
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent i = new Intent(ACTION_PAUSE, null, context, AudioService.class);
				i.putExtra("com.lorrolia.djnofinasiaremixviral.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}};
	
	@Override public void onCreate()
	{
		super.onCreate();

		try {
			// Registered on the application context here and unregistered in onDestroy. If
			// registration throws, the exception is ignored and the service runs without the
			// noisy-output pause.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ex) {}
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();

		try {
			// An exception here is ignored too, for example when onCreate's registration had
			// failed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ex) {}
	} 
	
	/**
	 * A null intent or an unknown action changes nothing. START_NOT_STICKY means the system does
	 * not recreate the service after killing it unless start intents are still pending.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			}
			else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			}
			else if (ACTION_SKIP.equals(action)) {
				skip();
			}
			else if (ACTION_STOP.equals(action)) {
				stop();
			}
			else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
			else if (ACTION_URL.equals(action)) {
				openUrl(intent);
			}
			else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			}
			else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Pause, stop, rewind and skip need no work beyond the base class here; the same holds for the
	 * empty source and position callbacks below.
	 */
	@Override protected final void onPlaybackPaused()
	{
    }
	
	@Override protected final void onPlaybackStopped()
	{
    }
	
	@Override protected final void onPlaybackRewound()
	{
	}
	
	@Override protected final void onPlaybackSkipped()
	{
    }

	/**
	 * Runs once the player has prepared the source. The notification text is the title plus a
	 * localized suffix: a title "Intro" becomes "Intro (" + the playing string + ")".
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);

		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		showNotification();
	}
	
	@Override final void play(Intent intent)
	{
		// A sound that is already playing restarts from the beginning
		if (playbackState == PlaybackState.Playing
			&& playback != null && playback.supports(PlaybackCommand.Command.SEEK_TO)) {
			playback.seekTo(0);
		}
		// Reached in every case, so a new or paused sound goes through the normal inherited start
		// path.
		super.play(intent);
	}

	@Override
	protected final void onSourceChanged(String url) { }

	@Override
	protected final void onPositionChanged(String url, long position) { }

	@Override
	final int getFocusType() { return 1; }

	@Override
	final int getStreamType() { return AudioManager.STREAM_MUSIC; }

	/**
	 * Built lazily on first use and then cached, so abandonFocus passes the same request object
	 * that requestFocus used.
	 */
	protected AudioFocusRequest focusRequest = null;
	@Override
	final AudioFocusRequest getFocusRequest()
	{
		if (focusRequest == null) {
			// willPauseWhenDucked(true) stops the system from ducking this app automatically and
			// delivers the loss to focusListener instead. Delayed gain is accepted, so a request
			// may be granted later.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}
		return focusRequest;
	}

	@Override
	final void requestFocus()
	{
		// Focus is only requested when not already Focused, so repeated plays do not re-request;
		// focusState only changes when the request reports success.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusListener != null && focusListener.request(getFocusRequest())) {
				focusState = FocusState.Focused;
			}
		}
		else {
			if (focusState != FocusState.Focused && focusListener != null && focusListener.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	final void abandonFocus()
	{
		// A failed abandon leaves focusState at Focused, so a later call tries again.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandon(getFocusRequest())) {
				focusState = FocusState.NoFocusNoDuck;
			}
		}
		else if (focusState == FocusState.Focused && focusListener != null && focusListener.abandon()) {
			focusState = FocusState.NoFocusNoDuck;
		}
	}
	
	/**
	 * The action getters return this subclass's own action strings, so intents built from them are
	 * matched by this onStartCommand.
	 */
	@Override
	public final String getPlayAction() { return ACTION_PLAY; }

	@Override
	public final String getPauseAction() { return ACTION_PAUSE; }

	@Override
	public final String getStopAction() { return ACTION_STOP; }

	@Override
	public final String getSkipAction() { return ACTION_SKIP; }

	@Override
	public final String getRewindAction() { return ACTION_REWIND; }

	/**
	 * onStartCommand compares with equals, so an intent's action must match one of these strings
	 * exactly.
	 */
	public final static String ACTION_PLAY = "com.lorrolia.djnofinasiaremixviral.soundboard.action.PLAY";
	public final static String ACTION_PAUSE = "com.lorrolia.djnofinasiaremixviral.soundboard.action.PAUSE";
	public final static String ACTION_SKIP = "com.lorrolia.djnofinasiaremixviral.soundboard.action.SKIP";
	public final static String ACTION_STOP = "com.lorrolia.djnofinasiaremixviral.soundboard.action.STOP";
	public final static String ACTION_REWIND = "com.lorrolia.djnofinasiaremixviral.soundboard.action.REWIND";
	public final static String ACTION_URL = "com.lorrolia.djnofinasiaremixviral.soundboard.action.URL";
	public final static String ACTION_PAUSE_IF_PLAYING = "com.lorrolia.djnofinasiaremixviral.soundboard.action.PAUSE_IF_PLAYING";
	public final static String ACTION_PLAY_IF_PAUSED = "com.lorrolia.djnofinasiaremixviral.soundboard.action.PLAY_IF_PAUSED";
}
