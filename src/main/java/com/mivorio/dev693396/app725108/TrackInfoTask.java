package com.mivorio.dev693396.app725108;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details; the screen keeps the running one so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Progress is typed Void, so subclasses publish no progress.
     */
    public interface Callback {
        void onTrackInfoReady(TrackMetadata metadata);

        void onTrackInfoFailed(String html);
    }
}
