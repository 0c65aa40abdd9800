/*
 * Deletes the file at the first path on a background thread and passes File.delete's answer to the
 * listener on the UI thread.
 */
package com.miritix.akon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports on the UI thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read; false means nothing was removed, as for a missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onResult(result);
    }
}
