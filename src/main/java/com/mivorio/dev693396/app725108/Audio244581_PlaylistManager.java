/*
 * Runs playlist loading, expanding and saving as an IntentService, so requests are handled one at
 * a time on a single worker thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, and the static read helpers let other components query it without
 * binding. Outcomes go out as local broadcasts carrying the file name, playlist id or status.
 * Successful loads and expansions also replace the process-wide current playlist that expand and
 * save requests read. A cancel intent is acted on in onStartCommand, on the main thread, which
 * flags cancellation and cancels the active loader or expander.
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

public class Audio244581_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the status; getPrefix appends a dot to it to
	 * form a key prefix.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager";
    
    private static final String PREFS_STATUS    = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) writes these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Last status set on this instance; setStatus mirrors it into preferences, and error and
	 * not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by the whole process, not by one service instance; the loaded and expanded broadcast
     * helpers set it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;

    public static String getPrefix() {
        return PREFS_FILE + ".";
    }

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, since any
	 * value <= 0 skips the age check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio244581_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio244581_PlaylistManager() {
		super("Audio244581_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field also holds the loader used for saving, so the SAVING check leaves a
		// save in progress alone while a load is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running request; the intent is still queued
		// and ignored later in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the flag and cancels whichever loader or expander exists, then asks the service to
	 * stop.
	 */
	private void cancel() {
		cancelled = true;
		if(loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null) {
			expander.cancel();
		}
		stopSelf();
	}
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously, so the new status is in preferences before the next step or
     * broadcast runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when there are no preferences or no stored key; a stored string that is not
     * an enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_STATUS)) {
                lastStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return lastStatus;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				// A null or empty file name skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if(file != null && !"".equals(file))
				{
					playlist = loadPlaylist(file, maxAgeMillis);

					// Results are broadcast only if nothing was cancelled; the status loadPlaylist
					// set (FRESH, STALE, NOT_FOUND or ERROR_LOADING) stays as it is, so a
					// not-loaded broadcast carries it.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null)
						{
							sendBroadcastPlaylistLoaded(file, playlist);
						}
						else
						{
							sendBroadcastPlaylistNotLoaded(file);
						}
					}
					else
					{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				}
				else
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding works only on an existing current playlist; without one the request
                // ends as ERROR_EXPANDING with neither file name nor id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if(oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    
                    // Resource ids default to 0 when the extras are missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                        
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);                    
                    // Only an empty string disables the save; a null file name still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is built from the old playlist's id and title and
                                // given its description, image URL, author and link, so the
                                // expanded playlist keeps that metadata.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = oldPlaylist.description; 
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.author = oldPlaylist.author;
                                    expander.link = oldPlaylist.link;
        
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service and the listeners get the new playlist, which also becomes
                        // the current playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        sendBroadcastPlaylistExpanded(newPlaylist);
                        if(saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it or
                // the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }
    
    /**
     * The clock is read before open, and the age is now minus the loader's timestamp. With the
     * one-day default, a playlist saved an hour earlier (age 3600000) is read and marked FRESH,
     * one two days old is marked STALE and returns null, and a timestamp later than now gives a
     * negative age and is also STALE. A cancelled loader that did not fail leaves the status at
     * LOADING and returns null.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.open(this, file);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Replaces the loader with one wrapping the playlist. Missing arguments and an IOException
     * both end as ERROR_SAVING with an error broadcast; only a completed save sets SAVED and sends
     * the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        boolean saved = false;
        
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    sendBroadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Carries the current status name, plus the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
     * the new one.
     */
    private void sendBroadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if(playlist == null) {
            return;
        }
        final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status so receivers can tell a stale playlist from a missing file or a read error.
     */
    private void sendBroadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, the current playlist is replaced before receivers are told.
     */
    private void sendBroadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }
        final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
