package com.garnevia.lagudidikempotoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
