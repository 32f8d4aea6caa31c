package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.AsyncTask;

// SKELETON
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    public DeleteFileTask(Callback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
