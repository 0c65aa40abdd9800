/*
 * Runs an Android service that keeps one active map of cached audio entries, keyed by URL, and
 * coordinates separate downloader, saver, loader and updater services through local broadcasts.
 * Requests arrive through onStartCommand or the bound AudioCacheApi methods. download marks an
 * entry QUEUED, starts the downloader and counts the job so the service stays in the foreground.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver update entry status and lower the count;
 * when it reaches zero, unsaved changes are saved and the foreground state is dropped. Maps are
 * shared with the saver and loader by file name through a static registry. onCreate must run
 * before any broadcast, since it sets broadcastManager.
 */
package com.miritix.akon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.miritix.akon.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor and setter works on the current cache and returns a neutral value or does
 * nothing when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so registered maps outlive a service instance. It is created on the first putCache.
     * ConcurrentHashMap rejects null values, which is why putCache removes the name instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the active cache belongs to. An empty value means no file has been chosen
     * yet. Download and cancel requests carry it, so replies can be matched to the cache they were
     * made for.
     */
    private String currentFileName = "";
    /**
     * Checked whenever a save ends, whether it succeeded, was cancelled or failed; a non-empty
     * name is then passed to startLoader and cleared.
     */
    private String nextFileName = "";

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file with a save in flight. startSaver refuses a second save of the same name,
     * and the saver receiver ignores replies for other names. It is reset to "" when the save
     * ends.
     */
    private String savingFileName;
    /**
     * Name of the file with an ordinary load in flight, guarded the same way by startLoader.
     * Preloads never set it.
     */
    private String loadingFileName;

    /**
     * Wall-clock time at which the last confirmed save was requested, taken from the saver's
     * reply.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and after a load is applied; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastActivityTime;

    /**
     * Keys whose downloads this instance is waiting on. The set is reset to null whenever its last
     * key is removed, so isPending must check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() that have not ended yet. While it is above zero
     * the service stays in the foreground. Every decrement clamps it at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Optional second listener, called after the status broadcast has been sent whenever it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map this service makes active. It turns a removal result into a DELETED
     * broadcast on success, or an ERROR broadcast with the path in its message on failure.
     */
    private AudioCacheMap.EntryRemovalListener deleteListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public final void onEntryRemoved(String key, String path, boolean deleted) {
            if ( deleted ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed. onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY, and then attaches statusBroadcaster.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastActivityTime before broadcasting, so any status change makes hasUnsavedChanges
     * true; the broadcast carries the enum name and the key.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            lastActivityTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.miritix.akon.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.miritix.akon.extra.STATUS", status.name());
            broadcast.putExtra("com.miritix.akon.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if ( statusListener!=null ) statusListener.onStatusChanged(key, status);
        }
    };
    public AudioCacheService() {}

    /**
     * Null or empty names are ignored; a null map unregisters the name. For example, putCache("a",
     * null) removes "a", and putCache("", m) does nothing.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length()>0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if ( map!=null ) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for a name never registered, or before any putCache
     * has created the registry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length()>0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Called when the last download ends and on destroy. With no current file name, startSaver
     * returns at once, so nothing is saved.
     */
    private void saveCurrentIfChanged() {
        if ( hasUnsavedChanges() ) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Records "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, the same key preload reads. It is static and takes a context because it needs a
     * Context for the preferences. apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, whose request carries only
     * the name and the request time. The saver's SAVED reply echoes that time, and it becomes
     * lastSaveTime. ContextCompat starts it as a foreground service on API 26 and above, and as a
     * plain service below that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename==null || filename.length()<=0 || map==null) return;
        if (filename.equals(savingFileName)) return;
        Intent saveRequest = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        saveRequest.putExtra("com.miritix.akon.extra.FILENAME", filename);
        saveRequest.putExtra("com.miritix.akon.extra.TIMESTAMP", System.currentTimeMillis());
        savingFileName = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, saveRequest);
    }

    /**
     * Assigns currentFileName only after cache has been replaced, in both branches. A map that is
     * already registered gets this service's listeners, so its changes are broadcast from then on.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCache(filename);
        // No map is registered under this name yet. A placeholder is installed and registered at
        // once, so callers can use it while the loader fills the real one. When asked, it starts
        // with the current map's entries, which the loaded map then merges in turn.
        if ( map==null ) {
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusBroadcaster;
            if (mergeCurrent && gathered != null) cache.mergeFrom(gathered);
            putCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;
            // Copies the current entries into the registered map only when it is a different
            // object, so switching to the map that is already active merges nothing.
            if (mergeCurrent && cache != null && map != cache) map.mergeFrom(cache);
            cache = map;
        }
        currentFileName = filename;
    }

    /**
     * Both stamps are wall-clock milliseconds. For example, activity at 1000 and a confirmed save
     * requested at 1500 means nothing is unsaved; a status change at 1600 makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress updates change the same builder that produced the
     * foreground notification. The channel id "audio_cache" matches the channel created in
     * onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder==null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so a key reported twice, first by download() and then by a DOWNLOADING broadcast, is
     * held once.
     */
    private void addPendingDownload(String key) {
        if ( pendingDownloads==null ) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each of the three outcomes is acted on only when its file name equals savingFileName. Each
     * one clears that name, so the same file can be saved again, and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.miritix.akon.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                if ( localFilename!=null && localFilename.equals(savingFileName) ) {
                    // The save time is when the save was requested (the reply echoes it), so
                    // changes made while it ran still count as unsaved.
                    lastSaveTime = intent.getLongExtra("com.miritix.akon.extra.TIMESTAMP", 0);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.miritix.akon.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.miritix.akon.extra.FILENAME", localFilename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";
                    if ( nextFileName!=null && nextFileName.length()>0 ) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                if ( localFilename!=null && localFilename.equals(savingFileName) ) {
                    broadcastCancelled(localFilename);
                    savingFileName = "";
                    if ( nextFileName!=null && nextFileName.length()>0 ) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                if ( localFilename!=null && localFilename.equals(savingFileName) ) {
                    broadcastGenericError();
                    savingFileName = "";
                    if ( nextFileName!=null && nextFileName.length()>0 ) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under whatever name is given, even if that differs from
     * currentFileName. This is how SAVE_CACHE with an explicit name writes the current entries to
     * another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * An empty FILE extra and no ERROR_MESSAGE extra mark a generic error, as opposed to
     * broadcastErrorMessage, which names the key and carries a message.
     */
    final void broadcastGenericError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.akon.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Refuses null or empty names and a second load of the name already loading. Unlike the saver,
     * the loader is started with startService.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;
        Intent loadRequest = new Intent(this, AudioCacheLoader.class);
        loadRequest.putExtra("com.miritix.akon.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loadRequest);
        // A queued name that is now being loaded is dropped from the queue, so the saver receiver
        // will not start it twice.
        if ( filename.equals(nextFileName) ) nextFileName = "";
    }

    /**
     * Handles two kinds of load. Ordinary loads come from startLoader and are tracked by
     * loadingFileName. Preloads carry MERGE_AND_DELETE and are matched only by file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.miritix.akon.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                if ( localFilename!=null && localFilename.length()>0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.akon.extra.MERGE_AND_DELETE", false);
                    // Example: with current file "a", a preload of "b" lets the map loaded for "b"
                    // absorb a's entries and then become the active cache registered as "a". File
                    // b is deleted, b is marked not found, and "b" is unregistered. If no current
                    // name is set, the map is not registered under any name.
                    if ( mergeAndDelete ) {
                        // Merge the loaded cache into the current one, then delete its file and forget it.
                        if (localFilename!=null && localFilename.length()>0 && !localFilename.equals(currentFileName)) {
                            AudioCacheMap localCache = getCache(localFilename);
                            if ( localCache != null ) {
                                if ( localCache != null ) {
                                    localCache.deleteListener = deleteListener;
                                    localCache.statusListener = statusBroadcaster;
                                    if ( localCache != cache ) {
                                        if ( cache != null ) localCache.mergeFrom(cache);
                                    }
                                    cache = localCache;
                                    putCache(currentFileName, cache);
                                }
                                // The deletion result is ignored. markNotFound stops preload from
                                // asking for this file again whether or not the deletion succeeds.
                                File file = getFileStreamPath(localFilename);
                                final String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, localFilename);
                                putCache(localFilename, null);
                                // Stamped so the merged entries count as unsaved, and the next
                                // save writes them into the current file.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(localFilename);
                            }
                        }
                    } else {
                        // A load reply is applied only if its file is still the current one. A
                        // reply for a file that has been switched away from is dropped here.
                        if ( localFilename.equals(currentFileName) ) {
                            // switchCache finds the map now registered under this name and copies
                            // the current entries into it, unless it is already the active map.
                            switchCache(localFilename, true);
                            if ( localFilename.equals(nextFileName) ) {
                                nextFileName = "";
                            }
                            // The merged entries differ from what was on disk, so they are marked
                            // as unsaved.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(localFilename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                if ( localFilename!=null && localFilename.equals(loadingFileName) ) {
                    broadcastCancelled(localFilename);
                    loadingFileName = "";
                }
            } else if ( "com.miritix.akon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.akon.extra.MERGE_AND_DELETE", false);
                if ( mergeAndDelete ) {
                    AudioCacheService.markNotFound(AudioCacheService.this, localFilename);
                } else {
                    if (localFilename != null && localFilename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String localFilename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.akon.extra.MERGE_AND_DELETE", false);
                if ( !mergeAndDelete ) {
                    if (localFilename != null && localFilename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Like the setters below, this does nothing once onDestroy has cleared cache.
     */
    public final void setProgress(String key, int value) {
        if ( this.cache!=null ) {
            this.cache.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheState status) {
        if ( this.cache!=null ) {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * Also sent for downloads finished on behalf of another cache file, once the updater has
     * recorded them.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.miritix.akon.extra.FROM_URI", url);
        broadcast.putExtra("com.miritix.akon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setDownloaded(String key, boolean value) {
        if ( cache!=null ) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Returns true if the key is already pending, already cached with its file present, or newly
     * queued. Returns false with no cache, an empty key, or no network. The pending check comes
     * first, so a key in flight returns true even after cache has been cleared. For example, with
     * overwrite false and an entry whose file exists, the entry is set to READY and
     * ALREADY_IN_CACHE is broadcast without any network use.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if ( isPending(key) ) return true;
        if ( cache==null ) return false;
        if ( key==null || key.length()<=0 ) return false;
        if ( !overwrite ) {
            if ( cache.hasEntry(key) ) {
                String path = cache.getPath(key);
                File file = new File(path);
                if ( file.exists() ) {
                    cache.setStatus(key, CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.miritix.akon.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.miritix.akon.extra.FROM_URI", key);
                    broadcast.putExtra("com.miritix.akon.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
        }

        // Nothing is queued while offline, and the counter and foreground state are left
        // untouched.
        if ( NetworkChecker.isConnected(this) ) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // Only a queued download raises the counter, since only its end lowers it again. The
            // progress updates use the same notification id, so they replace this foreground
            // notification.
            startForeground(R.id.audio_download_notification, notification);
            // Setting QUEUED triggers statusBroadcaster, which also stamps the cache as changed.
            cache.setStatus(key, CacheState.QUEUED);

            // Create the directory
            String cacheDir = cache.getDirectory();
            File dir = new File(cacheDir);
            // The mkdirs result is ignored; an existing directory also makes it return false.
            dir.mkdirs();

            // The path is made and stored before the request is built, and the request reads it
            // back from the cache.
            String path = cache.createPath(key);
            cache.setPath(key, path);

            Intent dlRequest = new Intent(this, FileDownloader.class);
            dlRequest.putExtra("com.miritix.akon.extra.FROM_URI", key);
            dlRequest.putExtra("com.miritix.akon.extra.TO_PATH", cache.getPath(key));
            // Only audio types are requested. Replies typed text/html are listed as unacceptable,
            // because a web page served in place of a file would otherwise be saved as audio.
            dlRequest.putExtra("com.miritix.akon.extra.ACCEPT_HEADER", "audio/*");
            dlRequest.putExtra("com.miritix.akon.extra.AUTOPLAY", autoplay);
            // The current file name goes with the request, so the reply can still be tied to this
            // cache after setCurrent has switched to another file.
            dlRequest.putExtra("com.miritix.akon.extra.AUDIO_CACHE_FILENAME", currentFileName);
            dlRequest.putExtra("com.miritix.akon.extra.TIMESTAMP", System.currentTimeMillis());
            if ( pendingIntent!=null ) {
                dlRequest.putExtra("com.miritix.akon.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            dlRequest.putExtra("com.miritix.akon.extra.OVERWRITE", false);
            ArrayList<String> array = new ArrayList<String>();
            array.add("text/html");
            dlRequest.putStringArrayListExtra("com.miritix.akon.extra.UNACCEPTABLE_MIME_TYPES", array);
            startService(dlRequest);
            // Marked pending only after the service start, so that an early return above never
            // leaves a key pending.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    /**
     * store is true when a reply names the current cache file. Otherwise the reply is acted on
     * only if the active cache tracks the URL. Each action is tested in its own if, and an intent
     * has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miritix.akon.extra.AUDIO_CACHE_FILENAME");
            boolean store = false;
            if (filename!=null && filename.equals(currentFileName)) store=true;

            if ( "com.miritix.akon.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String url = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
                if ( url!=null && url.length()>0 ) {
                    // Adding the key here means a later DOWNLOADED reply for a download from
                    // another file also counts as pending and lowers activeDownloads.
                    if ( store || cache.isTracked(url) ) {
                        String path = intent.getStringExtra("com.miritix.akon.extra.TO_PATH");

                        cache.setStatus(url, CacheState.DOWNLOADING);
                        addPendingDownload(url);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.miritix.akon.extra.FROM_URI", url);
                        broadcast.putExtra("com.miritix.akon.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(broadcast);

                    }
                }
            }

            if ( "com.miritix.akon.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String url = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
                if ( url!=null && url.length()>0 ) {
                    if ( store || cache.isTracked(url) ) {

                        String path = intent.getStringExtra("com.miritix.akon.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.miritix.akon.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.akon.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A reply for the current file always lowers the counter. A reply for
                        // another file lowers it only if its key was pending here.
                        boolean wasPending=false;
                        if ( !store ) {
                            if ( isPending(url)) wasPending=true;
                        } else {
                            wasPending=true;
                        }
                        if ( pendingDownloads!=null ) {
                            pendingDownloads.remove(url);
                            if ( pendingDownloads.isEmpty() ) pendingDownloads=null;
                        }
                        broadcastDownloaded(url, path);
                        if ( wasPending ) {
                            activeDownloads--;
                            // Example: two queued downloads raise the counter to 2. The first
                            // completion lowers it to 1 and the service stays in the foreground.
                            // The second lowers it to 0, saves any changes, and
                            // stopForeground(true) also removes the notification.
                            if ( activeDownloads<=0 ) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if ( !store ) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String path = intent.getStringExtra("com.miritix.akon.extra.TO_PATH");
                        if ( filename!=null && !filename.isEmpty() && url!=null && !url.isEmpty() && path!=null && !path.isEmpty() ) {
                            Intent updaterIntent = new Intent("com.miritix.akon.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if ( intent!=null ) {
                                // All of the downloader's extras, including autoplay and its
                                // PendingIntent, are passed on. The three puts below then set the
                                // file, key and path the updater needs.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.miritix.akon.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.miritix.akon.extra.KEY", url);
                            updaterIntent.putExtra("com.miritix.akon.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // The notification text is the part of the path after its last '/', or after its last
            // '\' if there is no '/'. For example, "/data/a/song.mp3" gives "song.mp3", and
            // "x\y.mp3" gives "y.mp3". Missing byte counts read as 0, and counts above
            // Integer.MAX_VALUE wrap when cast to int.
            if ( "com.miritix.akon.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String url = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
                if ( url!=null && url.length()>0 ) {
                    if ( store || cache.isTracked(url) ) {
                        long progressBytes = intent.getLongExtra("com.miritix.akon.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.miritix.akon.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.miritix.akon.extra.TO_PATH");
                        String text = "";
                        if ( path!=null ) {
                            int sep = path.lastIndexOf('/');
                            if (sep<0) sep=path.lastIndexOf('\\');
                            if ( sep>=0 ) text=path.substring(sep+1);
                            else text=path;
                        }
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)totalBytes, (int)progressBytes,false).build();
                        // The same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, this removes the key from pendingDownloads only when the download
            // counted as pending.
            if ( "com.miritix.akon.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String url = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
                if ( url!=null && url.length()>0 ) {
                    if ( store || cache.isTracked(url) ) {
                        cache.setStatus(url, CacheState.CANCELLED);

                        boolean wasPending=false;
                        if ( !store ) {
                            if ( isPending(url)) wasPending=true;
                        } else {
                            wasPending=true;
                        }
                        if ( wasPending ) {
                            if ( pendingDownloads!=null ) {
                                pendingDownloads.remove(url);
                                if ( pendingDownloads.isEmpty() ) pendingDownloads=null;
                            }
                            activeDownloads--;
                            if ( activeDownloads<=0 ) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The downloader's own message is forwarded with the URL when present; otherwise a
            // generic error with an empty file name is broadcast.
            if ( "com.miritix.akon.FileDownloader.broadcast.ERROR".equals(action) ) {
                String url = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
                if ( url!=null && url.length()>0 ) {
                    if ( store || cache.isTracked(url) ) {
                        cache.setStatus(url, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.miritix.akon.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(url, errorMessage);
                        } else {
                            broadcastGenericError();
                        }

                        boolean wasPending = false;
                        if (!store) {
                            if (isPending(url)) wasPending = true;
                        } else {
                            wasPending = true;
                        }
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from the updater, which records downloads that finished for a cache file
     * other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.miritix.akon.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.miritix.akon.extra.KEY");
                if ( key!=null && key.length()>0 ) {
                    String path = intent.getStringExtra("com.miritix.akon.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.miritix.akon.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.akon.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending being true guarantees pendingDownloads is non-null here. A key
                    // that was not pending is still announced as downloaded, but does not touch
                    // the counter.
                    if ( isPending(key) ) {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) pendingDownloads=null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if ( activeDownloads<=0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.miritix.akon.extra.KEY");
                if ( key!=null && key.length()>0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads!=null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) pendingDownloads=null;
                        }
                        activeDownloads--;
                        if ( activeDownloads<=0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.miritix.akon.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.miritix.akon.extra.KEY");
                if ( key!=null && key.length()>0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads!=null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) pendingDownloads=null;
                        }
                        activeDownloads--;
                        if ( activeDownloads<=0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Used for both cancelled saves and cancelled loads; the file name tells listeners which one
     * it was.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.akon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.akon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        if ( pendingDownloads!=null && key!=null ) return pendingDownloads.contains(key);
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * A cancel request is sent only for an entry that is QUEUED or DOWNLOADING. The status changes
     * later, when the downloader's CANCELLED reply arrives. That reply carries the current file
     * name, so store is true and the counter is lowered.
     */
    public final void cancelDownload(String key) {
        if ( cache==null ) return;
        if ( key==null||key.length()<=0 ) return;
        CacheState status = cache.getStatus(key);
        if ( status==CacheState.QUEUED || status==CacheState.DOWNLOADING ) {
            Intent intent = new Intent("com.miritix.akon.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.miritix.akon.extra.FROM_URI", key);
            intent.putExtra("com.miritix.akon.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.miritix.akon.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }

    }

    /**
     * Returns true whenever the entry exists, even if its path is empty or its file is already
     * gone. Returns false with no cache, an empty key, no network, or no entry. A missing file
     * resets the entry at once with no broadcast. An existing file is deleted in the background,
     * and the entry is updated in the callback.
     */
    public final boolean delete(String key) {
        if ( cache!=null && key!=null && key.length()>0 && NetworkChecker.isConnected(this) ) {
            if ( cache.hasEntry(key) ) {
                final String path = cache.getPath(key);
                if ( path!=null && path.length()>0 ) {
                    File file = new File(path);
                    if ( file.exists() ) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    // The callback reads the cache field when it runs, so after a
                                    // switch it updates whichever map is active at that moment.
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.akon.extra.FROM_URI", url);
        broadcast.putExtra("com.miritix.akon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miritix.akon.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.akon.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.miritix.akon.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An empty name is ignored, and so is the name already current. A previous file is registered
     * and saved before switching, with no merge. The first file named takes the entries gathered
     * so far. For example, downloads made before any setCurrent("a") end up in "a". With no cache
     * at all, it switches without merging.
     */
    public final void setCurrent(String filename) {
        if (filename.length()<=0) return;
        if ( cache!=null ) {
            if ( filename.equals(currentFileName) ) return;
            if ( currentFileName!=null && currentFileName.length()>0 ) {
                putCache(currentFileName, cache);
                saveCache(currentFileName);
                switchCache(filename, false);
            } else {
                switchCache(filename, true);
            }
        } else {
            switchCache(filename, false);
        }
    }

    /**
     * Only requests the load; the result arrives at AudioCacheLoaderReceiver as a merge-and-delete
     * reply.
     */
    public final void preload(String filename) {
        if (filename.length()>0) {
            // Files already reported as missing are not requested again.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( prefs != null ) {
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
            // The current file is never preloaded, since merging it into itself and then deleting
            // it would lose its data.
            if ( !notFound && !filename.equals(currentFileName) ) {
                Intent loadRequest = new Intent(this, AudioCacheLoader.class);
                loadRequest.putExtra("com.miritix.akon.extra.FILENAME", filename);
                loadRequest.putExtra("com.miritix.akon.extra.MERGE_AND_DELETE", true);
                // loadingFileName is not set, so a preload can run alongside an ordinary load.
                startService(loadRequest);
            }
        }

    }

    public final boolean isTracked(String key) {
        if ( cache!=null ) return cache.isTracked(key);
        return false;
    }
    public final boolean hasEntry(String key) {
        if ( cache!=null ) return cache.hasEntry(key);
        return false;
    }
    public final String getPath(String key) {
        if ( cache!=null ) return cache.getPath(key);
        return "";
    }
    public final CacheItem getItem(String key) {
        if ( cache!=null ) return cache.getItem(key);
        // With no cache, an empty item is returned rather than null.
        return CacheItem.empty();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is set first because every registration below needs it. Each receiver is
     * registered only if its field is null, so no receiver is registered twice. The save and load
     * guards start out as "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance without lights, vibration, badge or lock-screen display keeps the
            // ongoing download notification quiet. The id must match the one in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ( cache==null || cache==AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusBroadcaster;

        if ( fileDownloaderReceiver==null ) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.miritix.akon.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.miritix.akon.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.miritix.akon.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.miritix.akon.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.miritix.akon.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if ( saverReceiver==null ) {
            IntentFilter saveFilter = new IntentFilter("com.miritix.akon.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.miritix.akon.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.miritix.akon.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.miritix.akon.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.miritix.akon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.miritix.akon.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.miritix.akon.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFileName = "";
            }
        }
        if ( updaterReceiver==null ) {
            IntentFilter updateFilter = new IntentFilter("com.miritix.akon.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.miritix.akon.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.miritix.akon.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no replies arrive during shutdown. The unsaved-changes
     * save runs while cache and currentFileName are still set. The listeners are then removed from
     * the map, which may stay in the static registry, so it no longer calls back into this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if ( saverReceiver!=null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFileName="";
        }
        if ( loaderReceiver!=null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName="";
        }
        if ( updaterReceiver!=null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();

        if ( cache!=null ) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM take no action; a START only makes sure the service is created.
     * SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ( action.equals("com.miritix.akon.AudioCache.action.START") ) {

        } else if ( action.equals("com.miritix.akon.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
            if ( filename==null || filename.length()==0 ) {
                if ( currentFileName!=null && currentFileName.length()>0 ) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless there has been activity since
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.akon.extra.ONLY_IF_CHANGED", false);
            if ( onlyIfChanged ) {
                if ( hasUnsavedChanges() ) saveCache(filename);
            } else {
                saveCache(filename);
            }
        } else if ( action.equals("com.miritix.akon.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.miritix.akon.extra.FILENAME");
            if ( filename==null || filename.length()==0 ) {
                if ( currentFileName != null && currentFileName.length() > 0 ) {
                    filename = currentFileName;
                }
            }
            startLoader(filename);
        } else if ( action.equals("com.miritix.akon.AudioCache.action.SET_ITEM") ) {

        } else if ( action.equals("com.miritix.akon.AudioCache.action.DOWNLOAD") ) {
            String key = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miritix.akon.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miritix.akon.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.akon.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if ( action.equals("com.miritix.akon.AudioCache.action.DELETE") ) {
            String key = intent.getStringExtra("com.miritix.akon.extra.FROM_URI");
            delete(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent i) {

        // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
        return true;
    }
}
