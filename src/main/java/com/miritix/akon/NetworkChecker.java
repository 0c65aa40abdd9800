/*
 * Answers three yes/no questions from ConnectivityManager's active network and Environment's
 * external storage state.
 */
package com.miritix.akon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the external storage that holds the audio cache can be used.
 */
final class NetworkChecker {

    static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }

    /** The cache directory can be written. */
    static boolean canQueueDownloads() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The cache directory can be read. */
    static boolean canCheckAudioCache() {
        // A read-only mount counts as readable but not writable.
        return canQueueDownloads() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
