/*
 * Runs AudioCacheService end to end in Robolectric against a local HTTP server, checking its
 * broadcasts, the files it writes and its index files. setUp clears the static cache registry,
 * starts the server and the Device harness, and registers one local receiver. That receiver
 * records each cache broadcast as an "ACTION subject" string and notes the progress notification's
 * maximum. Tests fire action intents with send() and wait with await(); the screen tests first
 * save a playlist that Audio546137 loads.
 */
package com.miritix.akon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.miritix.akon.CacheItem.CacheState;
import com.miritix.akon.device.Device;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * P is the package prefix, X prefixes extras, and B prefixes the cache's broadcast actions;
     * B's length is cut off each action when it is recorded.
     */
    private static final String P = "com.miritix.akon.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    /**
     * Its length, 20000, is the content length the server declares and the progress maximum the
     * download test expects.
     */
    private static final byte[] AUDIO = new byte[20000];

    /** The cache's broadcasts as "ACTION uri-or-file". */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String a, slow;
    private AudioCacheService svc;
    private int progressMax;

    @Before
    public void setUp() throws Exception {
        // A fresh registry, so services of earlier tests hear nothing of this one.
        for (String name : new String[]{"audio_cache.dat", "idx.dat", "a.dat", "b.dat", "cur.dat", "old.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 makes HttpServer send the /slow body chunked with no declared length;
            // other paths declare exactly AUDIO.length. Paths ending in .html are typed text/html,
            // which the download test expects the service to refuse.
            ex.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                // For /slow, 500 writes of 1000 bytes with 20 ms pauses keep the transfer going
                // for about ten seconds, long enough to see DOWNLOADING and cancel; every path
                // then ends with the whole of AUDIO.
                for (int i = 0; path.startsWith("/slow") && i < 500; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(AUDIO);
            } catch (Exception e) {
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        slow = base + "slow.mp3";
        Device.start();
        svc = Device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(B + action);
        }
        // A filter matches an intent only if it lists all of the intent's categories, so adding
        // DEFAULT also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts update only progressMax and never enter events, so the
                // asserted event lists hold cache actions alone.
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The service's receiver, registered first, has just updated the notification.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    return;
                }
                // The subject is the FROM_URI extra when present, else FILENAME; a broadcast with
                // neither yields "null", as in "ERROR null".
                String about = intent.getStringExtra(X + (intent.hasExtra(X + "FROM_URI") ? "FROM_URI" : "FILENAME"));
                events.add(intent.getAction().substring(B.length()) + " " + about);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        // For example, send("DOWNLOAD", "FROM_URI", url) starts the action P +
        // "AudioCache.action.DOWNLOAD" with the extra X + "FROM_URI".
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value));
    }

    private void await(String event) {
        // Fails after 10 s of settling, listing the events heard so far.
        assertTrue(event + " in " + events, Device.settleUntil(() -> events.contains(event), 10000));
    }

    /** Opens the screen on a saved playlist of these tracks (the third one a live stream). */
    private ActivityController<Audio546137> screen(String... urls) throws Exception {
        // The URLs serve as all three string arrays, while the types stay fixed as url, url,
        // stream.
        Playlist list = new Playlist.PlaylistBuilder(Audio546137.class.getName(), "Cache")
                .addTracks(urls, urls, urls, new String[]{"url", "url", "stream"}).build();
        // Saved under the file name the screen loads, so the activity built next lists these
        // tracks.
        new Playlist.PlaylistLoader(list).save(app, "Audio546137_playlist.json");
        ActivityController<Audio546137> screen = Robolectric.buildActivity(Audio546137.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        // Waits until every URL has a row, so context-menu picks have rows to act on.
        assertTrue(Device.settleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == urls.length, 10000));
        return screen;
    }

    private static void select(Audio546137 screen, int group, int row) {
        // The item carries the action in its group id and the row in its item id; these tests show
        // 11 plays, 12 downloads, 13 cancels and 19 deletes.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, ""));
    }

    @Test
    public void downloadStoresTheFileWithProgressAnswersFromCacheAndRefusesHtml() throws Exception {
        send("DOWNLOAD", "FROM_URI", a);
        await("DOWNLOADED " + a);
        // The stored file must sit directly in the cache directory and hold exactly the served
        // bytes.
        File file = new File(svc.getPath(a));
        assertEquals(svc.cache.getDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING " + a, "DOWNLOADED " + a), events);
        // A fixed-length download reports the declared 20000 bytes as the notification's progress
        // maximum.
        assertEquals(AUDIO.length, progressMax);
        assertTrue(shadowOf(svc).isForegroundStopped());
        send("DOWNLOAD", "FROM_URI", a);
        await("ALREADY_IN_CACHE " + a);
        assertTrue("ALREADY_IN_CACHE leaves no download notification", shadowOf(svc).isForegroundStopped());
        // The same server answers page.html as text/html; the entry ends in ERROR and no file is
        // left behind.
        String page = a.replace("a.mp3", "page.html");
        send("DOWNLOAD", "FROM_URI", page);
        assertTrue(Device.settleUntil(() -> svc.getItem(page).state == CacheState.ERROR, 10000));
        assertTrue(events.get(events.size() - 1).startsWith("ERROR"));
        assertFalse(new File(svc.getPath(page)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndResetsTheEntry() {
        send("DOWNLOAD", "FROM_URI", a);
        await("DOWNLOADED " + a);
        File file = new File(svc.getPath(a));
        send("DELETE", "FROM_URI", a);
        await("DELETED " + a);
        assertFalse(file.exists());
        assertFalse(svc.getItem(a).downloaded);
        assertEquals(CacheState.READY, svc.getItem(a).state);
    }

    @Test
    public void indexIsSavedAfterTheLastDownloadAndOnRequestAndLoadedBack() throws Exception {
        svc.setCurrent("idx.dat");
        send("DOWNLOAD", "FROM_URI", a);
        // No save was requested: the end of the last download saves the current index by itself.
        await("SAVED idx.dat");
        svc.setProgress(a, 1234);
        events.clear();
        // An empty FILENAME makes the save use the current index.
        send("SAVE_CACHE", "FILENAME", "");
        await("SAVED idx.dat");
        // A change made while a save runs is still unsaved when that save answers.
        send("SAVE_CACHE", "FILENAME", "");
        // Delivers the pending SAVE_CACHE and gives it 500 ms to get under way before the change
        // below is made.
        Device.deliverStartedServices();
        Thread.sleep(500);
        svc.setStatus(slow, CacheState.READY);
        Device.settle();
        events.clear();
        // SAVED is still awaited under ONLY_IF_CHANGED, so the change made during the previous
        // save must still count as pending.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED idx.dat");
        // A new process: the service starts again with nothing registered.
        svc.onDestroy();
        // Clearing the registry entry makes the new service read idx.dat from disk instead of
        // reusing the in-memory map.
        AudioCacheService.putCache("idx.dat", null);
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
        svc.setCurrent("idx.dat");
        await("LOADED idx.dat");
        // Both the downloaded mark and the progress of 1234 come back from the file.
        assertTrue(svc.getItem(a).downloaded);
        assertEquals(1234, svc.getItem(a).progress);
    }

    @Test
    public void preloadMergesAnOldIndexIntoTheCurrentOneAndDeletesIt() throws Exception {
        svc.setCurrent("cur.dat");
        Device.settle();
        // An entry already in the current index, which the merge must keep.
        svc.setStatus(a, CacheState.READY);
        AudioCacheMap old = new AudioCacheMap(null);
        // The old index marks slow as downloaded at its usual path, though no file is written.
        old.setPath(slow, old.createPath(slow));
        old.setDownloaded(slow, true);
        AudioCacheSaver.write(app, "old.dat", old);
        svc.preload("old.dat");
        await("LOADED old.dat");
        // Polled, because the old file is deleted after LOADED is heard.
        assertTrue(Device.settleUntil(() -> !app.getFileStreamPath("old.dat").exists(), 10000));
        AudioCacheMap current = AudioCacheService.getCache("cur.dat");
        assertTrue(current.getItem(slow).downloaded);
        assertEquals(CacheState.READY, current.getStatus(a));
    }

    @Test
    public void downloadTaggedWithAnotherIndexIsRecordedThereByTheUpdater() throws Exception {
        svc.setCurrent("a.dat");
        Device.settle();
        send("DOWNLOAD", "FROM_URI", a);
        // Delivering the DOWNLOAD now ties it to a.dat before b.dat becomes current.
        Device.deliverStartedServices();
        svc.setCurrent("b.dat");
        await("DOWNLOADED " + a);
        // b.dat never hears of a. The finished download is written into a.dat on disk instead, at
        // the path the cache builds for a.
        assertFalse(svc.hasEntry(a));
        CacheItem recorded = AudioCacheLoader.read(app, "a.dat").getItem(a);
        assertTrue(recorded.downloaded);
        assertEquals(svc.cache.createPath(a), recorded.path);
    }

    @Test
    public void unreadableIndexAnswersErrorAndOfflineNothingIsQueued() throws Exception {
        // Recorded before any index is current.
        svc.setStatus(slow, CacheState.READY);
        svc.setCurrent("idx.dat");
        Device.settle();
        assertEquals("entries gathered before the first index stay", CacheState.READY, svc.getItem(slow).state);
        // Overwriting the index with the audio bytes makes it unreadable, so the reload broadcasts
        // ERROR with neither extra.
        Files.write(app.getFileStreamPath("idx.dat").toPath(), AUDIO);
        events.clear();
        send("LOAD_CACHE", "FILENAME", "");
        await("ERROR null");
        // With no active network, the DOWNLOAD leaves no entry at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", a);
        Device.settle();
        assertFalse(svc.hasEntry(a));
    }

    @Test
    public void screenBindsTheCacheSelectsItsIndexAndSyncDropsTheMarkOfAGoneFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap index = new AudioCacheMap(null);
        for (String url : new String[]{a, slow}) {
            index.setPath(url, index.createPath(url));
            index.setDownloaded(url, true);
        }
        // Only a's file is written; slow stays marked downloaded without one.
        new File(index.getDirectory()).mkdirs();
        Files.write(new File(index.getPath(a)).toPath(), AUDIO);
        AudioCacheSaver.write(app, "audio_cache.dat", index);
        ActivityController<Audio546137> screen = screen(a, slow);
        await("LOADED audio_cache.dat");
        // Loading alone keeps slow's mark. Only the sync on restart drops it, while a, whose file
        // exists, stays marked.
        assertTrue(svc.getItem(slow).downloaded);
        // Back on the screen, the sync runs with the list shown.
        screen.pause().stop().restart();
        assertTrue(Device.settleUntil(() -> !svc.getItem(slow).downloaded, 10000));
        assertTrue(svc.getItem(a).downloaded);
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsAndDeletesButNeverQueuesStreams() throws Exception {
        // The third row, which screen() types as a stream.
        String live = a.replace("a.mp3", "live");
        Audio546137 screen = screen(a, slow, live).get();
        select(screen, 12, 0);
        await("DOWNLOADED " + a);
        File file = new File(svc.getPath(a));
        select(screen, 19, 0);
        await("DELETED " + a);
        assertFalse(file.exists());
        // After the delete, playing row 0 plays from a and leaves its file present again.
        select(screen, 11, 0);
        AudioService player = Device.service(AudioService.class);
        assertTrue(Device.settleUntil(player::isPlaying, 10000));
        assertTrue(file.exists());
        assertEquals(a, player.getCurrentItem().mediaPath);
        // The slow transfer lasts long enough to be seen as DOWNLOADING and then cancelled, which
        // leaves CANCELLED and no file.
        select(screen, 12, 1);
        await("DOWNLOADING " + slow);
        select(screen, 13, 1);
        assertTrue(Device.settleUntil(() -> svc.getItem(slow).state == CacheState.CANCELLED, 10000));
        assertFalse(new File(svc.getPath(slow)).exists());
        // Download and play on the stream row add no cache entry.
        select(screen, 12, 2);
        select(screen, 11, 2);
        Device.settle();
        assertFalse(svc.hasEntry(live));
    }
}
