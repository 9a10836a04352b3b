/*
 * Plays soundboard sounds as an AudioService subclass, mapping its own soundboard action strings
 * onto the base class's play, pause, stop, skip, rewind and URL handling. It asks for transient,
 * duckable audio focus, using the AudioFocusRequest API on Android O and later and the older call
 * before that. A receiver registered on the application context pauses playback when audio becomes
 * noisy, such as when headphones are unplugged. Playing a sound while one is already playing
 * restarts playback from the start.
 */
package com.valvoria.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * The pause intent is handled in-process by calling onStartCommand directly rather than by
	 * starting a service, so the component class set on it plays no part in routing.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent(context, AudioService.class);
				pauseIntent.setAction(getPauseAction());
				pauseIntent.putExtra("com.valvoria.school.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackUpdate(String title, long playTime) {
	}

	@Override
	protected final void onUrlChanged(String url) {
	}

	@Override
	public final String getPlayAction() {
		return "com.valvoria.school.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.valvoria.school.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.valvoria.school.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.valvoria.school.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.valvoria.school.soundboard.action.REWIND";
	}

	@Override
	final int getFallbackType() {
		return 1;
	}

	@Override
	final int getServiceType() {
		return 2;
	}

	/**
	 * Built once on first use and then reused, so abandonAudioFocus passes the same request object
	 * that requestAudioFocus used.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (this.focusRequest == null) {
			this.focusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
		}
		return this.focusRequest;
	}

	@Override
	final void requestAudioFocus() {
		// Focus is requested only when it is not already held, and the state becomes Focused only
		// if the helper reports success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (this.audioFocus != AudioFocus.Focused) {
				if (this.audioFocusHelper != null) {
					if (this.audioFocusHelper.requestFocus(buildFocusRequest())) {
						this.audioFocus = AudioFocus.Focused;
					}
				}
			}
		} else if (this.audioFocus != AudioFocus.Focused) {
			if (this.audioFocusHelper != null) {
				if (this.audioFocusHelper.requestFocus(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					this.audioFocus = AudioFocus.Focused;
				}
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		// On success the state drops to NoFocusNoDuck, so the next requestAudioFocus asks for
		// focus again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (this.audioFocus == AudioFocus.Focused) {
				if (this.audioFocusHelper != null) {
					if (this.audioFocusHelper.abandonFocus(buildFocusRequest())) {
						this.audioFocus = AudioFocus.NoFocusNoDuck;
					}
				}
			}
		} else if (this.audioFocus == AudioFocus.Focused) {
			if (this.audioFocusHelper != null) {
				if (this.audioFocusHelper.abandonFocus()) {
					this.audioFocus = AudioFocus.NoFocusNoDuck;
				}
			}
		}
	}

	@Override
	final void play(Intent intent) {
		// restart from the beginning when a sound is played while another is playing
		if (this.playerState == PlayerState.Playing) {
			if (this.playerAdapter != null) {
				// seekTo is called only when the adapter reports SEEK_TO support; otherwise play
				// goes ahead from the current position.
				if (this.playerAdapter.supports(PlayerAdapter.Capability.SEEK_TO)) {
					this.playerAdapter.seekTo(0);
				}
			}
		}

		super.play(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Any exception is swallowed, so service creation goes on without the noisy-audio
			// pause.
			this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregisters after super.onDestroy; an exception here, such as when registration had
			// failed, is ignored.
			this.getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valvoria.school.soundboard.action.PLAY".equals(action)) {
				this.play(intent);
			} else if ("com.valvoria.school.soundboard.action.REWIND".equals(action)) {
				this.rewind();
			} else if ("com.valvoria.school.soundboard.action.PAUSE".equals(action)) {
				this.pause(true);
			} else if ("com.valvoria.school.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.valvoria.school.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			} else if ("com.valvoria.school.soundboard.action.STOP".equals(action)) {
				this.stop();
			} else if ("com.valvoria.school.soundboard.action.SKIP".equals(action)) {
				this.skip();
			} else if ("com.valvoria.school.soundboard.action.URL".equals(action)) {
				this.handleUrl(intent);
			}
		}
		// Unrecognised actions are ignored. START_NOT_STICKY means the system does not recreate
		// the service after killing it unless new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.setPlayerState(PlayerState.Playing);
		String notice = this.getTrackTitle() + " ("
				+ this.getString(R.string.audio_notification_playing) + ")";
		this.setNotificationText(notice);
		this.showNotification();
	}
}
