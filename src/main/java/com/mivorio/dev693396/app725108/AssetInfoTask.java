/*
 * Reads the tags of a bundled audio asset on a background thread and reports them on the main
 * thread. doInBackground reads them through StreamInfoTask.read. onPostExecute hands the result,
 * or null after a failure, to StreamInfoTask.report along with both callbacks.
 */
package com.mivorio.dev693396.app725108;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final MetadataCallback callback;
    private final Runnable failure;

    public AssetInfoTask(MetadataCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into a larger file, so the offset and length are needed
            // as well as the descriptor. Only the first descriptor passed in is read.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
                // The tags are read; a descriptor that won't close changes nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        StreamInfoTask.report(trackInfo, callback, failure);
    }
}
