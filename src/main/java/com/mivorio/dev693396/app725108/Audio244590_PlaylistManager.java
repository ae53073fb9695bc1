/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a saved file through PlaylistLoader
 * and can reject it as stale by age. Expanding builds a new playlist from the current one plus
 * four string-array resources via PlaylistExpander, optionally saving it afterwards. Saving writes
 * the current playlist through a PlaylistLoader. The loaded or expanded playlist sits in a static
 * field shared across instances, and each status change is recorded both in a field and in private
 * shared preferences, so static helpers can query progress without a service instance. Cancel
 * requests are handled on the main thread in onStartCommand by setting volatile state that the
 * worker checks.
 */
package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev693396.app725108.Playlist.PlaylistExpander;
import com.mivorio.dev693396.app725108.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio244590_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 86400000 milliseconds is 24 hours; it is the age limit used when a load intent carries no
     * max-age extra.
     */
    public static final long DEFAULT_MAX_AGE = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the reference is shared by every instance of the service and outlives a single
     * service instance within the process.
     */
    private static Playlist currentPlaylist;
    private final static String PREFS_FILENAME = "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager";
    private final static String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * Holds either the reader from loadPlaylist or the writer from savePlaylist, whichever ran
     * last; onDestroy relies on the SAVING status to tell them apart.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio244590_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio244590_PlaylistManager");
        // Only the field is set here; preferences keep whatever status an earlier run stored until
        // the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio244590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file saved at any
        // time is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from a saved playlist file with the specified name. If {@code maxAge}
     * is greater than {@code 0}, a playlist saved more than {@code maxAge} milliseconds ago
     * (or with a time in the future) is treated as stale and not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before reading, so a slow read does not add to the computed age.
            final long now = System.currentTimeMillis();

            loader.read(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                // Nothing to return if reading was cancelled or did not succeed; a failure is
                // stored as ERROR_LOADING
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: saved 3600000 ms before now with maxAge 86400000 gives age 3600000, which
            // passes; a savedTime ahead of now gives a negative age and the playlist is rejected
            // as STALE.
            final long age = now - loader.savedTime;

            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The service is told about the new playlist before the caller stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Reads the status written by setStatus, possibly from another thread or an earlier run of
        // the service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                final String name = prefs.getString(STATUS,
                                                    PlaylistStatus.UNKNOWN.name());

                // The stored value is always an enum name written by setStatus, so it is turned
                // back into the constant here.
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }

        return playlistStatus;
    }

    /**
     * @return A value that can be used as a prefix string for action names, e.g. to broadcast
     * an intent.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev693396.app725108.Audio244590.PlaylistManager.";
    }

    /**
     * @return Reference to the currently loaded playlist, or null if not yet loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Note that this sets only the reference, meaning that the changes to the playlist in question
     * are not persisted - for this, it needs to be saved with Audio244590_PlaylistManager.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio244590_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks use the persisted status, so a status left in preferences by a run that
        // ended midway still counts.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio244590_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio244590_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so its state is not touched and the
        // write is allowed to run on.
        if (status != PlaylistStatus.SAVING) {
            // cancel a load that is still in progress
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expansion is cancelled on destroy regardless of status.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        boolean saveAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so readers polling isLoadingOrExpanding see the load while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes 0 to
                // skip the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // A null result with no cancellation means the file was missing, stale or
                    // failed to load; status already holds which one, and it travels in the
                    // NOT_LOADED broadcast.
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent()
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(EXTRA_STATUS, status.name())
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            return;
                        }
                    } else {
                        // Reached when the cancel flag was set or the loader or expander reports
                        // cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }
                } else {
                    // A null or empty filename is treated as a loading error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent()
                            .setAction(BROADCAST_PLAYLIST_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared reference is switched only after a successful load, so a failed
                    // load keeps the previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename)
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever playlist is current; with none loaded it fails
                // with ERROR_EXPANDING and an error broadcast with no extras.
                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    final String nullFileName = "";
                    final int nullId = 0;

                    // Each of the four ids defaults to 0 when the extra is absent; getStringArray
                    // expects an existing string-array resource id.
                    int framesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, nullId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, nullId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, nullId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, nullId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test, in which case savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    if (!nullFileName.equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);

                        playlist = null;
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                            if (expander != null) {
                                final String[] frameNumbers = resources.getStringArray(framesResId);
                                final String[] initialTitles = resources.getStringArray(titlesResId);
                                final String[] initialDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts with the loaded playlist's defaults, so
                                // tracks without their own artist, album, artwork or genre inherit
                                // them.
                                expander.defaultArtist = loadedPlaylist.defaultArtist;
                                expander.defaultAlbum = loadedPlaylist.defaultAlbum;
                                expander.defaultArtwork = loadedPlaylist.defaultArtwork;
                                expander.defaultGenre = loadedPlaylist.defaultGenre;

                                playlist = expander.expand(frameNumbers, initialTitles, initialDescriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked before the result, so a cancellation during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here. currentPlaylist is switched to it
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent()
                                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on the expanded playlist replaces the loaded one for all
                        // callers of getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Saving after expansion runs on the same worker thread, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request reaches the worker, which
                // may be the result of an earlier expand.
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives by cancelling any running load or expansion
     * and stopping the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in the shown code, so later load and expand requests
                // on this instance also see it.
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any running loader
                // or expander.
                this.stopSelf();
            }
        }

        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a writer, which is why onDestroy checks for SAVING
            // before cancelling the loader.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent()
                        .setAction(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps the success path clear of the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the EXTRA_STATUS value of broadcasts; the preference copy serves the
        // static query helpers.
        status = playlistStatus;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename is passed for load and save errors and playlist id for expand errors; each is added
     * only when non-null, so receivers can tell which operation failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent()
                .setAction(BROADCAST_PLAYLIST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
