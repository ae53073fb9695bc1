package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a map of the cache service's registry to its file and reports the outcome. It is started
 * as a foreground service, so it shows the cache's notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev693396.app725108.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later, a service started with startForegroundService has to call
        // startForeground soon after it starts.
        AudioCacheUpdater.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A filename with no registered map is reported as ERROR and its file is left alone.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write is only logged, and the outcome stays ERROR.
                e.printStackTrace();
            }
        }
        // The outcome is the last part of the action: SAVED or ERROR.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
