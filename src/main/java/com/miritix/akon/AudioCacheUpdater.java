/*
 * Background service that records a finished download in a cache index that may not be loaded. It
 * takes the registered map, else reads the file with AudioCacheLoader.read, else starts an empty
 * map when the file is missing. It then applies the path, the downloaded flag and the DOWNLOADED
 * state to KEY, and writes the map with AudioCacheSaver.write.
 */
package com.miritix.akon;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * that file, else a new one), saves that map and broadcasts SAVED, or ERROR, with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a reply broadcast.
        if (!"com.miritix.akon.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.miritix.akon.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.akon.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its status listener hears of the change and
            // its other users see it at once.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; an unreadable or corrupt file ends
                    // in ERROR and is not overwritten.
                    map = new AudioCacheMap(null);
                }
            }
            // The order is path, flag, then state, so a status listener hearing DOWNLOADED finds
            // the path and flag already set.
            map.setPath(key, intent.getStringExtra("com.miritix.akon.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        FileDownloader.reply(this, new Intent("com.miritix.akon.AudioCacheUpdater.broadcast." + result), intent);
    }
}
