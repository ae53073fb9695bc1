/*
 * An AudioService variant for soundboard clips that plays on the ring stream and has empty track
 * and playback hooks. Each start intent reaches onStartCommand, which matches its action string
 * and calls the base-class play, pause, skip, stop or rewind method. Audio focus goes through
 * focusManager. From API 26 it uses one cached AudioFocusRequest; before that it uses the plain
 * focus-gain call. focusState is updated only when a request or abandon succeeds, so a repeated
 * call in the same state does nothing. Calling play while a clip is already playing restarts that
 * clip from the start.
 */
package com.mivorio.dev693396.app725108;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * onStartCommand compares these strings with equals, so intents sent to the service must use
     * exactly these values.
     */
    public final static String ACTION_PLAY = "com.mivorio.dev693396.app725108.soundboard.action.PLAY";
    public final static String ACTION_PAUSE = "com.mivorio.dev693396.app725108.soundboard.action.PAUSE";
    public final static String ACTION_STOP = "com.mivorio.dev693396.app725108.soundboard.action.STOP";
    public final static String ACTION_SKIP = "com.mivorio.dev693396.app725108.soundboard.action.SKIP";
    public final static String ACTION_REWIND = "com.mivorio.dev693396.app725108.soundboard.action.REWIND";
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getStreamType() {
        // Playback goes to the ring stream, so the ringer volume controls it, not the media
        // volume.
        return AudioManager.STREAM_RING;
    }

    /**
     * This service does not record track changes or playback positions.
     */
    @Override
    protected final void onTrackChanged(String trackUri) {
    }

    @Override
    protected final void onTrackPosition(String trackUri, long position) {
    }

    @Override
    public final String getActionPlay() {
        return ACTION_PLAY;
    }

    @Override
    public final String getActionPause() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getActionStop() {
        return ACTION_STOP;
    }

    @Override
    public final String getActionSkip() {
        return ACTION_SKIP;
    }

    @Override
    public final String getActionRewind() {
        return ACTION_REWIND;
    }

    /**
     * Focus is abandoned only while FOCUSED and only when focusManager exists. The state becomes
     * NO_FOCUS only if the abandon reports success, so after a failure it stays FOCUSED and a
     * later call tries again.
     */
    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusManager != null && focusManager.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusState == FocusState.FOCUSED && focusManager != null && focusManager.abandonFocus())
                focusState = FocusState.NO_FOCUS;
        }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The request is built once and reused, so the object passed to abandon is the same one
        // that was requested, as API 26+ focus handling requires.
        if (audioFocusRequest == null) {
            // Asks for transient focus and lets others duck. Because setWillPauseWhenDucked is
            // true, the system does not duck this audio itself; the listener gets the duck event.
            // A delayed focus gain is accepted as well.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing when already FOCUSED, so a second request is not sent. On failure the
            // state stays unchanged.
            if (focusState != FocusState.FOCUSED && focusManager != null && focusManager.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void play(Intent resumeIntent) {
        // Example: a clip is tapped again while it is still playing. If the controller can seek,
        // it jumps to position 0 before super.play, so the sound starts over and does not carry on
        // from where it was.
        if (playbackState == PlaybackState.Playing && playbackController != null && playbackController.supports(PlaybackController.Capability.SEEK_TO)) {
            playbackController.seekTo(0);
        }
        super.play(resumeIntent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after the player has been prepared. It starts playback first, then marks the state
        // Playing and sets the notification to "<title> (<playing string>)".
        playbackController.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An action that matches none of the branches falls through and
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.mivorio.dev693396.app725108.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev693396.app725108.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev693396.app725108.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each onBind call creates a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }
}
