package com.mivorio.dev693396.app725108;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files: the app's own folder on shared storage.
 */
final class StorageUtils {
    /**
     * The cache directory is only usable while shared storage reports mounted.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static File getCacheDirectory() {
        // Only builds the path. Nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev693396.app725108/cache/audio");
    }

    private StorageUtils() {
    }
}
