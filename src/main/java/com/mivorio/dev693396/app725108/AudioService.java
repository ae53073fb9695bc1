/*
 * Plays the tracks of a Playlist, or a single sound from a uri, through a PlaybackController, and
 * reports its state, the track and any errors as local broadcasts. Commands arrive as intent
 * actions in onStartCommand. playTrack and playSource build and prepare a new controller, and
 * onPrepared takes audio focus and starts it. setPlaybackState is the one place the state changes:
 * it runs a hook for subclasses, copies the state into the playlist and broadcasts it. A static
 * weak reference to the running instance lets playlist loading reach it.
 */
package com.mivorio.dev693396.app725108;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev693396.app725108.Playlist.AdvanceReason;
import com.mivorio.dev693396.app725108.Playlist.PlaylistOrder;
import com.mivorio.dev693396.app725108.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist set on it in the background, with a notification, and tells the screens
 * what it does through local broadcasts. Subclasses play other kinds of audio on their own
 * actions.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    enum FocusState {NO_FOCUS, FOCUSED}

    private static final String PREFIX = "com.mivorio.dev693396.app725108.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache file that the screens switch the cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Counts errors since playback last reached Playing. onPlaybackStarted resets it, and onError
     * compares it with the playlist size.
     */
    int errorCount = 0;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null while no track is loaded. playSource replaces it and releasePlayer clears it.
     */
    PlaybackController playbackController;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusManager focusManager;
    /**
     * Built once and reused, because abandoning focus on Android 8.0 and later needs the same
     * request object that asked for it.
     */
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    /**
     * Null for a sound played by playUrl, and after playback stops.
     */
    private AudioItem currentItem;
    /**
     * The last sound from playUrl. play falls back to it when there is no playlist to play.
     */
    private String soundUrl;
    private String title;
    private String nowPlayingText;
    private boolean streaming;
    /**
     * Lets onPlaylistLoaded start the pending track.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 for none.
     */
    private int pendingIndex = -1;
    /**
     * Whether startForeground has run, so stop calls stopForeground only then.
     */
    private boolean foreground;

    /**
     * Asks for audio focus and pauses, ducks and resumes playback as focus comes and goes.
     */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before Android 8.0, focus is asked for with this listener and the stream type, so a
         * subclass's stream type changes which stream is claimed.
         */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // resume asks for focus again, but requestFocus skips the request because the
                // state is already FOCUSED. Only a pause caused by a transient loss is resumed.
                focusState = FocusState.FOCUSED;
                if (playbackState == PlaybackState.Paused && pausedByFocusLoss) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NO_FOCUS;
                // A permanent loss pauses and clears pausedByFocusLoss. Focus is already marked
                // lost, so releaseFocus abandons nothing here.
                pause(true);
            } else if (playbackState == PlaybackState.Playing) {
                // A transient loss pauses and keeps the request, so the gain resumes playback.
                pause(false);
                pausedByFocusLoss = true;
            }
        }
    }

    /**
     * Set only by a transient focus loss, and cleared by resume and by any pause that releases
     * focus. A pause the user asked for is therefore not undone when focus returns.
     */
    private boolean pausedByFocusLoss;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = running.get();
        // Only a playlist whose id matches the pending one is taken. The pending id is cleared
        // even when autoStart is off, and that playlist then starts nothing.
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            if (service.autoStart) {
                service.setPlaylist(playlist);
                service.playTrack(service.pendingIndex);
            }
        }
    }

    /** The expanded playlist replaces the one of its id: a service that holds that one idle lets it go. */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running.get();
        // A playing or paused service keeps its old playlist object.
        if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)
                && service.playbackState == PlaybackState.Stopped) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new instance replaces the reference. onDestroy clears it only while it still points
        // at this instance, so a newer instance stays reachable.
        running = new WeakReference<>(this);
        focusManager = new FocusManager();
    }

    @Override
    public void onDestroy() {
        // releasePlayer goes first because it reports the current track's position through
        // onTrackPosition before the controller is freed.
        releasePlayer();
        releaseFocus();
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /** 0 plays a playlist; a subclass plays single sounds. */
    int getPlaybackMode() {
        // Sent as the player type with each state broadcast.
        return 0;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * updateNotification builds its buttons from these getters, so a subclass that overrides them
     * routes the buttons to its own actions.
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionSkip() {
        return ACTION_SKIP;
    }

    public String getActionRewind() {
        return ACTION_REWIND;
    }

    AudioAttributes getAudioAttributes() {
        // The focus request and the controller both use these attributes, so a subclass's stream
        // type reaches both.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No request is made while focus is held, and the state becomes FOCUSED only when the
        // request is granted.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.requestFocus(getAudioFocusRequest())
                : focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        // If abandoning fails, the state stays FOCUSED.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.abandonFocus(getAudioFocusRequest())
                : focusManager.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : PlaylistOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playbackController != null && playbackController.isPrepared();
    }

    /** True while the current track plays from the network rather than from a file here. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getPosition() {
        return playbackController != null ? playbackController.getPosition() : -1;
    }

    public int getDuration() {
        return playbackController != null ? playbackController.getDuration() : -1;
    }

    public String getTitle() {
        return title;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // Seeking is skipped when the controller lacks the SEEK_TO capability, and the position is
        // broadcast only after a seek.
        if (playbackController != null && playbackController.supports(PlaybackController.Capability.SEEK_TO)) {
            playbackController.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes a paused track. A play for a playlist the
     * service doesn't hold (a finished download's autoplay) loads that playlist first.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A play for another playlist is only deferred. With a load intent, the id and index are
        // kept for onPlaylistLoaded; without one, the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                // The title is shown as the now-playing text while the playlist loads.
                setNotificationText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id, so no later load of that
                    // playlist starts playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // A paused track resumes when no index is given or the index is the current one. Example:
        // paused on track 2, a play for 2 resumes, while a play for 3 starts track 3 afresh.
        if (playbackState == PlaybackState.Paused && (index == -1 || (playlist != null && playlist.isCurrentIndex(index)))) {
            resume();
        } else if (playlist != null && playlist.size() > 0) {
            // Without an index the current track plays, or track 0 when the current index is
            // negative, since max(-1, 0) is 0.
            playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        } else if (soundUrl != null) {
            playSource(null, soundUrl);
        }
    }

    /** Plays the sound at the intent's data uri, outside any playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            soundUrl = uri.toString();
            title = intent.getStringExtra(EXTRA_TITLE);
            if (title == null) {
                // Without a title, the last path segment names the sound: .../sounds/bell.ogg
                // gives bell.ogg.
                title = uri.getLastPathSegment();
            }
            // A null item means no asset lookup, no live flag and no current item.
            playSource(null, soundUrl);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The item's title is what the now-playing text and error messages show.
        title = item.title;
        playSource(item, item.uri);
    }

    private void playSource(AudioItem item, String uri) {
        // The old controller is released before currentItem changes, so releasePlayer reports the
        // position against the track that was playing.
        releasePlayer();
        currentItem = item;
        // Only a LIVE_STREAM item is played as live, so single sounds are not.
        boolean live = item != null && item.type.isLiveStream();
        playbackController = new PlaybackController(this, getAudioAttributes(), live);
        // Preparing and the new title are broadcast before preparing starts.
        setPlaybackState(PlaybackState.Preparing);
        setNotificationText(title);
        try {
            if (item != null && item.isAsset()) {
                // An item here came from playTrack, which requires a playlist, so playlist is not
                // null. Example: folder tracks and uri a.mp3 open tracks/a.mp3, while a null or
                // empty folder opens the uri as is.
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                streaming = false;
                playbackController.prepare(descriptor);
            } else {
                // A remote track that the cache holds plays from its downloaded copy.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // The cached copy is used only when its record is marked saved and its file still
                // exists; otherwise the original uri plays.
                if (cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists()) {
                    uri = cache.getPath(uri);
                }
                // This is checked after the swap, so a cached copy counts as local, as does any
                // other uri that isn't http or https.
                streaming = uri.startsWith("http://") || uri.startsWith("https://");
                playbackController.prepare(uri);
            }
            // Receives the uri actually played, which may be the cached file's path.
            onTrackChanged(uri);
        } catch (IOException | RuntimeException e) {
            // A failure to open or prepare takes the same path as a player error; no MediaPlayer
            // exists yet, hence null.
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void onPrepared(MediaPlayer mp) {
        requestFocus();
        playbackController.start();
        // Playing resets errorCount through onPlaybackStarted, and updateNotification moves the
        // service into the foreground.
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    /**
     * Reached from play and from a focus gain, both only in the Paused state, which pause sets
     * while a controller exists.
     */
    private void resume() {
        pausedByFocusLoss = false;
        requestFocus();
        playbackController.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    void pause(boolean releaseFocus) {
        // Only a playing track is paused, but focus is released whenever asked. For example, a
        // pause command while Preparing releases focus and leaves preparation running.
        if (playbackState == PlaybackState.Playing) {
            playbackController.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
        }
        if (releaseFocus) {
            pausedByFocusLoss = false;
            releaseFocus();
        }
    }

    void stop() {
        releasePlayer();
        releaseFocus();
        // The Stopped state clears currentItem through onPlaybackStopped, after releasePlayer has
        // already reported its position.
        setPlaybackState(PlaybackState.Stopped);
        if (foreground) {
            // Passing true removes the notification along with the foreground state.
            stopForeground(true);
            foreground = false;
        }
    }

    /** Next track in play order; with no playlist the sound ends. */
    void skip() {
        // When moveNext returns false, the current track keeps playing; skip stops playback only
        // when there is no playlist.
        if (playlist != null && playlist.moveNext(AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        } else if (playlist == null) {
            stop();
        }
    }

    /** Back to the start of a track that has played a few seconds, else to the previous track. */
    void rewind() {
        // Example: at position 5000 a rewind seeks to 0, and at 2000 it moves to the previous
        // track. With no playlist it always seeks.
        if (playlist == null || getPosition() > 3000) {
            seekTo(0);
        } else if (playlist.movePrevious()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        if (playbackController != null) {
            if (currentItem != null) {
                // Subclasses receive each track's stopping point here, with a negative position
                // reported as 0.
                onTrackPosition(currentItem.uri, Math.max(getPosition(), 0));
            }
            playbackController.release();
            playbackController = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // onPlaybackCompleted may start the next track, which leaves Playing through playSource's
        // Preparing state. stop therefore runs only when nothing followed the finished track.
        onPlaybackCompleted();
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: with 4 tracks, errors 1 to 3 each move on and the fourth stops playback, unless
        // some track reaches Playing and resets the count in between.
        errorCount++;
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
        // Each track of the playlist gets one try before the service gives up.
        if (playlist != null && errorCount < playlist.size() && playlist.moveNext(AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so it doesn't also call
        // onCompletion.
        return true;
    }

    /**
     * Protected hooks for subclasses. This one broadcasts TRACK_CHANGED, so an override should
     * call super to keep that broadcast.
     */
    protected void onTrackChanged(String trackUri) {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    /**
     * Gets each track's stopping position from releasePlayer; it does nothing here.
     */
    protected void onTrackPosition(String trackUri, long position) {
    }

    protected void onPlaybackStarted() {
        // An override that skips super would stop errorCount from resetting, so errors would keep
        // counting across tracks that played.
        errorCount = 0;
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
        currentItem = null;
    }

    /** A finished track moves on in play order; at the end of the list playback stops. */
    protected void onPlaybackCompleted() {
        // When moveNext returns false nothing starts, and onCompletion then stops playback.
        if (playlist != null && playlist.moveNext(AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void setPlaybackState(PlaybackState state) {
        // This is the only assignment of playbackState, made before the hook runs, so hooks see
        // the new state.
        playbackState = state;
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Receivers get the state as its enum name, plus getPlaybackMode as the player type.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getPlaybackMode()));
    }

    void setNotificationText(String text) {
        // The text is only stored and broadcast; the notification shows it on the next
        // updateNotification.
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    /** Shows the now-playing notification with its controls, in the foreground while a track plays or pauses. */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this can run on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The notification opens the playlist's owner screen when the playlist names one, and
        // otherwise the app's launch intent; fromNotification marks the launch.
        if (playlist != null && playlist.ownerClass != null) {
            open = new Intent().setClassName(this, playlist.ownerClass);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open.putExtra("fromNotification", true), 0));
        }
        // The first button pauses while playing and plays otherwise.
        if (playbackState == PlaybackState.Playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), action(getActionPause()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), action(getActionPlay()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), action(getActionSkip()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), action(getActionStop()));
        // Each update enters the foreground again with the same id, replacing the notification
        // already shown.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    private PendingIntent action(String action) {
        // All buttons share request code 0, but PendingIntent tells intents apart by action, so
        // each button keeps its own intent. getClass sends them to the running subclass.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so receivers' filters must include
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
