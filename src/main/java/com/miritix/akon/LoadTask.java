/*
 * Keeps the listener given at construction and hands it the subclass's doInBackground result in
 * onPostExecute, which AsyncTask runs on the main thread.
 */
package com.miritix.akon;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The subclass finds the TrackMetadata on a background thread;
 * the listener gets it, or null, on the main thread. A cancelled task calls no listener.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final OnlineMetadataListener listener;

    protected LoadTask(OnlineMetadataListener listener) {

        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {

        // A null listener is allowed; the result is then dropped.
        if (this.listener != null) {

            this.listener.onCheckComplete(metadata);
        }
    }
}
