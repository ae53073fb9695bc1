package com.mivorio.dev693396.app725108;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Static registry of maps by cache filename, shared by every instance of the service and
	 * reachable from other classes through getCacheMap. It is created lazily on the first put.
	 * ConcurrentHashMap takes neither null keys nor null values, which is why putCacheMap removes
	 * the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Set to the current time on every status change, plain load and merge; hasChangedSinceSave
	 * compares it with lastSavedTime. Both start at 0, so nothing counts as changed until the
	 * first stamp.
	 */
	private long lastChangedTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in flight. Example: a change at 1000
	 * ms and a save at 1500 ms mean no save is needed; a further change at 2000 ms makes one due
	 * again.
	 */
	private long lastSavedTime;
	/**
	 * Name of the cache file the cache field belongs to, empty until selectCache runs. It goes
	 * into every download intent, and FileDownloaderReceiver compares it with the name sent back
	 * to tell downloads for this file from downloads for a file the user has switched away from.
	 */
	private String currentFileName = "";
    /**
     * File whose save is in flight. startSaver sets it before starting the saver, and any saver
     * result for this name clears it; while it is set, a second save of the same name is skipped.
     */
    private String savingFileName;

	/**
	 * File whose plain load is in flight. startLoader sets it and skips a request for the same
	 * name; loader results for this name clear it. Merge loads from requestLoad never set it.
	 */
	private String loadingFileName;
	/**
	 * A load waiting on a save: after any saver result for the file in flight, a non-empty value
	 * here is loaded and then cleared. startLoader and a plain LOADED for this name also clear it.
	 */
	private String queuedFileName = "";
	private NotificationManager notificationManager;
	/**
	 * Keys (source URIs) of downloads this service started or saw start for the current file. It
	 * is set back to null when the last key is removed, so every reader goes through isPending,
	 * which treats null as empty. A key here means its finish must lower activeDownloads.
	 */
	private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates rewrite the single download notification and keep
     * the title, icon and flags set at creation.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional listener that statusListener calls after broadcasting each status change; when it
     * is null only the broadcast goes out.
     */
    private CacheController.StatusListener listener;

    /**
     * Handed to every map the service adopts. A delete reported by the map becomes a DELETED
     * broadcast on success, or an ERROR broadcast whose message names the path on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

	/**
	 * The map for currentFileName. It is replaced when the service switches files or merges in
	 * another cache, and set to null in onDestroy, after which the public accessors return their
	 * defaults.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Ignores a null or empty filename. A non-null map is stored or replaces the old one; a null
	 * map removes the entry.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

    /**
     * Handles the FileDownloader broadcasts. An event is acted on only if it names the current
     * cache file or its URI already has an entry in the current map. Receivers registered with
     * LocalBroadcastManager run on the main thread.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same file was selected, because
            // queuePendingDownload stamps currentFileName into the request and the downloader's
            // broadcast carries it back.
            boolean currentFile = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item as downloading and records its key as pending. The set
                    // ignores a repeat, so a second DOWNLOADING for the same URI adds nothing.
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((currentFile || cache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.TO_PATH");
                        // The item is flagged as cached and then moved to DOWNLOADED, so after
                        // this event the map shows the file as present.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // When autoplay was asked for, the PendingIntent given to download() is
                        // sent now that the file exists. A PendingIntent that was cancelled in the
                        // meantime is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before removePending, because after removal
                        // isPending(fromUri) would be false and a pending download for another
                        // file would never lower the count.
                        boolean activeDownload = currentFile || isPending(fromUri);
                        pendingDownloads = removePending(pendingDownloads, fromUri);
                        // DOWNLOADED goes out before decrementActive, so listeners hear of the
                        // file before a possible save and the removal of the foreground
                        // notification.
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            decrementActive();
                        }
                     }

                    // A download for another cache file is recorded in that file by the updater
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.TO_PATH");
                        // Runs whenever the download named another cache file, even if the URI is
                        // also in the current map, so one event can update the current map and
                        // also be sent to the updater. Example: current file "a", download stamped
                        // "b" with URI u in both maps: u is marked here and the updater records it
                        // in "b".
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent switchIntent = new Intent("com.mivorio.dev693396.app725108.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied, autoplay ones
                                // included; the three puts that follow then set the names the
                                // updater reads the file, key and path from.
                                switchIntent.putExtras(intent.getExtras());
                            }
                            switchIntent.putExtra("com.mivorio.dev693396.app725108.extra.AUDIO_CACHE_FILENAME", filename);
                            switchIntent.putExtra("com.mivorio.dev693396.app725108.extra.KEY", fromUri);
                            switchIntent.putExtra("com.mivorio.dev693396.app725108.extra.PATH", toPath);
                            // The updater replies with AudioCacheUpdater broadcasts, which
                            // AudioCacheUpdaterReceiver matches by key against the pending set.
                            ContextCompat.startForegroundService(AudioCacheService.this, switchIntent);
                        }
                    }
                 }
            }
            // Progress touches only the notification; the map and the pending set stay unchanged.
            if ("com.mivorio.dev693396.app725108.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        // Both default to 0 when the extra is missing, which gives an empty bar
                        // with no total.
                        long bytesRead = intent.getLongExtra("com.mivorio.dev693396.app725108.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev693396.app725108.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.TO_PATH");
                        String toFilename = "";
                        if (toPath != null) {
                            toFilename = toPath;
                            // Keeps the text after the last '/' or, when there is none, after the
                            // last '\'. Example: "/files/cache/song.mp3" becomes "song.mp3",
                            // "dir\song.mp3" becomes "song.mp3", and "song.mp3" stays as it is.
                            int separatorIndex = toFilename.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toFilename.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                toFilename = toFilename.substring(separatorIndex + 1);
                            }
                        }

                        // setProgress takes ints, so the byte counts are cast. Example: 500000 of
                        // 2000000 bytes shows a quarter-filled bar. The builder is shared, so this
                        // text and progress carry into the next build.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();
                        // Same id as the notification passed to startForeground in download(), so
                        // this updates the foreground notification in place instead of adding a
                        // second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                 }
            }
            // Cancel marks the item as cancelled. The pending entry is removed and the count
            // lowered only for the current file or a pending key, since only those were counted.
            if ("com.mivorio.dev693396.app725108.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (currentFile || isPending(fromUri)) {
                            pendingDownloads = removePending(pendingDownloads, fromUri);
                            decrementActive();
                        }
                     }
                }
            }
            // With a message, the one-argument broadcastErrorMessage puts the text in the FILE
            // extra; without one, broadcastError sends an empty FILE. Neither includes the URI.
            if ("com.mivorio.dev693396.app725108.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPending(fromUri)) {
                            pendingDownloads = removePending(pendingDownloads, fromUri);
                            decrementActive();
                        }
                    }
                }
            }
         }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFileName, so a late result
     * for an earlier save is ignored. Each outcome clears savingFileName so that name can be saved
     * again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only success stamps lastSavedTime. After a cancel or error
                    // hasChangedSinceSave stays true, so the next saveCurrentCache tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader clears queuedFileName itself when it starts that name; the
                        // clear that follows covers the case where startLoader skipped it because
                        // the name was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks results of requestLoad, which merge
     * another file into the current cache; other results answer a plain load started by
     * startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then delete the loaded file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // Only acts if a map is registered under the loaded name; without one,
                            // nothing is merged, deleted or broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.cacheMapListener = mapListener;
                                    map.statusListener = statusListener;
                                    // merge is called on the loaded map with the current map as
                                    // argument. Skipping it when both are the same object keeps a
                                    // map from being merged with itself.
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    // The merged map is registered under the current name so the
                                    // registry and the cache field hold the same object; otherwise
                                    // the next save of currentFileName could write the old map.
                                    putCacheMap(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored, as the empty
                                // callback shows.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Stores notfound_ plus the name in the service's preferences,
                                // which requestLoad checks, so a merged and deleted file is not
                                // asked for again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamped so hasChangedSinceSave is true and the next
                                // saveCurrentCache writes the merged map.
                                lastChangedTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only if it is still the selected file. A result
                        // for a file the user has since switched away from is dropped, and that
                        // file can be loaded again.
                        if (filename.equals(currentFileName)) {
                            // currentFileName equals the loaded name here, so selectCache adopts
                            // the registered map and, with true, merges the previous in-memory map
                            // into it. If no map is registered, selectCache makes an empty one and
                            // calls startLoader, which skips the call while loadingFileName still
                            // holds this name, since it is cleared only after.
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only a cancel for the load in flight is reported; one for another name is ignored.
            if ("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // For a merge request the file is only marked as not found, with no broadcast, so
            // requestLoad stops asking for it. For a plain load an error goes out only if it is
            // the load in flight.
            if ("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors of merge requests are dropped and the file is not marked, so a later
            // requestLoad may try it again.
            if ("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished for a cache file other than the
     * current one. Events are matched by key only. Example: a download for file "a" is queued and
     * the user switches to "b"; its URI is not in the new map, so the downloader receiver leaves
     * it pending and this receiver lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Both branches announce DOWNLOADED, but only a pending key is removed and
                    // lowers the count. When the downloader receiver already handled the key
                    // because it was in the current map, this sends DOWNLOADED again without
                    // touching the count.
                    if (isPending(key)) {
                        pendingDownloads = AudioCacheService.removePending(pendingDownloads, key);
                        broadcastDownloaded(key, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancel and error from the updater only release the pending entry and the count; the
            // item state and the other file's map are left alone.
            if ("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads = AudioCacheService.removePending(pendingDownloads, key);
                        decrementActive();
                    }
                }
            }
            if ("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads = AudioCacheService.removePending(pendingDownloads, key);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * A null receiver means it is not registered: onCreate registers it only when null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

	/**
	 * Installed on every map the service adopts. Each status change stamps lastChangedTime, so any
	 * change makes a save due, then broadcasts STATUS_CHANGE and finally tells the optional
	 * listener.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
		}
	};

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the notification channel and the map, then registers the four receivers with the
	 * local broadcast manager; results from the worker services reach this instance only after
	 * this runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating one that already exists
        // does not make a duplicate. The id must match the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is null or the shared EMPTY instance, so the service always
        // starts with its own map before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
		}
		cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.ERROR");
            // Every AudioCache broadcast this class sends also adds CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight markers start empty when the receivers are registered, so no
                // earlier name blocks a new save or load.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev693396.app725108.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	/**
	 * Unregisters first so no result arrives during teardown, then starts a save if anything
	 * changed since the last one. The map's listeners are cleared before the field is dropped
	 * because the map may still be reachable through the static registry and must not call into
	 * this destroyed service.
	 */
	@Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
		if (cache != null) {
			cache.statusListener = null;
            cache.cacheMapListener = null;
        }
        cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
	 * when no name is given. SET_ITEM does nothing. DOWNLOAD and DELETE take the key from the
	 * FROM_URI extra.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
        if (!action.equals("com.mivorio.dev693396.app725108.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev693396.app725108.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.ONLY_IF_CHANGED", false);
                // Example: with ONLY_IF_CHANGED set and both timestamps at 0, hasChangedSinceSave
                // is false and no save starts; without the flag the save runs regardless of
                // changes.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev693396.app725108.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
                startLoader(filename);
            } else if (action.equals("com.mivorio.dev693396.app725108.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            } else if (action.equals("com.mivorio.dev693396.app725108.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra(
                        "com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT");
                download(key, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev693396.app725108.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
                deleteCachedFile(key);
            }
        }
		// START_NOT_STICKY means the system does not recreate the service after killing it if no
		// new start command is pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind on later binds instead of onBind.
		return true;
	}

    /**
     * Built once on the "audio_cache" channel. Ongoing and alert-once, so the repeated progress
     * updates neither re-alert the user nor let the notification be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Looks up the registry for filename. If no map is registered, an empty one becomes current,
     * is registered and a load is started to fill it. If a map is found it is adopted, and with
     * remove true the previous current map is merged into it first. currentFileName is set last in
     * both cases.
     */
    private void selectCache(String filename, boolean remove) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = statusListener;

            putCacheMap(filename, this.cache);
            startLoader(filename);
        } else {
            cache.cacheMapListener = mapListener;
            cache.statusListener = statusListener;
            if (remove) {
                if (this.cache != null && cache != this.cache) {
                    cache.merge(this.cache);
                }
            }
            this.cache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Saves under currentFileName only when something changed since the last successful save;
     * startSaver also skips an empty name or a save already in flight.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save does not count.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

	/**
	 * Static so it can take any Context. The preferences file is named after the class's simple
	 * name, the same file isMarkedNotFound reads, and apply writes the change asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

    /**
     * All AudioCache events go through LocalBroadcastManager, so they reach only receivers inside
     * this app's process. The status is sent as its enum name.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is an empty string, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in the FILE extra, unlike the two-argument form, which uses ERROR_MESSAGE
     * for the text and FILE for the key.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use, since removePending sets the field to null whenever the set
     * empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe on a null set and a null key, both of which give false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Number of downloads queued by download() and not yet finished. decrementActive keeps it from
     * going below zero.
     */
    private int activeDownloads;

    /**
     * Example: two downloads give a count of 2; the first finish drops it to 1 and the service
     * stays in the foreground; the second drops it to 0, so a save starts if the map changed and
     * stopForeground(true) also removes the notification. A finish this instance never counted
     * leaves the count at 0.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

	/**
	 * Same guard as startSaver against an empty name or a name already being saved, always using
	 * the current map.
	 */
	private void saveCache(String path) {
        if (path != null && path.length() > 0 && !path.equals(savingFileName)) {
            startSaver(path, cache);
        }
	}

	/**
	 * The intent carries only the filename; the map is put in the static registry under that name
	 * just before. savingFileName is set before the saver starts, so a second call before the
	 * result arrives is skipped.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saverIntent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
	}

    /**
     * Skips an empty name and a name already loading. Loads are started with startService, unlike
     * saves and updater work, which use startForegroundService.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
            loadingFileName = filename;

            startService(loaderIntent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

	/**
	 * Downloads into the cache with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, the file is already cached and present, or a
	 * new download was queued. Returns false with no map, an empty key or no storage available. A
	 * key flagged as cached whose file is gone is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips the cached check, so the file is fetched again even if present.
            if (!overwrite && cache.isCached(fromUri)) {
                String cachedPath = cache.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev693396.app725108.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Makes sure the cache directory exists before a path inside it is created. mkdirs
                // returns false when the directory already exists, so its result is not used.
                new File(cache.getDirectory()).mkdirs();
                // The new path is stored in the map before the downloader starts, because
                // queuePendingDownload reads it back through getPath for the TO_PATH extra.
                String newPath = cache.createPath(fromUri);
                cache.setPath(fromUri, newPath);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download that is queued is counted and goes to the foreground. Each
                // decrementActive call lowers this count by one.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // Adds the key to the pending set, so a second download() for the same key returns
                // at the isPending check without counting it twice.
                queuePendingDownload(fromUri, autoPlay, autoPlayIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the FileDownloader request. OVERWRITE is always false here because download() has
     * already decided whether to fetch. AUDIO_CACHE_FILENAME ties the download to the file that is
     * current now, and text/html responses are listed as unacceptable.
     */
    private void queuePendingDownload(String fromUri, boolean autoPlay, PendingIntent autoPlayIntent) {
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.mivorio.dev693396.app725108.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev693396.app725108.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.dev693396.app725108.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.mivorio.dev693396.app725108.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        if (unacceptableMimeTypes != null) {
            intent.putStringArrayListExtra("com.mivorio.dev693396.app725108.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
        }
        startService(intent);
        addPendingDownload(fromUri);
    }

    /**
     * Static and returns the set to use: null once the last key is gone, so callers must assign
     * the result. Example: {a} minus a gives null; {a, b} minus a gives the same set holding b.
     */
    private static Set<String> removePending(Set<String> set, String key) {
        if (set != null) {
            set.remove(key);
            if (set.size() == 0) {
                set = null;
            }
        }
        return set;
    }

    /**
     * Returns true whenever the key is flagged as cached, whether a delete was started, the file
     * was already gone or the path was empty; false with no map, an empty key, no storage, or a
     * key not cached. A missing file is marked uncached and READY at once, with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (cache.isCached(key)) {
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Runs after the delete finishes and reads the cache field at that moment,
                        // so it updates whichever map is current then. On success the item goes
                        // back to READY as uncached and DELETED is broadcast.
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        };
                        new FileDeleteTask(callback).execute(path);
                        return true;
                    } else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

	/**
	 * Switching to the current name does nothing. With a current name, its map is registered and
	 * saved, then the new file is selected with no merge, so both maps stay separate. With no
	 * current name, this is the first selection and whatever the unnamed map gathered is merged
	 * into a registered map for the new file.
	 */
	public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            // Reached when a current file was saved above or when there is no map at all. Example:
            // current "a", switch to "b": "a" is saved; a registered "b" map is adopted as it is,
            // otherwise an empty one is made and loaded.
            selectCache(filename, false);
        }
	}

	// Loads another cache file so that it is merged into the current cache and then deleted
	public final void requestLoad(String filename) {
        // Skips a file already marked as not found and the current file, which would otherwise be
        // merged into itself. loadingFileName is not set, so this neither blocks nor is blocked by
        // a plain load; the loader replies with MERGE_AND_DELETE true.
        if (filename.length() > 0) {
            if (isMarkedNotFound(filename) || filename.equals(currentFileName)) {
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev693396.app725108.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev693396.app725108.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
	}

    /**
     * Reads the flag markNotFound writes; an unmarked name gives false.
     */
    private boolean isMarkedNotFound(String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Each accessor delegates to the current map and returns a neutral default when there is none,
     * as after onDestroy.
     */
    public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		} else {
			return false;
		}
	}

	/**
	 * True when the map has any entry for the key, cached or not, which is the test the downloader
	 * receiver uses to accept events.
	 */
	public final boolean isCacheLoaded(String key) {
		if (cache != null) {
			return cache.contains(key);
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty string with no map.
	 */
	public final String getCachePath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		} else {
			return "";
		}
	}

	/**
	 * Returns CacheItem.empty() with no map, so callers get an item object instead of null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

    /**
     * Status changes made on the map may reach statusListener, which stamps lastChangedTime and
     * broadcasts them.
     */
    public final void setCacheStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Maps the saved flag onto the map's cached flag for the key.
     */
    public final void setCacheSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setCached(key, saved);
        }
    }

	/**
	 * No-op with no map.
	 */
	public final void setCacheProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	/**
	 * Only a key that is QUEUED or DOWNLOADING is sent to FileDownloader as a CANCEL request with
	 * a timestamp and the current file name. Nothing changes here; the item state, pending set and
	 * count are updated in the downloader receiver's CANCELLED branch if such a broadcast arrives.
	 */
	public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev693396.app725108.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev693396.app725108.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev693396.app725108.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
	}
}
