/*
 * Deletes the given paths on a background thread and hands a single combined result to a
 * DeleteCallback on the main thread.
 */
package com.velleto.songsofadele;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean allDeleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all the result stays true.
        boolean allDeleted = true;
        for (String path : paths) {
            // A failed delete does not stop the loop: every remaining path is still tried, and
            // only the flag records the failure.
            if (!new File(path).delete()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onComplete(allDeleted);
    }
}
