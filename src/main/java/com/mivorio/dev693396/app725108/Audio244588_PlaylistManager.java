/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with BCAST_PFX. A static
 * current playlist links the steps: a successful load or expand replaces it, and expand and save
 * read it. Every status change is also written to private shared preferences under the key STATUS.
 * The static isLoading, isExpanding and isSavingOrExpanding checks read it from there through any
 * ContextWrapper, without a service instance. A cancel intent is seen in onStartCommand on the
 * main thread, where it flags the loader and expander the worker thread is using.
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

public class Audio244588_PlaylistManager extends IntentService
{
	/**
	 * Both the intent actions and the broadcast actions are built on this prefix, so changing it
	 * changes every action string that receivers filter on.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev693396.app725108.Audio244588.PlaylistManager."; }

	//	Intent actions
	private static final String ACTION_LOAD					= getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND				= getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE					= getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL				= getActionPrefix() + "action.CANCEL";

	//	Intent extras
	public static final String EXTRA_FILENAME				= "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID			= "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID			= "com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS					= "com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS";

	//	Broadcast actions
	public static final String BCAST_PFX					= getActionPrefix() + "broadcast.";
	public static final String BCAST_PLAYLIST_LOADED		= BCAST_PFX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED	= BCAST_PFX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED		= BCAST_PFX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED			= BCAST_PFX + "PLAYLIST_SAVED";
	public static final String BCAST_ERROR					= BCAST_PFX + "ERROR";

	//	Name of the preferences file holding the status
	private static final String PREFS_NAME					= "com.mivorio.dev693396.app725108.Audio244588.PlaylistManager";

	/**
	 * Set by a cancel intent on the main thread and read by the worker thread; volatile makes the
	 * write visible there. Nothing in this class clears it once it is set.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus. broadcastError and the not-loaded broadcast send its name,
	 * so callers store a status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance, which IntentService stops once its queue is
	 * empty; a later load, expand or save in a new instance still reaches it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audio244588_PlaylistManager()
	{
		super("Audio244588_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio244588_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);					// no stale check
		return intent;
	}

	// Only returns playlist loaded if fresh
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age counts from when loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open leaves playlist null without changing status, which stays
				// LOADING until the caller sets it; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {	// !canceled
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off. Example: with maxAge 60000 and
					// age 90000, the branch fails, so the status is STALE and null is returned. A
					// negative age, from a timestamp later than now, also counts as stale whenever
					// a positive limit is set.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// If the playlist is stale we will return null.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new loader that wraps the playlist and is stored in the loader field, where
	 * a cancel intent can mark it. A null playlist, a null or empty filename, and an IOException
	 * from write each end with ERROR_SAVING and an error broadcast. Only a write that returns
	 * normally sends BCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// This local stays ERROR_SAVING unless write returns normally, so the check after the
		// block catches every failure path with one test.
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					Intent intent = new Intent();
					intent.setAction(BCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (status == PlaylistStatus.ERROR_SAVING) {
			setStatus(status);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra comes from the field, not a parameter, so every caller calls setStatus
	 * first and the broadcast carries the status just stored.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status already matches by the time
				// the following broadcast goes out.
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// When the key is absent the result is UNKNOWN. A stored string that is not the name
			// of a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Both LOADING and EXPANDING count as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is loading or saving is marked cancelled, except while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
	 * cancel reaches a request that is already being handled. The cancel intent is still passed to
	 * super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any pending or running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		PlaylistStatus status;
		String action = intent.getAction();

		if ( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 86400000 ms, which is 24 hours. createLoadIntent
			// always sets 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);		// Can return null if stale or not found
				// Cancellation wins over any result: even a playlist read before the cancel
				// arrived is dropped and CANCELLED_LOADING is reported as an error. An expander
				// from an earlier expand request also counts here if it was cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					// Note that if stale the status will be set to STALE.
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else {
				// A null or empty filename is reported as ERROR_LOADING without opening any file.
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}
		} else if ( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already loaded. With none, ERROR_EXPANDING is broadcast
			// with no filename or id.
			Playlist original = currentPlaylist;
			if (original != null) {
				String sourcePlaylist = original.id;
				// A missing resource id reads as 0, and getStringArray throws
				// Resources.NotFoundException for it, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destinationPlaylist = intent.getStringExtra(EXTRA_FILENAME);
				// An empty destination turns saving off. A null destination with the flag set
				// still reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(destinationPlaylist) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so that a cancel intent or onDestroy can cancel it while
						// expand runs.
						this.expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.defaultArtist = original.defaultArtist;
							expander.defaultAlbum = original.defaultAlbum;
							expander.defaultGenre = original.defaultGenre;
							expander.defaultArtwork = original.defaultArtwork;
							// expand runs on this worker thread while a cancel intent may mark the
							// expander from the main thread; the check below reports that case.
							Playlist.Builder builder = expander.expand(files, titles, descriptions, trackTypes);
							expanded = builder.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, sourcePlaylist);
					return;
				} else if (expanded != null) {
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As with a load, the static playlist is swapped before receivers hear of
						// it. A save requested with the flag then writes this expanded playlist.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding == true) {
						savePlaylist(expanded, destinationPlaylist);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, sourcePlaylist);
				}
				return;
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
				return;
			}
		} else if ( ACTION_SAVE.equals(action) ) {
			// Saves whatever playlist is current when this intent reaches the front of the queue,
			// including one from a load or expand queued earlier.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		} else if ( ACTION_CANCEL.equals(action) ) {
		}
	}
}
