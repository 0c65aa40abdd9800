/*
 * Serializable index of cached downloads keyed by remote URL, backed by a ConcurrentHashMap. The
 * writing methods go through entry(), which creates a missing CacheItem atomically, and setStatus
 * is the only method that notifies a listener. The path helpers map a URL to a file under the
 * external cache directory. Keys must be non-null for the writing methods, because
 * ConcurrentHashMap rejects null keys.
 */
package com.miritix.akon;

import android.os.Environment;

import com.miritix.akon.CacheItem.CacheState;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one {@link CacheItem} per remote URL. It is written and read as a whole by
 * plain serialization; the listeners are not part of it.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Kept fixed so saved files stay readable; a different value makes reading an older file fail
     * with InvalidClassException, which the loader reports as ERROR.
     */
    private static final long serialVersionUID = 1L;

    /** A map that holds nothing and is never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The owner's handler for an entry whose file was removed, with whether the deletion
     * succeeded. Like the status listener it belongs to the owner and is not saved.
     */
    interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    /**
     * Transient, so a map just read from a file has neither listener until its owner sets them.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient EntryRemovalListener deleteListener;

    public AudioCacheMap(EntryRemovalListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same key.
     */
    final void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are put in by reference, so afterwards both maps share
        // them, and a change through one shows in the other.
        this.entries.putAll(other.entries);
    }

    final boolean hasEntry(String key) {
        // A null key answers false here instead of reaching the map.
        return key != null && this.entries.containsKey(key);
    }

    /**
     * True when the entry's download is queued or running.
     */
    final boolean isTracked(String key) {
        CacheState state = getStatus(key);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    final CacheItem getItem(String key) {
        CacheItem item = key != null ? this.entries.get(key) : null;
        // A missing or null key yields CacheItem.empty() instead of null, so callers can read
        // fields without checking.
        return item != null ? item : CacheItem.empty();
    }

    final CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry when needed; the status listener hears of the change, if any.
     */
    final void setStatus(String key, CacheState state) {
        CacheItem item = entry(key);
        // No notification is sent when the state is unchanged.
        if (item.state == state) return;
        item.state = state;
        if (this.statusListener != null) this.statusListener.onStatusChanged(key, state);
    }

    final void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /**
     * Only an existing entry keeps a progress.
     */
    final void setProgress(String key, int progress) {
        // hasEntry is checked first, so an unknown key does not create an entry just to hold
        // progress.
        if (hasEntry(key)) this.entries.get(key).progress = progress;
    }

    final void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        // fileName is the last path element, for example "song.mp3" for "/cache/song.mp3".
        item.fileName = new File(path).getName();
    }

    /**
     * The stored path of an entry; any other name is resolved in the cache directory.
     */
    final String getPath(String key) {
        // A known entry whose path was never set returns null here, not the directory fallback.
        return hasEntry(key) ? this.entries.get(key).path : new File(getDirectory(), key).getPath();
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.akon/audio_cache").getPath();
    }

    /**
     * A path in the cache directory named after the URL's last segment, prefixed by the URL's hash
     * so that equal names from different places do not clash.
     */
    final String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // The prefix is the key's hashCode in hex; a negative hash prints as eight hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    private CacheItem entry(String key) {
        CacheItem item = this.entries.get(key);
        if (item == null) {
            // putIfAbsent followed by get means two threads creating the same key both end up with
            // the one instance that won, never two different items.
            this.entries.putIfAbsent(key, new CacheItem());
            item = this.entries.get(key);
        }
        return item;
    }
}
