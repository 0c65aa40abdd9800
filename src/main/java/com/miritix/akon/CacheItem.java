/*
 * Describes one cached remote file: a CacheState, whether the copy is complete, the copy's name
 * and path, and a saved position. A new item starts as NONE, with empty strings, false and zero,
 * and empty() hands out one shared such item.
 */
package com.miritix.akon;

import java.io.Serializable;

/**
 * One entry of an {@link AudioCacheMap}: the download and playback state of a remote file and
 * where its downloaded copy lives.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The shared answer for keys without an entry; it is never changed. */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded copy is known to be complete. */
    public boolean downloaded;
    /** The copy's name inside the cache directory. */
    public String fileName = "";
    /** The copy's full path. */
    public String path = "";
    /** The saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
