package com.mivorio.dev693396.app725108;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted, so deleting twice still reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback can touch views.
        callback.onDeleted(success);
    }
}
