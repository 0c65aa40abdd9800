/*
 * Background service that persists a registered cache index. It looks the map up in
 * AudioCacheService by the FILENAME extra, serializes it to the app's private file of that name,
 * and replies with a SAVED or ERROR broadcast. Its static helpers, showForeground and write, are
 * shared with AudioCacheUpdater.
 */
package com.miritix.akon;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the {@link AudioCacheMap} registered under FILENAME to that file in the app's files
 * directory, then broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services, so each shows a quiet
     * notification on AudioCacheService's channel while it works.
     */
    static void showForeground(Service service) {
        // The id comes from the class name, so each service class always reuses the same
        // notification.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    /**
     * Serializes the map; concurrent writes of the same map wait for each other.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (map) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeObject(map);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first onHandleIntent, so the notification is up while every queued
        // request is handled.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR and becomes SAVED only after write returns; a name with no registered
        // map also gives ERROR.
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        FileDownloader.reply(this, new Intent("com.miritix.akon.AudioCacheSaver.broadcast." + result), intent);
    }
}
