/*
 * An Android activity that lists a playlist of audio tracks and drives a separately running
 * AudioService with play, pause, stop, previous, next, seek, shuffle and repeat controls. At
 * creation the playlist is either built right away from resource arrays or requested from the
 * Audio244585_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new list. onStart binds AudioService and registers the
 * receivers, and onStop undoes both. State broadcasts from the service update the seek bar, title
 * and buttons, and only while the service holds the same playlist this screen shows. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local and the service
 * playlist. A per-row context menu covers sharing, track info dialogs, cache actions and setting a
 * track as a system sound through permission prompts.
 */
package com.mivorio.dev693396.app725108;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener for PlaylistAdapter, so every user action on this screen passes through the methods
 * below.
 */
public class Audio244585 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the playback broadcasts from AudioService that onStart registers through
     * LocalBroadcastManager and onStop unregisters, and mirrors them into the seek bar, time
     * texts, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This guard covers every action, so while the service plays a different playlist,
            // none of its state, position, title or error broadcasts reaches this screen's
            // controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.STATE");
                intent.getIntExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                case Stopped:
                    // onStop sets seekBar to null, so the view is looked up again before it is
                    // reset to zero.
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Only a real track title is blanked; when the title already shows the
                    // no_track placeholder it is kept, so a stopped player does not end up with an
                    // empty title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;
                // While the service is preparing, its title is shown at once and
                // updatePlayPauseButtons(true) already swaps to the pause button, with the
                // position reset to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingTitle());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // updatePlayerUi reads duration and position from the service again and,
                    // because the service is now playing, schedules progressUpdater to tick once
                    // per second.
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // A paused track makes the current-time text blink through blinkTimer; every
                    // other state calls stopBlinking so the text is left visible.
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after each state change so the per-row indicators follow the
                // service; recyclerView is assigned in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are milliseconds: the same value feeds the seek bar, whose maximum is
                // the track duration, and getTimeText.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev693396.app725108.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getTimeText(seekPosition));
                }
            }
            else if ("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.NOW_PLAYING_TEXT");
                String newText;
                // A missing or empty now-playing text shows the no_track placeholder instead of a
                // blank title.
                if (text == null || text.length() == 0)
                    newText = getString(R.string.no_track);
                else {
                    // A stopped player keeps showing an empty title instead of the new text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    newText = text;
                }
                setTitleText(newText);
            }
            else if ("com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev693396.app725108.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; an ERROR broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev693396.app725108.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the answers to loadPlaylist, expandPlaylist and savePlaylist; the resulting playlist
     * is not in the intent but is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist before it is replaced: the service is
                // handed the new list only when it has none or holds the one this screen was
                // showing, so a service playing some other list is left alone.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        updateService = true;
                }
                // Make sure we preserve the shuffle and repeat modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // getShuffleMode and getRepeatMode read the stored preferences, so the loaded
                // playlist gets the user's modes and not whatever modes were saved inside the
                // playlist file.
                Playlist.PlaylistOrder savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio244585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedShuffleMode;
                    // mergeWithServicePlaylist carries the service's current track and playback
                    // state over to the new list before the views are rebuilt from it.
                    mergeWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once so the restored shuffle and repeat
                    // modes are persisted with it.
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true when audioService was non-null above, so
                        // this call cannot hit a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // After the list is swapped, a paused track of this playlist starts blinking
                    // again, as it does after a fresh bind.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no loaded playlist to give, the list is rebuilt from the
                // resource arrays through an EXPAND request, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for PLAYLIST_LOADED, except that no save is issued here, since
                // expandPlaylist already asks the manager to save after expanding, and the player
                // UI is not refreshed.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        updateService = true;
                }
                // Make sure we preserve the shuffle and repeat modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio244585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedShuffleMode;
                    mergeWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress is collapsed even when the manager returned no playlist, so
                // a failed expansion does not leave the spinner running.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by ending the refresh progress that expandPlaylist
                    // started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		// Installs the audio_main layout, which holds the music_controls stub, the recycler, the
		// ad container and the time and title views looked up later.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio244585_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the static themeChecker with
		// the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	static private boolean enabled = true;

	/**
	 * Builds "audio_event": "Audio" lower-cased to "audio" plus "_event".
	 */
	static private String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * The visibility the blink runnable applies on its next tick; it flips on every tick, so the
	 * current-time text alternates between shown and hidden.
	 */
	private boolean textVisible = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because it is also null before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio244585.CacheSyncTask cacheSyncTask;

    /**
     * The list shown in the recycler; it can be replaced by the playlist manager's broadcasts or
     * by the service's own instance in onServiceConnected, and the adapter is given each new one.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text passed to setTitleText; it is saved across recreation and compared with the
     * no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;

    /**
     * -1 until onCreate resolves the default name resource; the share actions use it for their
     * fallback text.
     */
    int appNameId = -1;

    /**
     * serviceBound becomes true once the connection arrives, while serviceBindRequested becomes
     * true as soon as bindService is called; onStart binds only when both are false and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the playlist comes through the playlist manager service rather than being built on
     * the spot; it is restored from the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingConfig;

    private Toast toast = null;

    private boolean ringtoneMenuEnabled = true;

    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the track index kept across
     * permission dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value marks a fetch in progress and is
     * saved under the GettingTrackInfo key.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last track whose info dialog was shown; a live stream with the same uri
     * is not fetched again.
     */
    volatile String lastHtml;

    /**
     * True while dialog 2 is meant to be open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * The refresh menu item, or null when the menu has not been created yet or the refresh item
     * was removed.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;

	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController metadataLoader;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Placeholder tints that applyThemeColors replaces with the theme's active and inactive
     * colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * onServiceConnected or updatePlaylistView.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Each tick of the timer flips the current-time text between visible and invisible; it is only
     * active while the current track is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service position, then posts itself again on the seek bar after 1000 ms for as
     * long as the service is playing; once playback stops the chain ends and updatePlayerUi starts
     * a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text is then reset to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(getTimeText(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Connects the bound service to this screen's playlist, then runs any pending auto-play
	 * request and refreshes the shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder; the referenced service may already be
			// gone, which is why audioService is null-checked below.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this screen's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setSticky(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same playlist, the service's instance is adopted here
                    // and in the adapter, so the current index and state shown are the service's
                    // own.
                    playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setSticky(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
				}
				// An explicit autoPlayTrack wins over autoPlayPending and both are cleared; for
				// example an intent with AutoPlayTrack 3 plays row 3, while a pending flag alone
				// plays row 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
					if (autoPlayPending) {
						playTrack(0);
                        autoPlayPending = false;
                    }
                }
			}
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays true, so onStart does not bind a second time; onStop
			// still unbinds and resets both flags.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the service is switched to audio_cache.dat and asked to load
            // Audio244585_cache.dat.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio244585_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row position, which onContextItemSelected reads back; an invalid
     * position gets no items at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, as reported by hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
        case R.id.play:
            // Play hands this screen's playlist to the service first, then sends the service's own
            // play action to its class with the playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playIndex;
                if (playlist != null)
                    playIndex = playlist.getCurrentIndex();
                else
                    playIndex = 0;
                intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // When the service holds this playlist it moves the track; otherwise only the local
            // current index changes and the rows are redrawn, and with no playlist at all a toast
            // is shown.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.indicator_shuffle: {
            // Any order other than SEQUENTIAL counts as shuffle on, so a tap from such a mode
            // switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
        case R.id.indicator_repeat: {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index put there by onCreateItemContextMenu; -1 marks an item
        // without one, which the base class handles.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
			return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (!ringtoneMenuEnabled)
					break;
                // On Android 6 and later the app must be allowed to write system settings first;
                // without that right the request goes through the settings-permission dialog.
                if (canWriteSettings())
                    setSoundWithPermission(1, trackIndex);
                else
                    setSoundWithSettingsPermission(1, trackIndex);
                break;
            case 2: // notification sound
                if (!notificationMenuEnabled)
					break;
				if (canWriteSettings())
                    setSoundWithPermission(2, trackIndex);
                else
                    setSoundWithSettingsPermission(2, trackIndex);
                break;
            case 3: // alarm sound
                if (!alarmMenuEnabled)
					break;
				if (canWriteSettings())
                    setSoundWithPermission(3, trackIndex);
                else
                    setSoundWithSettingsPermission(3, trackIndex);
                break;
            case 4: { // share
                if (!shareMenuEnabled)
					break;
                // The share text comes from buildNowPlayingText, falling back to listening_to with
                // the app name; the chooser is only started when an item was found.
                String shareText = "";
				Intent sendIntent = null;
				if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        shareText = buildNowPlayingText(trackItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, ResourceHelper.getName(this, appNameId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent == null)
					break;
				startActivity(sendIntent);
                break;
            }
			// Only the item is stored and progress dialog 3 is shown; onPrepareDialog for dialog 3
			// starts the fetch for trackInfoItem.
			case 6: { // show track info
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
            // Downloads a cacheable, non-live track and plays it afterwards: the play request is
            // wrapped in a PendingIntent that the cache service receives as its auto-play intent.
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent.getService returns one shared PendingIntent for equal
                        // intents and request codes, so each request takes a fresh code from
                        // UniqueIdGenerator to keep separate downloads apart.
                        int requestCode = UniqueIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev693396.app725108.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_ID", currentPlaylist.id);
                        // Besides the track index, the play intent carries the playlist id, the
                        // manager prefix, the title when present and a PendingIntent for a
                        // playlist LOAD request.
                        playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_MANAGER_PREFIX", Audio244585_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TITLE", title);
                        Intent loadIntent = Audio244585_PlaylistManager.createLoadIntent(this, "Audio244585_playlist.json");
                        playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: { // queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that are not cacheable are never queued.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queue(audioItem.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            case 13: { // remove from cache
                // Removal happens only while the cache service is bound; there is no intent
                // fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.removeFromCache(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both just play the row.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; otherwise the item does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setSticky(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setSticky(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track, playback seeks to 0 and the cached position
                    // is reset too; for any other row only the cached position is reset, which
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setSticky(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getEntry(trackIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getEntry(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: { // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            default:
                // Group ids not listed here belong to the base class; every listed group returns
                // true even when its checks skipped the action.
                return super.onContextItemSelected(item);
		}
        return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and title state, reads the
        // auto-play extra, then either builds the playlist or requests it from the playlist
        // manager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio244585_activity_title);

        // The music_controls stub is inflated in place; with an inflated id of View.NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler, since it is used without a null check here and in
        // the receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = ResourceHelper.getDefaultId(this);

        boolean gettingTrackInfo = false;

        // Restoring trackInfoItem marks a fetch that was running when the activity was destroyed;
        // that keeps the load delay at 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and the playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio244585_PlaylistManager.isLoading(this)) {
            // Only when the manager is not already loading: an expandable playlist is requested
            // from the manager, otherwise it is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio244585_track_types, R.array.Audio244585_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean loadDelay = !showingTrackInfo && !gettingTrackInfo;
                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, unless a track
                // info dialog was shown or being fetched, in which case 0 is passed.
                loadPlaylist(loadDelay ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                // The non-expandable list is built synchronously with the stored shuffle and
                // repeat modes and the class name as its id, and is shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistName = "Audio244585/playlist_725108_693396_244585";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio244585_track_files, R.array.Audio244585_track_titles, R.array.Audio244585_track_descriptions, R.array.Audio244585_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        }
        else {
			// A load is already running: on a fresh start the flags are recomputed, while a
			// recreated activity keeps the restored ones, and the refresh progress is shown if the
			// manager is expanding.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio244585_track_types, R.array.Audio244585_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio244585_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info and dialog 3 is the progress dialog during the
        // fetch; onPrepareDialog fills or starts them on every show.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, forgets the item and
                        // removes the dialog, so the next track-info request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon when sharing is enabled, and
        // removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for playlists that need refreshing; progress requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping the service reference keeps later callbacks from
        // touching this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Stays false for the shuffle choices and unknown ids, so the base class also handles
        // those items.
        boolean menuItemClicked = false;
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices take effect only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemClicked = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemClicked = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemClicked = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is expanded again from the
                // resource arrays.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                menuItemClicked = true;
                break;
            }
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemClicked = true;
                break;
            case R.id.share: {
                String shareText = "";
                // The service's now-playing title is used when it has a current track: with title
                // T and a shareable uri U the text becomes listening_to(T) followed by a space and
                // U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentTitle);
                    AudioItem currentMetadataItem = audioService.getCurrentItem();
                    if (currentMetadataItem != null && currentMetadataItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentMetadataItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceHelper.getName(this, appNameId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                menuItemClicked = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuItemClicked = true;
                break;
            }
            default:
                break;
        }
        if (!menuItemClicked) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        else
            return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
        // The list scroll position, playback state and current index are written to preferences
        // each time the activity pauses.
        savePosition();
        retainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each section (artist, album, year, the stream status block, description)
        // only when its text is non-empty; otherwise its heading, divider line and text are all
        // hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the restore until after layout, when the scroll view
                            // knows how tall its content is.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
                }
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
        else if (id == 3) {
            // Dialog 3 starts the fetch: live streams use LiveStreamInfoTask, assets AssetInfoTask
            // and any other track StreamInfoTask, and each callback hands the result to
            // showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean live = item.type.isLiveStream();
                if (live) {
                    // A live stream whose uri equals lastHtml is not fetched again; the info
                    // dialog is shown with empty metadata, so only the title and description
                    // appear.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new TrackInfoCallback() {
                            @Override
                            public void callback( TrackMetadata metadata ) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void callback( TrackMetadata metadata ) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String playerUri = item.uri;
                            String trackPath = playlist.folder;
                            // The asset path joins the playlist folder and the item uri, so folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String assetPath = trackPath != null && !"".equals(trackPath) ? trackPath + "/" + playerUri : playerUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without an item to fetch, the progress dialog is removed in a posted runnable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS ticks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int currentItemId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(currentItemId);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int currentItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    currentItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    currentItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatMenuItem = repeatSubmenu.findItem(currentItemId);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // For expandable playlists a restart follows the manager's status: EXPANDED re-runs the
        // expansion, SAVED loads the file with a one-day maximum age (86,400,000 ms), and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio244585_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to RingtoneManager types TYPE_RINGTONE (1),
        // TYPE_NOTIFICATION (2) and TYPE_ALARM (4); the pending request is cleared afterwards,
        // granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen opened by
        // setSoundWithSettingsPermission; once that right is granted the storage-permission step
        // follows, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is omitted and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
	protected void onStart() {
		super.onStart();
        // Binds only once per start: serviceBindRequested blocks a second bind while the first
        // connection is still pending.
        streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running yet; the START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev693396.app725108.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev693396.app725108.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

		updatePlayerUi();
    }

	@Override
	protected void onStop() {
		super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving it.
        if (playlistExpandable && !Audio244585_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			// A pending bind is undone too. Both flags are reset so the next onStart binds again.
			serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so later updates look the views up again.
        titleView = null;
        seekBar = null;
		hideRefreshProgress();
	}

    /**
     * With -1 the active color comes from the toolbar_theme attribute, and activeColor keeps its
     * old value if the attribute does not resolve; the inactive color is then derived from the
     * active one.
     */
    private void applyThemeColors(int selectedColor) {
        if (selectedColor == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                selectedColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColors(this, resourceId));
                activeColor = selectedColor;
            }
        }
        else
            activeColor = selectedColor;
        inactiveColor = activeColor;
        int musicControlsThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (musicControlsThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, musicControlsThemeRes), activeColor);
        }

        // Play, pause, previous, next, title and time texts take the active color; the shuffle and
        // repeat icons start with the inactive one until their indicators are updated.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int selectedColor) {
        // A background color of -1 leaves the controls background unchanged; the selected color is
        // handed on, where -1 again means resolving it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(selectedColor);
    }

	@Override
	protected void onUserLeaveHint() {
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1 (no fully visible row, for example an empty
            // list) is stored as 0. commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = Audio244585.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * ringtoneType is a RingtoneManager type (1, 2 or 4). The request needs mounted external
     * storage, a playlist, a valid index, a non-live track and, for ringtones, a phone radio; each
     * failure shows its own toast before SetRingtoneService is started.
     */
    private void setTrackSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                        boolean isLiveStream = item.type.isLiveStream();
                        if (isLiveStream) {
                            Toast.makeText(Audio244585.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                            return;
                        }
                        else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio244585.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Audio244585.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                } else
                    Toast.makeText(Audio244585.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio244585.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio244585.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a LOAD request for Audio244585_playlist.json with the given maximum age; the answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.action.LOAD", null, Audio244585.this, Audio244585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244585_playlist.json");
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio244585_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistName = "Audio244585/playlist_725108_693396_244585";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.order = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        // The manager is given a playlist built with this screen's name, modes and id before the
        // EXPAND request, which carries the four resource array ids and asks for a save
        // afterwards.
        Audio244585_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID", R.array.Audio244585_track_files);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio244585_track_titles);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio244585_track_descriptions);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio244585_track_types);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244585_playlist.json");
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress is shown right away, or deferred until the menu exists when the refresh
        // item is not there yet.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244585.PlaylistManager.action.SAVE", null, Audio244585.this, Audio244585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244585_playlist.json");
        // The playlist reaches the manager through its static setter, not inside the intent.
        Audio244585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service's list is neither equal to this screen's playlist nor the same as
     * newPlaylist, the method returns before touching the service; otherwise it syncs the current
     * track and playback state and hands newPlaylist to the service.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri. For example, index 4 with a matching item stays
                    // 4, and an out-of-range result is not applied.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and later only given the new playlist, so row views
            // survive a playlist swap.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio244585);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = Audio244585.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position saved by savePosition is restored, starting at row 0 when
            // nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// a track playing or paused in this list is not interrupted; autoPlayTrack is consumed
			// even when it was not played.
			if (autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
			else if (!autoPlayPending)
				return;
            else {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index moves even when the service is not bound yet; the track
            // itself is read from the adapter at the same position.
            playlist.setCurrentIndex(position);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setSticky(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView makes the next setTitleText look the view up again.
				titleView = null;
				// When not yet bound, the play intent itself is used to bind, and
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
    }

    private String getTimeText(int milliseconds)
    {
        // Positions and durations are milliseconds and are formatted by TimeFormat.
        return TimeFormat.format(milliseconds);
    }

    private String getSoundTypeName(int ringtoneType) {
        int resourceId = 0;
        // Matches RingtoneManager type constants; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private String buildNowPlayingText(AudioItem currentItem) {
        // Title T with artist A and year Y gives "T (A, Y)"; without artist, album B gives "T
        // (B)"; a shareable uri is appended after a space. Without a title only the uri is used,
        // and a non-empty result is wrapped in listening_to, while an empty one stays "".
        String shareText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = currentItem.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = currentItem.year;
                boolean haveYear = year != null && year.length() > 0;
                shareText = title;
				if (haveArtist || haveAlbum || haveYear) {
					shareText = shareText + " (";
					if (!haveArtist) {
						if (haveAlbum) {
							shareText = shareText + album;
							if (haveYear)
								shareText += ", " + year;
						} else if (haveYear)
							shareText = shareText + year;
					} else {
						shareText = shareText + artist;
						if (haveAlbum) {
							shareText = shareText + ", " + album;
							if (haveYear)
								shareText += ", " + year;
						} else if (haveYear)
							shareText = shareText + ", " + year;
					}
					shareText = shareText + ")";
				}
                if (currentItem.hasShareableUri())
                    shareText = (shareText.length() > 0 ? shareText + " " : shareText) + currentItem.uri;
            }
            else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0)
                    shareText = currentItem.uri;
            }
        }
        if (shareText.length() > 0)
            shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service holds this playlist are the controls filled from it; otherwise
            // everything is reset to zero and the no_track placeholder.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A title set by a broadcast, such as an error message or stream text, is kept
                    // unless no title view is cached yet, no text was set or it shows the
                    // placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingTitle());
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = getTimeText(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    // A duration of -1, meaning none yet, is shown as 0:00.
                    setTotalTimeText(duration != -1 ? getTimeText(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on each call; only user drags seek, and the service is
                // only told to seek while it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(getTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause pair follows whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist as this screen, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String uri) {
        // The cache service maps the uri to a cache file path, and the result is true only if that
        // file exists.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCacheFilePath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean direction) {
        boolean playing = false;
        // Exactly one of play and pause is visible: pause only when asked for and the service
        // holds this playlist, play in every other case.
        if (direction && isPlayingCurrentPlaylist())
            playing = true;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        // The stored mode name must match a RepeatMode constant, because valueOf throws otherwise;
        // OFF is the default when nothing is stored. The playlist and service fallbacks below are
        // only reached without preferences.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
                return repeatMode;
            }
			if (audioService != null)
				return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        // Same rule as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
        Playlist.PlaylistOrder playlistMode = prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
        if (playlistMode == null) {
			if (playlist != null)
				return playlist.order;
			if (audioService != null)
				return audioService.getPlaylistOrder();
            playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistMode;
    }

    private SharedPreferences getPlaybackPrefs() {
        // One preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev693396.app725108.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, the local playlist, the indicator and preferences in turn;
        // the menu passes a null toast text, so it shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            // Choosing SHUFFLE reshuffles the local list every time, even when it was already
            // shuffled.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            Playlist playlist = this.playlist;
            // The service list is reshuffled only if its order now differs from the local one;
            // when both are the same instance, as after adoption in onServiceConnected, it is not
            // shuffled twice.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace the text instead of
            // queueing messages.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorId;
			Drawable iconDrawable;
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon in the active tint; an unexpected mode gets the
            // inactive look and returns early.
            switch (repeatMode) {
            case OFF:
                iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatView.setImageDrawable(iconDrawable);
                colorId = inactiveColor;
                break;
            case ONE_TRACK:
                iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatView.setImageDrawable(iconDrawable);
                colorId = activeColor;
                break;
            case ALL_TRACKS:
                iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatView.setImageDrawable(iconDrawable);
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorId = activeColor;
                break;
            default:
                iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatView.setImageDrawable(iconDrawable);
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorId;
			Drawable iconDrawable;
            // SHUFFLE keeps the current icon and only switches to the active tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                iconDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(iconDrawable);
                colorId = inactiveColor;
                break;
            case SHUFFLE:
                colorId = activeColor;
                break;
            default:
                iconDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(iconDrawable);
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view cannot be found, so saved state and later
        // comparisons stay current.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // The text is forced visible so blinking cannot stop while it is hidden; nothing happens
        // while the view has not been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        // Without the menu item yet, the progress is shown once the menu is created.
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Also cancels any deferred start, so onCreateOptionsMenu will not show the progress
        // again.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant only from Android 6 on; older versions
        // always count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The pending values survive the permission round trip and are read back in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial an explanation dialog is shown first; its OK button requests
            // the permission with the pending code, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio244585.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With the permission already granted, codes 1, 2 and 3 become RingtoneManager types 1, 2
        // and 4 directly, and the pending request is cleared.
        switch (requestCode) {
            case 1:
                setTrackSound(trackIndex, 1);
                break;
            case 2:
                setTrackSound(trackIndex, 2);
                break;
            case 3:
                setTrackSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setSoundWithSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult continues from there; cancel or back clears the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev693396.app725108"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean hasPhoneService() {
        TelephonyManager telPhoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a
        // device without a phone radio, returns false.
        boolean hasPhoneService = telPhoneManager == null || telPhoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private boolean isNewHtml(String html) {
        // Compares a uri with the one stored in lastHtml; null never counts as new.
        return html != null && !html.equals(lastHtml);
    }

    private void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
        // Called from task callbacks; the dialog work is posted to the main-thread handler, which
        // removes progress dialog 3 before building the texts.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
					removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						// Metadata other than TrackMetadata.empty() adds the stream title under
						// the item title, separated by two line separators, and fills the status
						// block with online state, listeners, peak, maximum and bitrate.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + crlf + crlf + metadata.getStreamTitle() : item.title;
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so dialog 2 hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembering the uri makes a later request for the same live stream skip the
					// fetch.
					lastHtml = item.uri;
				}
            });
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the service's playback state in
     * the background; activity must be set before execute, since it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio244585 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The network policy flags are read once per run and used for every row.
                boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
                boolean queueEnabled = NetworkPolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and playlistInService is false, so no row is treated as the current track.
                    AudioItem currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked cached loses the flag when caching is not allowed
                                // or its file is missing; a DOWNLOADED row gets the flag if its
                                // file is present, otherwise its state falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows are queued again only when queueing is enabled and
                                // the track is cacheable and not live; PLAYING or STREAMING rows
                                // that are not the current track are set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.queue(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistInService || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when it is
                            // neither.
                            if (playlistInService && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled, against the file and the policy.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath))
                                        continue;
                                    activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result reports whether any record changed, which onPostExecute uses to decide on
            // a redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
