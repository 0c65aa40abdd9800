/*
 * Declares only the listener type through which the cache map reports entry state changes.
 */
package com.miritix.akon;

/**
 * What the audio cache offers its clients; {@link AudioCacheService} is the implementation.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an entry's {@link CacheItem.CacheState}.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
