/*
 * Holds one cache record per track uri: whether a downloaded copy is saved, its file name, its
 * state and its progress. Setters create records on demand, getters fall back to an empty record,
 * and setStatus reports each change to the status listener. read and write store the map as JSON,
 * and merge combines two maps, deleting duplicate downloaded files.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the remote tracks, keyed by uri, kept in a file in the app's files folder.
 */
public class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheMapListener cacheMapListener;
    CacheController.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the setters throw on a null key, while contains,
     * getItem and getPath check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheMapListener listener) {
        cacheMapListener = listener;
    }

    /**
     * Returns the key's record, adding a blank one on first use.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown key gets the fallback from CacheItem.empty() instead of null, so isCached and
        // getStatus need no null check.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    boolean isCached(String key) {
        return getItem(key).saved;
    }

    void setCached(String key, boolean saved) {
        item(key).saved = saved;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    String getDirectory() {
        return StorageUtils.getCacheDirectory().getPath();
    }

    /** A new path in the cache folder for a uri; the uri's hash keeps two tracks of one name apart. */
    String createPath(String key) {
        // Example: a key ending in /music/song.mp3 gives the hex of the key's hashCode, a dash and
        // song.mp3, under the cache folder.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    void setPath(String key, String path) {
        // Only the file name is kept, so getPath rebuilds the full path against whatever
        // getDirectory returns at that time.
        item(key).fileName = new File(path).getName();
    }

    /** The path of a record's file, or of a file of the given name in the cache folder. */
    String getPath(String keyOrFileName) {
        CacheItem item = keyOrFileName != null ? items.get(keyOrFileName) : null;
        // With no record, the argument itself is taken as a file name, so getPath("a.mp3") gives
        // the cache folder plus a.mp3. A record whose fileName is null gives "".
        String fileName = item != null ? item.fileName : keyOrFileName;
        return fileName != null ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Takes in the other map's records. Where both have a downloaded file for a track, this map's
     * file is kept and the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Their record is taken when this map has none, or when only theirs has a saved file.
            // The record object itself then sits in both maps.
            if (mine == null || (!mine.saved && theirs.saved)) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.saved && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                String path = new File(getDirectory(), theirs.fileName).getPath();
                boolean deleted = new File(path).delete();
                if (cacheMapListener != null) {
                    cacheMapListener.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** Reads a map from the app's files folder; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, and it reaches the caller
        // unwrapped.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.saved = record.getBoolean("saved");
                // fileName is optional and becomes null when absent. saved, state and progress are
                // required, and a missing one throws JSONException.
                item.fileName = record.optString("fileName", null);
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and an unknown state name both become an IOException, so callers see
            // only I/O failures.
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null fileName makes put drop the key, and read turns the missing key back into
                // null.
                json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException("Could not write the cache", e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
