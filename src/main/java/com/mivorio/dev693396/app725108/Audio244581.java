/*
 * Shows one audio playlist as a list with play, pause, skip, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when
 * Playlist.isExpandable says so, loaded from or expanded into a JSON file by
 * Audio244581_PlaylistManager, with the outcome arriving as local broadcasts. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes them, so handlers check
 * audioService, cacheService and the receivers for null before use. Row context menus add track
 * info, sharing, download and cache entries, and setting a track as ringtone, notification or
 * alarm sound, where pendingType and pendingIndex carry the choice through the write-settings and
 * storage permission round trips. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's playlist and the service's playlist.
 */
package com.mivorio.dev693396.app725108;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.mivorio.dev693396.app725108.AudioService.PlaybackState;
import com.mivorio.dev693396.app725108.CacheItem.CacheState;
import com.mivorio.dev693396.app725108.Playlist.AdvanceReason;
import com.mivorio.dev693396.app725108.Playlist.LoadMode;
import com.mivorio.dev693396.app725108.Playlist.PlaylistExpander;
import com.mivorio.dev693396.app725108.Playlist.PlaylistOrder;
import com.mivorio.dev693396.app725108.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio244581 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means the name id has not been looked up yet; onCreate fills it once from AppDetails, and
	 * both share paths pass it to AppDetails.getDisplayName for the fallback text when a track
	 * gives no label.
	 */
	int appNameId = -1;
	/**
	 * Ringtone type (RINGTONE_TYPE_RINGTONE, _NOTIFICATION or _ALARM) and playlist index waiting
	 * on a permission step; -1 in both means nothing waits. They are set before each dialog,
	 * settings screen or permission request and reset to -1 when the user declines or cancels and
	 * after the sound is set, so a late callback finds nothing to act on.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio244581_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the share text for one track: the title, then the present parts of artist, album and
	 * year in parentheses joined by commas, then the link when hasLink() is true, all wrapped in
	 * the listening_to string. For example title Song, no artist, album Best gives Song (Best). A
	 * null item, or one with neither title nor uri, gives the empty string unwrapped.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				label = item.title;
				// The parentheses appear only when at least one of the three parts has text, and
				// the nested branches place a comma only between two present parts, so artist A
				// with album B gives (A, B) and no comma leads or trails.
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						
						if (hasAlbum) {
							label += ", " + album;
						}
						
						if (hasYear) {
							label += ", " + year;
						}
					} else {
						if (hasAlbum) {
							label += album;
							
							if (hasYear) {
								label += ", " + year;
							}
						} else {
							if (hasYear) {
								label += year;
							}
						}
					}
					
					label += ")";
				}
				
				
				// The track's link follows the title part after one space.
				if (item.hasLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
				
			} else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}

		// Empty stays empty rather than becoming a listening_to sentence with nothing in it, so
		// callers can detect it with length() == 0 and put the app name in its place.
		return label.length() > 0 ? getString(R.string.listening_to, label) : label;
	}

	/**
	 * Second step of setting a sound, after write-settings access is known: records the choice,
	 * then acts at once if WRITE_EXTERNAL_STORAGE is granted, shows a rationale dialog if Android
	 * asks for one, or requests the permission directly. The request code passed is the type
	 * itself, so RINGTONE_TYPE_NOTIFICATION (2) comes back to onRequestPermissionsResult as
	 * PERMISSION_REQUEST_CODE_NOTIFICATION (2), and that method then reads pendingIndex.
	 */
	private void checkStoragePermissionAndSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType is used as the request code, matching the
										// direct request below that passes type.
										ActivityCompat.requestPermissions(Audio244581.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// showPermissionDialog passes this one listener for both
									// buttons, so anything other than the positive button drops
									// the pending choice.
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already held: the type maps to its RingtoneManager constant and the sound
			// is set now; an unknown type does nothing.
			switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RINGTONE_TYPE_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
				default:
					break;
			}
			// Cleared after the synchronous path so a later permission or settings callback does
			// not repeat the change.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks Audio244581_PlaylistManager to read the saved playlist file Audio244581_playlist.json,
	 * passing maxAge in milliseconds as the maximum-age extra. The answer is not returned here;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.LOAD", null, this, Audio244581_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244581_playlist.json");
		loadIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * True when the track resources must be expanded by Audio244581_PlaylistManager rather than
	 * built in onCreate; it selects the load, save and restart paths and is kept across recreation
	 * in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, refreshList or the service connection plays
	 * track 0 and clears it; onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu does not exist yet or the item was removed;
	 * startRefreshAnimation and stopRefreshAnimation act on it only when present.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was asked for while refreshItem was null, so
	 * onCreateOptionsMenu can start it once the item exists; saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the menu keeps its refresh item; onCreate sets it only for expandable playlists,
	 * which can be expanded again.
	 */
	private boolean needRefreshAction;
	/**
	 * Sets up the controls and list, restores the track info and refresh state, then obtains the
	 * playlist: expandable playlists are loaded or expanded in the background unless a load is
	 * already running, others are built here from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio244581_activity_title);

		// The music controls are inflated into the stub; setInflatedId(View.NO_ID) leaves the
		// inflated root with the id its own layout gives it. If inflation gave nothing the stub is
		// hidden.
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already known, and each control found gets this
		// activity as click listener; onClick tells them apart by view id.
		if (playButton == null) {
			playButton =  findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.stop);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The list view is required: later code calls recyclerView without checking it for null.
		recyclerView = findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppDetails.getAppNameId(this);
		}

		// hasTrackInfo becomes true when the track info dialog was open or a lookup was still
		// pending at the last save; it shortens the saved-playlist age limit below.
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			hasTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				hasTrackInfo = true;
			}

			// The dialog's field values come back so onPrepareDialog can refill a restored track
			// info dialog.
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// setTitleText puts the last status line back into the title view and keeps it in
			// statusText.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(STATE_REFRESH_ANIMATING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once both the playlist and the service are ready; -1 means
			// none. refreshList or the service connection consumes it and resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Only decide how to get the playlist when the manager is idle; if a load or expansion
		// from an earlier instance is still running, its broadcast will deliver the playlist to
		// the receiver registered in onStart.
		if (!Audio244581_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio244581_track_types, R.array.Audio244581_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Get an existing saved playlist if available
				long maxAge = showingTrackInfo || hasTrackInfo ? 0 : 24*60*60*1000;
				loadPlaylist(maxAge);
			} else {
				// Fixed playlist: built straight from the files, titles, descriptions and types
				// arrays with the stored shuffle and repeat modes, then shown without any
				// background work.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio244581/playlist_725108_693396_244581";
				expander = expander.addTracks(
					this,
					R.array.Audio244581_track_files,
					R.array.Audio244581_track_titles,
					R.array.Audio244581_track_descriptions,
					R.array.Audio244581_track_types);

				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshList();
				
			}
		} else {
			// With saved state the flags were already restored above; a fresh start computes them
			// the same way as the idle branch.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio244581_track_types, R.array.Audio244581_track_files);
			}
			// An expansion in progress shows the refresh animation until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status stops it.
			if (Audio244581_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBannerAd(this, contentAdLayout);

		// displayRotation keeps the rotation of the default display at creation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Share stays as an always-visible action when shareOptionVisible is set, and is removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true; keeping a reference
	 * to it lets an animation requested before the menu existed start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the sub-menu entries that match the stored modes each time the menu opens, so a
	 * change made with the control bar buttons shows here too; a stored mode other than ONE_TRACK
	 * or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the refresh item's action view when the item exists and clears the pending flag;
	 * otherwise sets refreshAnimating so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if present and in every case drops a pending start, so an
	 * animation asked for before the menu existed is not started afterwards.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist, not the intent, which carries
	 * only the file name; it is set before startService so the service finds it there.
	 * PLAYLIST_SAVED or an ERROR_SAVING status reports the outcome.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.SAVE", null, this, Audio244581_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244581_playlist.json");
		Audio244581_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Rebuilds the playlist from its resource arrays in Audio244581_PlaylistManager: an expander
	 * with the path and modes but no tracks is built and set as the current playlist, and the
	 * intent carries the four resource ids and the file name, with SAVE_AFTER_EXPANDING true. The
	 * result arrives as PLAYLIST_EXPANDED, which swaps in the new playlist and stops the animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio244581_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio244581/playlist_725108_693396_244581";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio244581_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID", R.array.Audio244581_track_files);
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio244581_track_titles);
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio244581_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio244581_track_types);
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", "Audio244581_playlist.json");
		expandIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Shuffle entries leave handled false so the base class also sees them after the mode changes.
	 * Repeat entries count as handled only when a playlist exists. Refresh saves the list position
	 * and playback state before asking for a new expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text when the service has a prepared
			// track, adding that track's link; otherwise it uses the activity playlist's current
			// track through buildTrackLabel, and with neither it falls back to the app's display
			// name.
			String listeningTo = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The service's no_track text is not shared.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem nowPlayingTrack = audioService.getCurrentItem();
				if (nowPlayingTrack != null && nowPlayingTrack.hasLink()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += nowPlayingTrack.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					listeningTo = buildTrackLabel(playlist.getCurrentItem());
				}
			}

			// Replace any non-existent information with a default
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppDetails.getDisplayName(this, appNameId));
			}

			// Share the text
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop goes through the service's own stop action; nothing happens while the
				// service is unbound.
				Intent intent = new Intent(
						audioService.getActionStop(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}

		// Unhandled items go to the base class; its result is returned, false when it does not
		// take them either.
		if (!handled) {
			if ( super.onOptionsItemSelected(item) ) {
	            return true;
	        }
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returning from the system write-settings screen: if writing is now allowed and a choice is
	 * pending, the storage permission step continues with it; otherwise the choice is dropped.
	 * Every result is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						checkStoragePermissionAndSet(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runtime permission request codes 1 to 3 equal RINGTONE_TYPE_RINGTONE, _NOTIFICATION and
	 * _ALARM, because checkStoragePermissionAndSet passes the type as the request code; 50 marks
	 * the write-settings screen in onActivityResult. These values must stay distinct and in step
	 * with the type constants.
	 */
	final static int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	final static int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	final static int PERMISSION_REQUEST_CODE_ALARM = 3;
	final static int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Maps the request code back to the RingtoneManager type and sets the sound for pendingIndex
	 * only when the first result is a grant; an empty result array means the request was
	 * cancelled. Codes it does not own go to the base class, and the pending choice is cleared on
	 * every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_CODE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Tapping a row plays that track; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int itemPosition) {
		if (itemPosition >= 0) {
			playTrack(itemPosition);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected reads back. Rows outside the playlist get no menu; a row without an
	 * item still gets the sound and share entries under a generic title, and the ringtone entry
	 * needs both ringtoneEnabled and telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemPosition)) {
				AudioItem item = playlist.getItem(itemPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(GROUP_RINGTONE, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(GROUP_NOTIFICATION, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(GROUP_ALARM, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(GROUP_SHARE, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
				}
				addPlaybackAndCacheItems(menu, itemPosition, item);
			}
		}
	}

	/**
	 * Adds the row's playback entries by the state of the service, and its cache entries by the
	 * state of the row's track in the cache, each under the condition its handler checks.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int itemPosition, AudioItem item) {
		// current is true only when the service holds this same playlist and this row is its
		// current track; pause, resume, stop and restart are offered only for that row.
		boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemPosition);
		// Pause uses GROUP_PLAY_PAUSE and resume uses GROUP_PAUSE, which onContextItemSelected
		// handles by playing the track again.
		if (current && audioService.isPlaying()) {
			menu.add(GROUP_PLAY_PAUSE, itemPosition, Menu.NONE, R.string.audio_context_menu_pause);
		} else if (current && audioService.isPaused()) {
			menu.add(GROUP_PAUSE, itemPosition, Menu.NONE, R.string.audio_context_menu_resume);
		} else if (item != null) {
			menu.add(GROUP_PLAY, itemPosition, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (current && !audioService.isStopped()) {
			menu.add(GROUP_PLAY_STOP, itemPosition, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(GROUP_PLAY_RESTART, itemPosition, Menu.NONE, R.string.audio_context_menu_restart);
		}
		// Cache entries apply only to downloadable, non-live tracks. Without a bound cache service
		// the state counts as NONE, which offers download-and-play and download; the cached test
		// comes first, so a cached track offers only removal.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			CacheState cacheState = cacheService != null ? cacheService.getCacheItem(item.uri).state : CacheState.NONE;
			if (cacheService != null && cacheService.isCached(item.uri)) {
				menu.add(GROUP_DELETE, itemPosition, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				menu.add(GROUP_DELETE_CACHE, itemPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(GROUP_PREPARE, itemPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, itemPosition, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Handles the control bar buttons by view id. Play gives the service the activity playlist,
	 * resets its error count and starts at the playlist's current index (0 without a playlist);
	 * shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to ALL_TRACKS
	 * and back to OFF, each step announced by a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(
							audioService.getActionPlay(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getActionPause(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getActionStop(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				playPreviousTrack();
			} else if (id == R.id.next) {
				playNextTrack();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index set by onCreateContextMenu and the group id selects the
	 * action; an id of -1 goes straight to the base class. Each case fetches the track again by
	 * index, so a playlist replaced since the menu opened is read as it is now.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			boolean handled = true;
			switch (item.getGroupId()) {
			// Track info only stores the item and opens the progress dialog; onPrepareDialog
			// starts the actual lookup from pendingTrackItem.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}

				}
				break;
			// Setting a sound takes two gates in order: write access to system settings first,
			// through the settings screen and onActivityResult, then storage permission in
			// checkStoragePermissionAndSet.
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, index);
					} else {
						checkStoragePermissionAndSet(RINGTONE_TYPE_RINGTONE, index);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, index);
					} else {
						checkStoragePermissionAndSet(RINGTONE_TYPE_NOTIFICATION, index);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, index);
					} else {
						checkStoragePermissionAndSet(RINGTONE_TYPE_ALARM, index);
					}
				}
				break;
			// Sharing a row uses buildTrackLabel with the app name fallback, and shows a toast
			// instead when the playlist or the item is missing.
			case GROUP_SHARE:
				if (shareEnabled) {
					// See whether we can share the selected item
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String listeningTo = buildTrackLabel(trackItem);

							// Replace any non-existent information with a default
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppDetails.getDisplayName(this, appNameId));
							}

						    // Share the text
						    shareIntent = new Intent();
						    shareIntent.setAction(Intent.ACTION_SEND);
						    shareIntent.setType("text/plain");
						    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: a play intent for this index is wrapped in a PendingIntent and
			// handed to the cache service. Separate request codes from NotificationIds.nextId keep
			// this PendingIntent and the nested playlist-load PendingIntent from matching earlier
			// ones that differ only in extras, so their extras are not lost.
			case GROUP_PREPARE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						int requestCode = NotificationIds.nextId();
						Playlist loadedPlaylist = playlist;
						String trackLabel = trackItem.title;

						Intent playIntent = new Intent(
								"com.mivorio.dev693396.app725108.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
						if (loadedPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_ID", loadedPlaylist.id);
						}
						// The playlist id, the manager prefix and a PendingIntent that loads
						// Audio244581_playlist.json travel with the play request.
						playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_MANAGER_PREFIX", Audio244581_PlaylistManager.getPrefix());
						if (trackLabel != null && !trackLabel.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev693396.app725108.extra.TITLE", trackLabel);
						}

						Intent playlistIntent = Audio244581_PlaylistManager.createLoadIntent(this, "Audio244581_playlist.json");
						playIntent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), playlistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the call goes to it directly; otherwise
							// the DOWNLOAD action is sent with AUTOPLAY true and the
							// PendingIntent, starting the service if needed.
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: the same two routes without autoplay.
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case GROUP_DELETE_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Deleting the cached file works bound or through the DELETE action.
			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev693396.app725108.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Resume and play both start playback through playTrack with this index.
			case GROUP_PLAY:
			case GROUP_PAUSE:
			{
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The row is checked again, since playback may have moved to another track or playlist
			// after the menu was shown; only the still-current row is paused, with autostart
			// turned off.
			case GROUP_PLAY_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlaying = isPlaying && playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
								audioService.getActionPause(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_PLAY_STOP:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlaying = isPlaying && playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
								audioService.getActionStop(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart on the current row seeks the service to 0 and resets the row's cache
			// progress; on another row only the cache progress is reset. Either way the list is
			// redrawn after the change.
			case GROUP_PLAY_RESTART:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlaying = isPlaying && playlist.isCurrentIndex(index);
					if (isPlaying) {
						boolean updated = false;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						updated = true;
						if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(index), 0);
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					} else {
						if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(index), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
			return handled;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * First gate for setting a sound: records the choice and, after the user agrees, opens the
	 * system screen that grants this package write access to settings. The answer comes back to
	 * onActivityResult under PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev693396.app725108"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); older versions have no such runtime grant,
	 * so writing counts as allowed.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
                return true;
            }
	}

	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
	 * TelephonyManager it also counts as a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephony = true;
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				telephony = false;
			}
		}
		return telephony;
	}

	/**
	 * Choice codes stored in pendingType; they double as runtime permission request codes, see
	 * PERMISSION_REQUEST_CODE_RINGTONE.
	 */
	private final int RINGTONE_TYPE_RINGTONE = 1;
	private final int RINGTONE_TYPE_NOTIFICATION = 2;
	private final int RINGTONE_TYPE_ALARM = 3;

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelling the
	 * dialog, for example with back, calls cancelCallback instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback).create().show();
	}

	/**
	 * Last step of setting a sound: needs mounted external storage and an existing playlist,
	 * refuses live streams for any type and the ringtone type on devices without telephony, each
	 * with a toast, then hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setRingtone receives; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resid = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}
	
	/**
	 * Stops a running track info lookup and its time-out before the activity goes, and drops the
	 * service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		cancelTrackInfoTimer();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Static, so one checker serves all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev693396.app725108.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the results of Audio244581_PlaylistManager. For a loaded or expanded playlist the
	 * stored shuffle and repeat modes override those in the new playlist, which is then synced to
	 * the service, shown and reflected in the indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus playlistStatus = null;
			if ("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean update = true;
				// && binds tighter than ||: update is false when the service is unbound, or when
				// it has a playlist that is not the same as the activity's old one, so playback of
				// another list is left alone.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					update = false;
				}

				RepeatMode currRepeatMode = getRepeatMode();
				PlaylistOrder currPlaylistMode = getShuffleMode();
				// The new playlist is read from the manager's static slot, not from the intent.
				Playlist loadedPlaylist = Audio244581_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currRepeatMode;
					playlist.shuffleMode = currPlaylistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once, while an expanded one is not
					// here, since the expand request already asked the manager to save.
					savePlaylist();

					if (update) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					// The playback bar and the paused-time blink are brought in line with the
					// service.
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: build a fresh one from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean update = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					update = false;
				}

				RepeatMode currRepeatMode = getRepeatMode();
				PlaylistOrder currPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio244581_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currRepeatMode;
					playlist.shuffleMode = currPlaylistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (update) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Stopped even when no playlist came back, so the animation does not keep running.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException for
				// any other text. Only a failed expansion needs action here, to stop the refresh
				// animation.
				String status = intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service holds a playlist equal to the activity's, the track search is
			// skipped and only the playback state is copied; when it holds a different playlist
			// than the loaded one, the method returns before anything is handed over.
			if (servicePlaylist != null) {
				Playlist.empty();
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's own index is trusted only while its item still equals the
					// playing track; otherwise the playing track is looked up by item, then by
					// uri, and -1 leaves the loaded list's current index as it was.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem servicePlayingTrack = audioService.getCurrentItem();
						if (servicePlayingTrack != null) {
							serviceIndex = loadedPlaylist.indexOf(servicePlayingTrack);
							if (serviceIndex == -1) {
								serviceIndex = loadedPlaylist.indexOfUri(servicePlayingTrack.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(serviceIndex)) {
						loadedPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			// With no playlist in the service the loaded one is simply handed over.
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Redraws the list on each cache broadcast it is registered for (loaded, downloaded, deleted,
	 * error) and, on LOADED, cancels any running CacheSyncTask before starting a new pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Once the cache has been read, the sync runs again: run before that, its checks find
			// no records.
			if ("com.mivorio.dev693396.app725108.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio244581.this;
				cacheSyncTask.execute();
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

	}

	/**
	 * Keys for the instance state Bundle; onSaveInstanceState writes them and onCreate reads them
	 * back.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Text shown in the track info dialog, and its scroll offset; kept in fields so
	 * onPrepareDialog can refill the dialog and so they survive recreation through the saved
	 * state.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The pending lookup item is saved only when one exists; the scroll offset is read from the
	 * live dialog only while it is showing, otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Stores the list position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache sync, then undoes the binds and receiver registrations made in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio244581_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds and unregisters in onStop, mirroring the registrations in onStart, so none of
		// the receivers outlives the visible activity.
		// A bind still pending is undone too, so none is left behind and the next onStart binds.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Forgetting the views makes the next use look them up again; progressUpdater also stops
		// once seekBar is null.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * On connection the cache service is pointed at audio_cache.dat and asked to load
	 * Audio244581_cache.dat, and a first sync pass starts at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sBinder.reference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio244581_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio244581.this;
			cacheSyncTask.execute();
		}

		// A lost connection keeps the cacheService reference; only the flag and playlistLoader are
		// reset.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * True from a successful bindService call in onStart, set again on connection, and false after
	 * onStop or a lost connection.
	 */
	private boolean cacheBound;
	private CacheController playlistLoader;
	private LocalBroadcastManager localBroadcastManager;
	private Audio244581.CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the cache record of each playlist track with the files on disk and with the
	 * playback service on a background thread, returning whether any record changed. It reads the
	 * activity's fields through activity, which the starter sets before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio244581 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean refreshList = false;
			// Nothing to do without a playlist and a bound cache service; the result is then
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				// mobileAllowed gates whether a stored file still counts as valid, and wifiAllowed
				// whether queued downloads are restarted.
				boolean mobileAllowed = NetworkPolicy.isCacheAllowed();
				boolean wifiAllowed = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// isCurrentItem is read below only together with samePlaylist, so for another
					// playlist the compared item has no effect.
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							// Only tracks that already have a cache record are checked.
							if (activity.cacheService.isCacheLoaded(uri)) {
								// See whether the cached item is still in the same state (e.g. it could have been deleted while the app was in the background)
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved record stays saved only if mobileAllowed is true and its
								// non-empty file name resolves to an existing file in the cache
								// path; otherwise it is marked unsaved.
								if (cacheItem.saved) {
									boolean cacheIsValid = mobileAllowed &&
											activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!cacheIsValid) {
										activity.cacheService.setCacheSaved(uri, false);
										refreshList = true;
									}
								} else {
									CacheState cacheState = cacheItem.state;
									// A finished download not yet marked saved becomes saved when
									// its file exists, or goes back to NONE when it does not.
									if (cacheState == CacheState.DOWNLOADED) {
										boolean cacheIsValid = mobileAllowed &&
												activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (cacheIsValid) {
											activity.cacheService.setCacheSaved(uri, true);
										} else {
											activity.cacheService.setCacheStatus(uri, CacheState.NONE);
										}
										refreshList = true;
									}
								}

								// Restart queued downloads
								CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when wifiAllowed is true, and
								// never for live streams or tracks that cannot be downloaded.
								if (wifiAllowed && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.downloadFile(item.uri);
										}
									}
								} else {
									// A record left PLAYING or STREAMING by a track that is not
									// the service's current one is set to STOPPED.
									if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
										// See whether the item is the active one
										if (!samePlaylist || !isCurrentItem) {
											activity.cacheService.setCacheStatus(uri, CacheState.STOPPED);
											refreshList = true;
										}
									}
								}
							}
							
							// Sync stream status
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setCacheStatus(uri, CacheState.STREAMING);
										refreshList = true;
									} else {
										activity.cacheService.setCacheStatus(uri, CacheState.PLAYING);
										refreshList = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setCacheStatus(uri, CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isCacheLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									boolean cacheIsValid = mobileAllowed &&
											activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!cacheIsValid) {
										activity.cacheService.setCacheSaved(uri, false);
										refreshList = true;
									}
								} else {
									CacheState cacheState = cacheItem.state;
									if (cacheState == CacheState.DOWNLOADED) {
										boolean cacheIsValid = mobileAllowed &&
												activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (cacheIsValid) {
											activity.cacheService.setCacheSaved(uri, true);
										} else {
											activity.cacheService.setCacheStatus(uri, CacheState.NONE);
										}
										refreshList = true;
									}
								}
							}
						}
					}
				}
			}
			return refreshList;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshList = (Boolean)result;
			if (!isCancelled() && refreshList) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	
	/**
	 * Updates the control bar from playback service broadcasts; broadcasts are ignored unless the
	 * service holds the same playlist as this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.STATE");
				intent.getIntExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
				// STATE holds a PlaybackState name; valueOf throws for a missing or unknown name.
				// Stopped resets the bar and clears the title unless it reads no_track, Preparing
				// shows the new track's title, Playing refreshes the whole bar, and Paused starts
				// the time blink.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once the seek bar has been found.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev693396.app725108.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			} else if ("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; with the service stopped, a title that
				// shows something other than no_track is cleared instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTitleText(text);
			} else if ("com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev693396.app725108.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}
	
	private TextView currentTimeView;
	/**
	 * Looks up the time view once and keeps it; without the view the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView totalTimeView;
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared against
	 * no_track to decide whether a new title may replace it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * True whenever the service is bound and holds the same playlist as this activity, whatever
	 * its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}

		return false;
	}
	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. With this
	 * playlist in the service the bar is enabled and, once the service is prepared, its maximum,
	 * position and total time come from the service and progressUpdater starts if playing;
	 * otherwise everything resets to 0:00 and no_track.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it shows nothing or no_track, so an error
					// message or a status set elsewhere stays.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from the service means no position is known, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					String timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it plays this playlist;
				// progress set by the code does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the elapsed time between visible and invisible; nothing happens
			// before the time view has been looked up.
			if (currentTimeView == null) {
				return;
			}
			if (timeBlinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			timeBlinkOn = !timeBlinkOn;
		}
	});
	private TextView titleView;
	private String statusText;
	/**
	 * Stops the blink and leaves the time visible; if the time view was never looked up nothing is
	 * stopped.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The activity's playlist; the manager receivers may replace it, and on connection it may
	 * become the service's own playlist object.
	 */
	private Playlist playlist;
	/**
	 * Shows the playlist, creating the adapter once and later only swapping its playlist, and
	 * scrolls back to the row stored under listIndex by savePlaybackState. With both playlist and
	 * service present it then handles autoplay; otherwise autoplay waits for the service
	 * connection.
	 */
	protected void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio244581));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences config = getPreferences(MODE_PRIVATE);
		if (config != null) {
			int scrollIndex = config.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit autoPlayTrack plays that track when the service is stopped, or paused on
			// a different playlist, and is cleared either way; without one, only a pending
			// autoplay starts track 0 under the same rule.
			if (autoPlayTrack < 0) {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference decides, defaulting to OFF when nothing is stored; the playlist, then
	 * the service, then OFF are consulted only when there is no preferences object. valueOf throws
	 * for a stored name that is not a RepeatMode.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences config = getPrefs();
		if (config != null) {
			repeatMode = RepeatMode.valueOf(config.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL; the stored name must be a
	 * PlaylistOrder constant.
	 */
	private PlaylistOrder getShuffleMode() {
		PlaylistOrder shuffleMode = null;

		SharedPreferences config = getPrefs();
		if (config != null) {
			shuffleMode = PlaylistOrder.valueOf(config.getString(SHUFFLE_MODE_KEY, PlaylistOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = PlaylistOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) and, with a
	 * playlist, its playback state name and current index, in this activity's private preferences;
	 * commit writes before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == -1) {
				lastPosition = 0;
			}
			SharedPreferences config = getPreferences(MODE_PRIVATE);
			if (config != null) {
				SharedPreferences.Editor editor = config.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);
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
	 * Shuffle and repeat modes live in this named preferences file, separate from getPreferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev693396.app725108.AudioActivity", Context.MODE_PRIVATE);
	}


	private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Switching to SHUFFLE reshuffles the activity playlist, and the service playlist too unless
	 * sharesOrderWith says they share one order, in which case the single shuffle serves both.
	 * Switching to SEQUENTIAL only changes the mode field here. The mode is then shown, persisted,
	 * and announced when a message is given; menu selections pass null.
	 */
	private void setShuffleMode(PlaylistOrder shuffleMode, String nameSelectedMsg) {
		// Change the shuffle mode and save the new state for restoration
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == PlaylistOrder.SHUFFLE) {
				boolean mainNotCurrent = true;
				if (playlist != null) {
					if (servicePlaylist.sharesOrderWith(playlist)) {
						mainNotCurrent = false;
					}
				}
				if (mainNotCurrent) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences config = getPrefs();
		if (config != null) {
			SharedPreferences.Editor editor = config.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (nameSelectedMsg != null && nameSelectedMsg.length() > 0) {
			showToast(nameSelectedMsg);
		}
	}

	/**
	 * Sets the mode on the service and the activity playlist, updates the indicator and persists
	 * it; the control bar button passes a message to announce, the menu passes null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String nameSelectedMsg) {
		// Change the repeat mode and save the new state for restoration
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences config = getPrefs();
		if (config != null) {
			SharedPreferences.Editor editor = config.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (nameSelectedMsg != null && nameSelectedMsg.length() > 0) {
			showToast(nameSelectedMsg);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmed tintColor, SHUFFLE keeps its current icon in
	 * normalColor; the color tells on from off.
	 */
	private void updateShuffleIndicator(PlaylistOrder order) {
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int newColor;
			switch (order) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = tintColor;
				break;
			case SHUFFLE:
				newColor = normalColor;
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
	 * icon, both in normalColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int newColor;
			switch (repeatMode) {
			case OFF:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newColor = tintColor;
				break;
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newColor = normalColor;
				break;
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				newColor = normalColor;
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast so quick mode toggles replace the message instead of queuing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Ids for the managed dialogs and the context menu groups; onContextItemSelected chooses its
	 * action by group id, so the group values must stay distinct. GROUP_PLAY_PAUSE pauses and
	 * GROUP_PAUSE resumes.
	 */
	final public static int DIALOG_GETTING_TRACK_INFO = 3;
	final public static int DIALOG_TRACK_INFO = 2;
	final public static int GROUP_TRACK_INFO = 6;
	final public static int GROUP_RINGTONE = 1;
	final public static int GROUP_NOTIFICATION = 2;
	final public static int GROUP_ALARM = 3;
	final public static int GROUP_SHARE = 4;
	final public static int GROUP_PLAY = 14;
	final public static int GROUP_PAUSE = 15;
	final public static int GROUP_PLAY_PAUSE = 16;
	final public static int GROUP_PLAY_STOP = 17;
	final public static int GROUP_PLAY_RESTART = 18;
	final public static int GROUP_PREPARE = 11;
	final public static int GROUP_DOWNLOAD = 12;
	final public static int GROUP_DELETE = 19;
	final private static int GROUP_DELETE_CACHE = 13;
	/**
	 * Created with the activity, so posted work runs on the main thread: dialog removal, toasts
	 * and the track info time-out.
	 */
	private final Handler handler = new Handler();

	private int autoPlayTrack = -1;
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Coming back from the background, an expandable playlist follows the manager's last recorded
	 * status: EXPANDED expands again and SAVED reloads the file with the one-day age limit of
	 * 86,400,000 ms; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.isAdsEnabled();
			PlaylistStatus status = Audio244581_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24*60*60*1000;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * The banner is placed again once the delayed ad load finishes.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBannerAd(this, contentAdLayout);
	}

	/**
	 * Fills DIALOG_TRACK_INFO from the trackInfo fields, and for DIALOG_GETTING_TRACK_INFO starts
	 * the lookup for pendingTrackItem each time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (heading, divider line and text) is shown only when its field has text
			// and hidden with GONE otherwise; a missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String displayText = trackInfoTitle;
					if (displayText == null ||
						displayText.length() == 0) {
						displayText = getString(R.string.track_has_no_title);
					}
					view.setText(displayText);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a post to the scroll view, so it
						// runs after the new text has been laid out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are queried only when the uri differs from lastBadHtml, the last
				// one that failed; a repeat of a failed stream shows the dialog at once with empty
				// metadata.
				boolean isLiveStream = trackItem.type.isLiveStream();
				if (isLiveStream) {
					String streamHtml = trackItem.uri;
					if (isNewHtml(streamHtml)) {
						pendingTrackItem = trackItem;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackMetadata metadata) {
								lastBadHtml = null;
								showTrackInfo(trackItem, metadata);
							}

							@Override
							public void onTrackInfoFailed(String html) {
								lastBadHtml = html;
								showTrackInfo(trackItem, TrackMetadata.empty());
							}
						};
						LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{streamHtml});
						
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					// The file's tags fill the dialog; a file whose tags can't be read shows the
					// item's own title and description.
					MetadataCallback callback = new Audio244581_TrackTagsCallback(this, trackItem);
					Runnable fallback = new Audio244581_TrackInfoFallback(this, trackItem);
					// Files and assets are read by a tag task; this 30,000 ms time-out is posted
					// first, and cancelTrackInfoTimer removes it.
					handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);

					// Bundled tracks are read straight from the assets
					boolean useAssetTask = trackItem.isAsset();
					if (useAssetTask) {
						AssetInfoTask task = new AssetInfoTask(callback, fallback);
						currentTask = task;
						try {
							String uri = trackItem.uri;
							String folder = playlist.folder;
							// Assets sit under the playlist folder when it has one: folder a and
							// uri b.mp3 give a/b.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							cancelTrackInfoTimer();
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio244581.this, getString(R.string.error_getting_track_info, trackItem.uri), Toast.LENGTH_LONG).show();
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback, fallback);
						currentTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Without a pending item the error toast and the dialog removal are posted the
				// same way.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio244581.this, R.string.error_no_track, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 30,000 ms, 30 seconds, for a file or asset lookup; live stream lookups post no time-out.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;
	// A file lookup that takes too long ends with Audio244581_TrackInfoFailure's message
	private final Runnable trackInfoTimeout = new Audio244581_TrackInfoFailure(this);

	/** Ends the file lookup: its time-out is dropped and the finished request forgotten. */
	void cancelTrackInfoTimer() {
		handler.removeCallbacks(trackInfoTimeout);
		currentTask = null;
		// pendingTrackItem is cleared too, so onSaveInstanceState no longer saves a request that
		// has ended.
		pendingTrackItem = null;
	}

	/** The dialog opens at the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The dialog is built anew, so it shows the new values. */
	void scheduleTrackInfoRefresh() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; null counts as not new.
	 */
	private boolean isNewHtml(String streamHtml) {
		if (streamHtml != null && !streamHtml.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Clears the task state at once, then posts the dialog work to the main thread: the progress
	 * dialog goes, the fields are rebuilt and the info dialog opens scrolled to the top. Metadata
	 * other than TrackMetadata.empty() adds the stream title below the item title after two line
	 * breaks, plus a block of listener and bitrate lines; artist, album and year are empty on this
	 * path.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set display fields from track information
					String shoutcastStr = "";
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (trackInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 reads as offline and any other value as online.
						String status = getString(
								trackInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline
								);
						shoutcastStr = status + newline + getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) + newline + getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + newline + getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners) + newline + getString(
										R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStr;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With this playlist in the service, next is the service's skip action; otherwise only the
	 * list's current marker moves, counted as a manual advance, and no playback starts.
	 */
	private void playNextTrack() {
		if (isCurrentPlaylistPlaying()) {
			Intent intent = new Intent(
					audioService.getActionSkip(), null,
					this, audioService.getClass());
			startService(intent);
		} else {
			if (playlist != null) {
				playlist.moveNext(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Marks index current, then plays it through the service if the adapter has an item there. The
	 * service gets the activity playlist with its error count reset and autostart off; if not yet
	 * bound, the same play intent is also used to bind, and the bar refreshes on connection
	 * instead of now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoStart(false);

				final Intent intent = new Intent(
						audioService.getActionPlay(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", index);
				startService(intent);
				// The title view is looked up again on the next setTitleText.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Mirror of playNextTrack: the service's rewind action, or moving the list's marker back.
	 */
	private void playPreviousTrack() {
		if (isCurrentPlaylistPlaying()) {
			startService(new Intent(
					audioService.getActionRewind(), null,
					this, audioService.getClass()));
		} else {
			if (playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isCurrentPlaylistPlaying()) {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time, then posts itself again after 1000 ms while the
	 * service plays; it ends once playback stops, the service reference is gone or onStop clears
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Keep updating position
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}; 

	/**
	 * Gives audio_event.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * On connection the activity takes the service's playlist object when it is the same,
	 * non-empty playlist, so both work on one instance; an empty or missing service playlist is
	 * replaced by the activity's. Autoplay requested before the service was ready runs here, then
	 * the indicators show the stored modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			audioService = (AudioService) sBinder.reference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;

							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
					}

					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Track whose info lookup is running or about to run; saved in the instance state so a
	 * recreated activity can pick it up.
	 */
	AudioItem pendingTrackItem;

	boolean showingTrackInfo;
	/**
	 * bindRequested covers the time between bindService and onServiceConnected, so onStart does
	 * not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches read by the context menu builder and its handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;

	/**
	 * Content view of the track info dialog, set in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose lookup failed, compared by isNewHtml; volatile so a write
	 * from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Track info is an AlertDialog over trackInfoView, and closing it by button or cancel clears
	 * showingTrackInfo. The progress dialog's cancel stops the running task, drops its time-out
	 * and removes the dialog so the next show builds and prepares it anew; with no task running
	 * cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (currentTask != null) {
						currentTask.cancel(true);
						cancelTrackInfoTimer();
						removeDialog(Audio244581.DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	private boolean timeBlinkOn = false;


	// Tint color
	private int normalColor = 0xDfffffff;
	private int tintColor = 0xDfffffff;
	/**
	 * Sets normalColor from the given color, or for -1 from the toolbar theme's control color
	 * (keeping the previous value if there is no toolbar theme), then derives tintColor as its
	 * dimmed form. Playback buttons, title and times take normalColor; the shuffle and repeat
	 * indicators take tintColor until their update methods recolor them.
	 */
	private void applyToolbarColors(int parentColor) {
		// If the parent color is custom then use that as the tint color
		int color = parentColor;
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}
		tintColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), normalColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(normalColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last swatch color applied to the control bar background.
	 */
	private int toolbarColor;
	/**
	 * -1 means no swatch color: the background stays, but the control colors are still derived
	 * from actualColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int actualColor) {
		if (color != -1) {
			// Apply the swatch color to the music controls background
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(actualColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Read from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Binds the playback service with the START action unless bound or already binding, binds the
	 * cache service, registers each receiver not yet registered, and refreshes the bar; each step
	 * has its counterpart in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			final Intent intent = new Intent(
					"com.mivorio.dev693396.app725108.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev693396.app725108.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns true when the bind is under way, so cacheBound guards against a
			// second bind before the connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev693396.app725108.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev693396.app725108.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev693396.app725108.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev693396.app725108.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev693396.app725108.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// The bar is refreshed with whatever service reference is kept; the connection refreshes
		// it again once bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set by playbackConnection and cleared in onDestroy; handlers check it for null before use.
	 */
	private AudioService audioService;
}
