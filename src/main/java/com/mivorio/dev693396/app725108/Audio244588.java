/*
 * Runs an Android screen that lists one fixed set of audio tracks, plays them through a bound
 * AudioService, and shows a control bar with a seek bar, play/pause, previous/next, shuffle and
 * repeat. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by the Audio244588_PlaylistManager service. That service's results arrive as local
 * broadcasts and replace the shared playlist field before it goes to the adapter and the player.
 * onStart binds the player and registers the receivers, and onStop undoes both. A long press on a
 * track offers track info, sharing, or setting it as a ringtone, notification or alarm sound after
 * permission checks.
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
import android.media.AudioManager;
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
 * Acts as the click listener for every control-bar button and as both the item-click and
 * context-menu listener of the PlaylistAdapter. A tap on a row therefore goes to onItemClick, and
 * a long press builds its menu in onCreateItemContextMenu and is handled in onContextItemSelected.
 */
public class Audio244588 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Swatch colour passed to onToolbarSwatchReady; it becomes the background of the
     * music_controls bar.
     */
    private int              toolbarColor;
    /**
     * -1 means the application name id has not been resolved yet; onCreate fills it once through
     * AppInfo. The share actions use it to build a fallback text when a track yields no
     * description.
     */
    int                      appNameId = -1;
    /**
     * Mirrors whatever setStatusText last put into the title view. Several places compare it with
     * the no_track string to decide whether service text may overwrite it. It is also saved and
     * restored with the instance state.
     */
    private String           statusText;
    /**
     * Together with pendingTrackIndex, this carries a "set as sound" request across the
     * write-settings screen and the storage permission dialog, which both return asynchronously.
     * -1 means nothing is pending. The codes 1, 2 and 3 are the menu groups for ringtone,
     * notification and alarm; setAsSound later receives them as sound types 1, 2 and 4.
     */
    private int              pendingPermissionCode = -1;
    private int              pendingTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays null until the first
     * connection and is cleared again in onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Both tints start as a translucent white and are recomputed by applyToolbarColors.
     * activeColor tints controls that are on or always enabled; inactiveColor tints shuffle and
     * repeat while those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * playerBinding is set as soon as bindService is issued, so onStart and playTrack do not bind
     * a second time while a connection is still pending. playerBound is set once the connection
     * arrives. onStop unbinds when either flag is set and clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    private boolean cacheBound;

    // Settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist this screen shows. The load and expand broadcasts replace it, and
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * list. The adapter, the player and CacheSyncTask all read this one field.
     */
    private Playlist playlist;
    private CacheController pendingLoader;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when the track resources need expanding by the playlist manager instead of being read
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance, i.e. during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action from the options menu; it is null until onCreateOptionsMenu runs or when the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run even though the menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner when this is set, and the flag is saved in the
     * instance state under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is only set for expandable playlists.
     */
    private boolean refreshAvailable;

    /**
     * The fields from here to trackInfoDescription hold the contents of the track-info dialog (id
     * 2). They are filled before showDialog(2), read in onPrepareDialog, and written to and
     * restored from the instance state, so a rotated screen can redraw the same dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). Non-null means a fetch
     * is in progress; it is saved as GettingTrackInfo so the fetch restarts after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose metadata was shown. isNewHtml compares against it, so a
     * second info request for the same stream skips the network fetch and shows empty metadata
     * instead.
     */
    volatile String lastHtml;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread even when the poster runs elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once, either in bindPlaylist or in onServiceConnected, and then reset so later reconnects do
     * not restart playback.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to the player. On connect it first refreshes the controls and starts the blinking
     * time if this playlist is paused. It then reconciles playlists: when the service holds a
     * non-empty list matching this screen's list, the activity adopts the service's instance;
     * otherwise it hands its own list over. Any pending auto-play runs last, after the service has
     * the right list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; get() can return null, which is
            // why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getCurrentPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    // Adopting the service's object means index and player-state changes made by
                    // the service appear in the adapter without copying.
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        // The service is told to start from index 0 and not to play on start, so
                        // attaching a playlist does not begin playback by itself; playback only
                        // starts through playTrack below.
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // A track index from the launching intent wins over the generic auto-play flag;
                // both are cleared once a track has been started.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Run last because getShuffleMode and getRepeatMode may fall back to the service's
            // values, which are only reachable now.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the stale audioService reference stays until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it selects the cache data file and asks the
     * service to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio244588_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping pendingLoader on disconnect keeps no loader tied to a service that has gone
            // away.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    /**
     * Blink tick used while playback is paused: each run flips the elapsed-time label's
     * visibility. blinkVisible starts false, so the first tick hides the label and the second
     * shows it again. stopBlinking forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and copies its position into the seek bar and the
     * elapsed-time label. It reposts itself only while the service reports playing, so the loop
     * ends on pause or stop, and refreshPlayerControls restarts it. A position of -1 means the
     * service has none, and the label then shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. The title gets a parenthesised list of whichever of
     * artist, album and year are non-empty, in that order and comma-separated; link items append
     * their URL after a space. With no title, the URL alone is used. For example, title T with
     * artist A and album B gives "T (A, B)", and with only a year Y gives "T (Y)". A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as is, so callers can
     * substitute a fallback.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean doneArtist = false;
                boolean doneAlbum = false;
                boolean doneYear = false;

                if (artist != null && artist.length() > 0)
                {
                    doneArtist = true;
                }
                if (album != null && album.length() > 0)
                {
                    doneAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    doneYear = true;
                }

                // The parentheses are added only when at least one of the three fields is present;
                // otherwise the title stands alone.
                if (doneArtist || doneAlbum || doneYear)
                {
                    title += " (";
                    if (doneArtist)
                    {
                        title += artist;

                        if (doneAlbum)
                        {
                            title += ", " + album;
                        }

                        if (doneYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (doneAlbum)
                    {
                        title += album;

                        if (doneYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (doneYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }

                desc = title;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                desc = item.url;
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Second permission step for setting a sound; write-settings access has already been checked.
     * Without the external-storage permission it either shows a rationale dialog first or asks
     * directly. The permission request code is the menu code, so onRequestPermissionsResult can
     * map the answer back to a sound type. When the permission is already granted it applies the
     * sound at once and clears the pending fields.
     */
    private void applySoundWithPermission(int code, int trackIndex)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the system says the user denied the permission
            // before; declining it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Uses the stored code because the dialog answer arrives later; the
                            // field still holds the value set when this method started.
                            ActivityCompat.requestPermissions(Audio244588.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else
        {
            // Menu code 3 (alarm) becomes sound type 4 because getSoundTypeName and
            // SetRingtoneService use 1, 2 and 4.
            switch (code)
            {
            case 1:
            {
                setAsSound(trackIndex, 1);
                break;
            }
            case 2:
            {
                setAsSound(trackIndex, 2);
                break;
            }
            case 3:
            {
                setAsSound(trackIndex, 4);
                break;
            }
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers a fresh expansion. Callers pass 86400000,
     * which is 24 hours.
     */
    private void loadPlaylistCached(final long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.action.LOAD", null, this, Audio244588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244588_playlist.json");
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With real metadata, the title is followed by
     * two line separators and the genre when there is one, and the shoutcast section lists online
     * state, current and unique listeners, peak, maximum and bitrate on separate lines. Without
     * metadata, only the title is kept. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections for streams.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata info)
    {
        // The comparison is by reference against the shared empty instance, so only that exact
        // object counts as no metadata.
        if (info != null && info != TrackMetadata.empty())
        {
            final String newLine = System.getProperty("line.separator");

            String title = item.title;
            if (info.getGenre().length() > 0)
            {
                title += newLine + newLine + info.getGenre();
            }

            trackInfoTitle = title;
            trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                 + newLine
                                 + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                 + newLine
                                 + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                 + newLine
                                 + getString(R.string.metadata_max_listeners, info.maxListeners)
                                 + newLine
                                 + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the stream info once the metadata lookup finishes. The task and pending item are
     * cleared immediately, so a later cancel or save no longer refers to them. The dialog work is
     * posted to the main-thread handler, which closes the progress dialog, fills the fields,
     * resets the scroll and opens dialog 2. It also records the stream URL in lastHtml, so the
     * next request for the same URL goes straight to empty metadata.
     */
    private void postTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    lastHtml = item.url;
                }
            });
        }
    }

    /**
     * Only the SHUFFLE case keeps the current drawable and just tints it; every other mode also
     * resets the drawable to the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
            {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's current playlist,
     * redraws the icon, persists the mode and optionally toasts. Turning shuffle on reorders the
     * screen's list. The service's list is reordered separately only when it is absent from or
     * differs in content from the screen's list, which keeps two lists with the same content from
     * being shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getCurrentPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                if (playlist == null || !serviceList.isSameContent(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf. commit writes synchronously, so the value is on disk before the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable with the active and inactive tint respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
            case OFF:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the screen's playlist, so both agree
     * even when they are different objects. The mode is then persisted under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this screen's
     * playlist; in every other case the play button shows. Buttons are looked up lazily because
     * onStop does not keep them fresh.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean pauseVisible = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (pauseVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (pauseVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps the path to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null never counts as new; any other value differing from the last shown stream URL does.
     */
    private boolean isNewHtml(String html)
    {
        if (html != null && !html.equals(lastHtml))
        {
            return true;
        }

        return false;
    }

    /**
     * First permission step when the app may not change system settings. It stores the request,
     * and on confirmation opens the system screen for this package's WRITE_SETTINGS access with
     * request code 50. onActivityResult picks the request up from the pending fields when the user
     * returns.
     */
    private void requestWriteSettingsAndApply(int code, int trackIndex)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                        //This is the intent to request the WRITE_SETTINGS permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev693396.app725108"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing until both the service and a new list exist, so an early load only updates
        // the screen.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();
                // Index matching only runs when refersTo(playlist) is false for the service's
                // list. If the service's list then describes a different playlist altogether, the
                // method returns without handing the new list over, leaving the service's playback
                // alone.
                if (!serviceList.refersTo((Object) playlist))
                {
                    if (!serviceList.isSameAs(newList))
                    {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // item the service reports as current. Otherwise the current item is looked up
                    // in the new list, first as an item and then by URL. For example, if one track
                    // was inserted at the top of the new list, the current track is found one
                    // position further down.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOf(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the adapter draws the
                // playing row correctly.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a quick series of messages replaces the text instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * 0xFFFFFFFF is the same int as -1, which onCreate passes. It means no explicit colour, so the
     * active tint comes from the contrast colour of the toolbar theme, if the theme attribute
     * resolves. Any other value is used as the active tint directly. The inactive tint is a blend
     * of the toolbar theme style and the active colour. Shuffle and repeat start inactive, and
     * updateModeIcons recolours them from the saved modes.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        if (toolbarColor == 0xFFFFFFFF)
        {
            int toolbarThemeID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0)
            {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarThemeID));
            }
        }
        else
        {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0)
        {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, toolbarThemeID), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title_text = findViewById(R.id.track_title);
        if (title_text != null)
        {
            title_text.setTextColor(activeColor);
        }
        TextView time_text = findViewById(R.id.time_current);
        if (time_text != null)
        {
            time_text.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Last step of setting a ringtone, notification or alarm sound. It needs mounted external
     * storage, a playlist and a valid index. It rejects live streams, and rejects ringtones on
     * devices without telephony. It then starts SetRingtoneService with the item, the playlist's
     * asset folder and the sound type. Each failure shows a long toast and stops.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track from this screen's list. It always moves the playlist cursor to the index. If
     * the adapter has an item there and the player is connected, it hands the list to the service
     * and sends the play action with the index. Without a binding, it binds with the same intent
     * and returns, and onServiceConnected refreshes the controls later.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setStatusText look the view up again.
            titleView = null;
            if (!playerBound)
            {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the service's sound types 1, 2 and 4 and throws IllegalArgumentException for
     * anything else, so callers must map menu code 3 to 4 first.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Updates both the remembered text and the visible title label; the label is looked up lazily.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. The manager receives a playlist skeleton
     * carrying this screen's name, id and saved shuffle and repeat modes, and the intent names the
     * resource arrays for files, titles, descriptions and types. The skeleton is stored before the
     * service starts, so the service finds it. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio244588_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio244588/playlist_725108_693396_244588";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio244588_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID", R.array.Audio244588_track_files);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio244588_track_titles);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio244588_track_descriptions);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio244588_track_types);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244588_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistCached reads.
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Pushes the current playlist into the list view. The first call creates the adapter and later
     * calls swap its playlist. It then scrolls back to the position that saveListState stored.
     * With a connected player, it finally handles pending auto-play.
     */
    private void bindPlaylist()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio244588));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
                // Parsed as isStopped() || (isPaused() && !sameList): auto-play starts when
                // nothing plays, or when another list is paused, but never interrupts a pause of
                // this same list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                // Without a pending track or auto-play request, the method returns here and the
                // flag below stays untouched.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat live in this named preference file, while list scroll state goes to the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev693396.app725108.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none was stored. Enum.valueOf throws on
     * an unknown name instead of returning null, so the fallback to the playlist, then the
     * service, then OFF is only reached when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.PlaylistOrder mode;
        if (prefs != null)
        {
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.order;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first completely visible row (0 when none is fully visible) for bindPlaylist. It
     * also saves the playlist's player state and current index when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by the controls and by AudioServiceReceiver: the player is connected and its
     * current playlist is the same as this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * From API 23 (M) changing system settings needs a runtime grant checked with
     * Settings.System.canWrite; older releases grant it at install time.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony being present; only an explicit
     * PHONE_TYPE_NONE, as on devices without a cellular radio, yields false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the spinner when the refresh item exists. Otherwise it sets refreshSpinning, so
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean spinLater;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        }
        else
        {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-reads all control state from the service. When this playlist is the one playing, it
     * enables the seek bar. If the player is prepared, it sets range, position and both time
     * labels, replaces the title only when none or no_track is shown, and restarts the one-second
     * poll while playing. It also installs the drag listener. In every other case it disables and
     * zeroes the bar, resets the labels to 0:00 and no_track, stops blinking and redraws the list.
     */
    private void refreshPlayerControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing; otherwise
                // the drag just moves the elapsed-time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started,
     * because the service writes whatever is stored there to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.action.SAVE", null, this, Audio244588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244588_playlist.json");
        Audio244588_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops only when the time label is known, and then forces it visible so a pause that ended
     * mid-blink does not leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the saved preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, e.g. the adapter's no-position value, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id is the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes both. The ringtone entry only appears when the flag is on and
     * the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item at a valid index gets a generic header and no info entry, but the
                // sound and share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio244588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used by requestWriteSettingsAndApply. If write access was granted and a
        // request is pending, the storage permission step follows; otherwise the pending request
        // is dropped. The superclass still receives every result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    applySoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this screen's list to the service and plays its current
     * index, or 0 without a list. Pause and stop only send the service's action. Previous and next
     * go through the service while this list is playing; otherwise they just move the list's
     * cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Play,
     * pause and stop do nothing while the player is not connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Player type 0 is the same value onStart binds with.
                    intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else
            {
                if (id == R.id.prev)
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without this list playing, previous and next only move the highlighted row;
                    // nothing is sent to the service.
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next)
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle)
                {
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each click advances the mode one step and toasts the new mode; the stored
                    // mode, not the icon, decides the next step.
                    switch (mode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a long-press menu choice; the item id is the track index. Group 6 opens the info
     * progress dialog. Groups 1 to 3 set a sound, checking write-settings first and storage
     * second. Group 4 shares a text. Groups 11 to 19 drive the cache and the player. Every decoded
     * group returns true even when it did nothing; only unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId)
                {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; with it the flow goes straight
                        // to the storage check, and without it the user is sent to the system
                        // screen and the request resumes in onActivityResult.
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsAndApply(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsAndApply(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsAndApply(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                String text = buildNowPlayingText(track);
                                // An empty description falls back to listening_to with the app
                                // name.
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                {
                    switch (groupId)
                    {
                    // Group 11 downloads a remote, non-live track and plays it when done. It
                    // prepares a PendingIntent for AudioService's PLAY action with the track
                    // index, playlist id, manager prefix, optional title and a nested
                    // PendingIntent that reloads the playlist JSON. Each PendingIntent takes its
                    // own RequestCodes.next() code, so neither replaces the other. The bound cache
                    // service receives the download directly; otherwise a DOWNLOAD intent carries
                    // it.
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isRemote() && !track.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev693396.app725108.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_MANAGER_PREFIX", Audio244588_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio244588_PlaylistManager.createLoadIntent(this, "Audio244588_playlist.json");
                                playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(track.url, false, true, autoplayIntent);
                                        // This break leaves only the inner switch, so control
                                        // reaches the analytics calls below and returns true.
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    // Group 12 queues a plain download of a remote, non-live track without
                    // auto-play, either through the bound cache service or a DOWNLOAD intent.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isRemote() && !track.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.queueDownload(track.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Group 13 cancels a track's download and needs the bound cache service; there
                    // is no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                audioCacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        break;
                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // list the service is playing; otherwise they do nothing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    // Group 18 rewinds a track to 0. For the track playing now it seeks the player
                    // and resets the cached position; for other tracks it resets only the cached
                    // position. The list is redrawn when either happened.
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setPlayOnStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    // Group 19 deletes a track's cached file through the bound service, or through
                    // a DELETE intent when it is not bound.
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteFile(track.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        return super.onContextItemSelected(item);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                }
            }
            else if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    track.type.isLiveStream();
                    // The track is handed to onPrepareDialog through pendingItem; showing dialog 3
                    // starts the metadata fetch there.
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order. It inflates the control bar, wires the buttons, builds
     * the list view, then restores track-info, status and refresh state from the saved bundle.
     * Next it reads the auto-play request and obtains the playlist. If the manager is not busy, it
     * either loads the cached expanded list or builds one directly from resources. If the manager
     * is busy, it only restores the spinner. Volume keys are routed to the music stream, an ad is
     * loaded and toolbar colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio244588_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing, it is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys read here match the ones written in onSaveInstanceState; the odd names must
            // stay identical on both sides.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A pending info fetch counts as showing track info, so the cached playlist below
                // is requested with age 0 instead of 24 hours.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager service is not busy, the playlist is fetched now; otherwise its coming
        // broadcast delivers the playlist.
        if (!Audio244588_PlaylistManager.isActive(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio244588_track_types, R.array.Audio244588_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                loadPlaylistCached(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved shuffle and repeat modes, and bound at once without a manager round
                // trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio244588/playlist_725108_693396_244588";
                Playlist.Builder filled = builder.fromResources(this, R.array.Audio244588_track_files, R.array.Audio244588_track_titles,
                        R.array.Audio244588_track_descriptions, R.array.Audio244588_track_types);
                filled.loadType = Playlist.LoadType.AUTOMATIC;
                filled.order = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                bindPlaylist();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After recreation these flags come from the saved bundle; only a fresh start
                // recomputes them here.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio244588_track_types, R.array.Audio244588_track_files);
            }
            if (Audio244588_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 equals 0xFFFFFFFF, the value applyToolbarColors reads as "take the tint from the
        // toolbar theme".
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated layout kept in trackInfoView for onPrepareDialog.
     * Dialog 3 is an indeterminate progress spinner while info loads. Closing dialog 2 either way
     * clears showingTrackInfo. Cancelling dialog 3 cancels the running task, forgets the item and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar with its icon, or
     * removed when sharing is hidden. The refresh item is kept only when refreshAvailable, and a
     * spinner deferred by startRefreshAnimation is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, so no callback reaches a destroyed
     * screen through them.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and re-expands the playlist. The
     * repeat entries need a playlist. Share takes its text from the player when prepared,
     * otherwise from this list's current item, falling back to the app name. Unhandled ids go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
        {
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The player's now-playing text is used unless it is empty or the no_track
                // placeholder; link items add their URL either way.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isLink())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + current.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, shoutcast, description) is shown with its
     * text or has heading, divider and text hidden when empty. The saved scroll offset is applied
     * in a post, after layout. For dialog 3, the fetch for pendingItem starts: live streams go to
     * the Shoutcast lookup, assets are read through AssetTagTask, and everything else through
     * UrlTagTask. Without a pending item the progress dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore only matters when a description makes the dialog
                        // tall, so it is posted only in this branch.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream already shown once is not queried again; it goes straight to
                    // postTrackInfo with empty metadata, which reuses the title and description.
                    if (isNewHtml(item.url))
                    {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(TrackMetadata metadata)
                            {
                                postTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{ item.url });
                        return;
                    }
                    postTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(AudioItem info)
                    {
                        // Clears the task and item, closes the progress dialog and shows the tags
                        // the task read; the shoutcast section stays empty and the description
                        // comes from the playlist item.
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset())
                {
                    AssetTagTask task = new AssetTagTask(listener);
                    currentTask = task;
                    try
                    {
                        String fileName = item.url;
                        String folder = playlist.assetFolder;
                        // The asset path joins the playlist's asset folder and the file name:
                        // folder a with file b.mp3 gives a/b.mp3, and a null or empty folder gives
                        // b.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTagTask task = new UrlTagTask(listener);
                currentTask = task;
                task.execute(new String[]{ item.url });
                return;
            }
            // With no pending item the progress dialog is removed on the next main-loop pass
            // instead of being left spinning.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request from applySoundWithPermission; its request code is the menu
     * code, so 1, 2 and 3 become sound types 1, 2 and 4. A denial does nothing. The pending fields
     * are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed when the screen returns from the background. If the
     * manager reports EXPANDED, the list is expanded again; if SAVED, the saved copy is reloaded
     * when younger than 24 hours. Ads are refreshed in both cases.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio244588_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistCached(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view
     * only while the info dialog is shown; otherwise the last remembered value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a binding exists or is pending, and registers
     * the player, ringtone and playlist receivers with the local broadcast manager. Each receiver
     * is created only when its field is null, so repeated onStart calls do not register twice. The
     * controls are refreshed last from whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding)
        {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev693396.app725108.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev693396.app725108.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev693396.app725108.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist the manager has not saved yet, cancels the
     * cache sync, unbinds the player and unregisters and clears all receivers. Cached seek bar and
     * title views are dropped so the next onStart looks them up again. The spinner is stopped; the
     * menu item may not survive.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio244588_PlaylistManager.isSaved(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or still pending bind is undone; both flags are reset so the next onStart
        // binds again.
        if (playerBound || playerBinding)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour; the bar keeps its background and only the text colour is
        // applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev693396.app725108.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's copy, apply the saved modes and sync it with the service. They then bind
     * the list and redraw the icons. NOT_LOADED starts an expansion. An ERROR carries a status
     * name in its STATUS extra, and a failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so the service's list is compared
                // with the old list. A null service also gives false, so the later call to
                // setPlaylist is never made without a service.
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loaded = Audio244588_PlaylistManager.getPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIcons();
                    // A loaded list is saved again, so the manager records the modes and index
                    // applied above.
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist expanded = Audio244588_PlaylistManager.getPlaylist();
                if (expanded != null)
                {
                    // No explicit save here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIcons();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test; a SAVED broadcast falls through and does
            // nothing.
            if (!"com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev693396.app725108.Audio244588.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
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

    /**
     * Mirrors the player's broadcasts into the controls, but only while the service plays this
     * screen's playlist. STATE_CHANGED updates the buttons, the blinking and the time, then
     * redraws the list so row highlights follow. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED replaces the status text. ERROR shows the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.STATE");
                intent.getIntExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new track's text and the pause button and zeroes the
                // position before any audio plays.
                case Preparing:
                    if (audioService != null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // When playback stops, a real track text is blanked, but the no_track
                    // placeholder stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText("");
                    }
                    break;
                case Playing:
                {
                    // Playing re-reads everything from the service, which also restarts the
                    // one-second position poll.
                    refreshPlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev693396.app725108.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // A text arriving while the player is stopped and the status already shows a
                    // track becomes blank, matching the Stopped case; an empty text becomes
                    // no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // Only ERROR passes; TRACK_CHANGED is accepted by the filter but changes nothing here.
            if (!"com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev693396.app725108.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's per-track state in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Screen whose playlist and services are reconciled; the background thread reads its
         * fields directly.
         */
        Audio244588 activity;

        /**
         * Walks the playlist until done or cancelled and corrects each cached track. A downloaded
         * flag whose file is missing, or whose storage is unavailable, is cleared. A DOWNLOADED
         * state without the flag is confirmed or reset to NONE. With the player connected, queued
         * remote non-live tracks are requeued when downloads are allowed. Tracks marked as playing
         * or streaming that are not current become STOPPED. The current track gets PLAYING,
         * STREAMING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadsAllowed = CacheConditions.canDownload();
                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // Outside the current list an empty item stands in as the current item.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                if (downloadsAllowed && state == CacheItem.State.QUEUED)
                                {
                                    if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(track.url);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isCurrentList || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only the downloaded flags are reconciled; playing
                    // states are left alone because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws the list only when the background pass changed
         * something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
