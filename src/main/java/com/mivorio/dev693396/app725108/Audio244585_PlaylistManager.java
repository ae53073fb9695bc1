/*
 * Background intent service that loads, expands and saves playlists, handling one request at a
 * time on its worker thread and reporting each outcome through local broadcasts. Each step writes
 * its status to a volatile field and to private SharedPreferences, so the static helpers
 * isLoading, isExpanding and isSaving can read it from other components. The playlist last loaded
 * or expanded is kept in a static field shared with callers. EXPAND works on that playlist and
 * SAVE writes it, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted on in
 * onStartCommand, before queuing, so it can stop work already running.
 */
package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio244585_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX_BASE = "com.mivorio.dev693396.app725108.";
	private static final String ACTION_PREFIX = ACTION_PREFIX_BASE + "Audio244585.PlaylistManager.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = ACTION_PREFIX_BASE + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX_BASE + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX_BASE + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = ACTION_PREFIX_BASE + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX_BASE + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue
	 * empties. Callers share it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the main thread sets it and the worker reads it. A CANCEL intent sets it
	 * and this instance never resets it, so any later LOAD or EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written by setStatus. It supplies EXTRA_STATUS for broadcasts and is
	 * checked by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the loader and expander of the current request, so the main thread can reach the
	 * worker's latest instance when cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio244585_PlaylistManager() {
		super("Audio244585_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, since savePlaylist then holds its
		// writing loader in this field.
		if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker. The CANCEL intent is still queued by super and
		// does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service whatever is still queued, which
			// leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms (24 hours). createLoadIntent passes
				// 0, which loadPlaylist treats as no age limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns. A load cancelled
					// meanwhile broadcasts an error with CANCELLED_LOADING, even if a playlist was
					// read.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast, so receivers
								// calling getCurrentPlaylist already see it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist means stale, not found or a failed read. The status
							// set inside loadPlaylist travels as EXTRA_STATUS so receivers can
							// tell these apart.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static current playlist. With none set, ERROR_EXPANDING is broadcast
				// with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four ids default to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless each one is
					// supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says.
					final boolean savePlaylistAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// A prior CANCEL in this instance stops the expand before any resource is
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id, title and metadata from the current playlist
							// and appends tracks from the four resource arrays. It is kept in a
							// field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built playlist: the result is dropped and
					// CANCELLED_EXPANDING is broadcast with the original id.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is given the expanded playlist, which only becomes current below.
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers and a following SAVE see the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs synchronously on this worker thread and sends its own SAVED
						// or error broadcast after EXPANDED.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current. With none, or with a missing or empty
				// filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// the real action for cancel is in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the read succeeds and is fresh, and returns null otherwise.
	 * The reason stays in status as STALE, NOT_FOUND or ERROR_LOADING, while a cancelled read
	 * leaves LOADING unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
				// The clock is read before the file, so time spent reading does not count toward
				// the playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loaderTimeMilliSecs = loader.timestamp;
					final long timeSinceLastUpdate = currentTimeMillis - loaderTimeMilliSecs;
					// A max age of 0 or less accepts any timestamp. With the 24-hour default, a
					// playlist written 2 hours ago (age 7200000 ms) is FRESH, one written 25 hours
					// ago is STALE, and a future timestamp gives a negative age and is STALE too.
					if ((maxAgeMilliSecs <= 0) || ((timeSinceLastUpdate >= 0) && (timeSinceLastUpdate <= maxAgeMilliSecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader stored in the loader field, then broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				// go through the next status setter below
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
	 * when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// --------------- static utility methods ---------------

	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		// Status is read from preferences, so it reflects the last value written even after the
		// service has stopped. EXPANDING counts as loading too.
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		// EXPANDING also counts as saving, so isLoading and isSaving are both true while an expand
		// runs.
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the volatile field first, then persists the name with a synchronous commit, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", playlistStatus.name());
				preferencesEditor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent. A stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			final String statusName = preferences.contains("STATUS") ? preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null;
			if (statusName != null) {
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		// Builds an explicit LOAD intent for this service with max age 0, so the file loads
		// however old its timestamp is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio244585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Lets callers set the playlist that EXPAND and SAVE work on without loading a file.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
