package com.mivorio.dev693396.app725108;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final MetadataCallback callback;
    private final Runnable failure;

    public StreamInfoTask(MetadataCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map makes a plain request for the remote URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths, after read has taken all the tags.
                retriever.release();
            } catch (IOException e) {
                // Nothing was left open.
            }
        }
    }

    /** The file's tags; a file without tags gives empty ones. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so TrackInfo fields from read are never null.
        return value != null ? value : "";
    }

    /** Tags go to the callback; a file that could not be read runs the failure instead. */
    static void report(TrackInfo trackInfo, MetadataCallback callback, Runnable failure) {
        if (trackInfo != null) {
            callback.onInfoFetched(trackInfo);
        } else {
            failure.run();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread, so the callback and the failure may touch views.
        report(trackInfo, callback, failure);
    }
}
