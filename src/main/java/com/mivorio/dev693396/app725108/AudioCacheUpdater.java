/*
 * Marks a finished download in a named cache file. It updates the map registered for that file in
 * AudioCacheService when there is one, and otherwise the map read from disk, then writes the map
 * back. The outcome goes out as a local broadcast ending in SAVED or ERROR, carrying all of the
 * request's extras. The static startForeground also supplies the notification that AudioCacheSaver
 * uses.
 */
package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and reports the outcome
 * with the download's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev693396.app725108.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** A service started with startForegroundService shows the cache's notification. */
    static void startForeground(Service service) {
        // Services are started with startForegroundService only from Android 8.0 on, and such a
        // service must call startForeground soon after it starts, so earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // Any other action does no work and reports ERROR.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a new empty map, and the write below creates the
                        // file.
                        map = new AudioCacheMap(null);
                    }
                }
                // The path and the saved flag are set before setStatus, so a status listener
                // already sees them when it is told of DOWNLOADED.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives the receiver the key, the path and the file name.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
