package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path) deletes it in the background and hands the
 * result to the callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A file that is already gone counts as a failure, as File.delete reports it.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
