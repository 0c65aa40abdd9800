/*
 * Background service that restores a saved cache index. onHandleIntent reads the serialized map
 * named by the FILENAME extra and registers it with AudioCacheService. It then replies with one
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The static read is also called
 * by AudioCacheUpdater.
 */
package com.miritix.akon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the {@link AudioCacheMap} saved in FILENAME in the app's files directory and registers
 * it with {@link AudioCacheService#putCache} under that name. It broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras, so MERGE_AND_DELETE goes back as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Static and package-private, so the updater can read a file without starting this service; it
     * throws instead of reporting, which leaves the caller to choose the reply.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            // Runs even when readObject or the cast fails.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
        // Stays LOADED unless a catch below replaces it; the map is registered only when reading
        // succeeds.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // ClassCastException covers a file that holds some other serialized object.
            result = "ERROR";
        }
        FileDownloader.reply(this, new Intent("com.miritix.akon.AudioCacheLoader.broadcast." + result), intent);
    }
}
