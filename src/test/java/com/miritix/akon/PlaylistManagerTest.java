/*
 * Runs the playlist manager services under Robolectric, either by launching the Audio546137 screen
 * or by sending action intents straight to a manager class. Each broadcast the manager sends back
 * is recorded as a short string and compared with the expected sequence. Both launch and
 * managerAnswers call Device.start and then listen before anything else runs. tearDown destroys
 * the activity and unregisters the receiver. ask and awaitAnswers share the heard list, which is
 * cleared after each successful comparison so that the next expectation sees only new broadcasts.
 */
package com.miritix.akon;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.miritix.akon.device.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * EXTRA prefixes every extra key sent to or read from the managers. FILE is the file in the
     * app files directory that the screen's manager loads and saves, and that saveFile writes
     * beforehand.
     */
    private static final String EXTRA = "com.miritix.akon.PlaylistManager.extra.", FILE = "Audio546137_playlist.json";
    /**
     * Suffix the receiver appends when a reply carries PLAYLIST_ID. The id is the Audio546137
     * class name, the same value PlaylistTest.playlist passes as the builder's id.
     */
    private static final String ID = "@" + Audio546137.class.getName();
    /**
     * Titles expected, in order, after the screen's four track array resources are expanded.
     */
    private static final List<String> APP_ROWS = List.of("Morning Tone", "Evening Tone", "River Song", "Akon Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ActivityController<Audio546137> controller;
    private Class<?> manager;
    private String prefix;
    /**
     * Reads the stored status of whichever manager is under test; managerAnswers sets it and ask
     * polls it.
     */
    private Function<ContextWrapper, PlaylistStatus> status;

    private void listen(String prefix) {

        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        // Only these five reply actions are recorded, so any other broadcast from the manager
        // never shows up in the compared list.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + answer);
        }
        // Adding the default category lets replies that carry Intent.CATEGORY_DEFAULT match;
        // replies with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATUS"), id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Strips prefix plus "broadcast." (10 characters) and appends ":status" and "@id"
                // when present. For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (state != null ? ":" + state : "")
                        + (id != null ? "@" + id : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {

        if (controller != null) {
            // Runs the rest of the lifecycle so the screen is torn down before the next test
            // builds a new one.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Audio546137 launch(String... answers) {

        Device.start();
        listen(Audio546137_PlaylistManager.getActionPrefix());
        // setup() drives the activity through create, start and resume, which starts the screen's
        // own load. Its replies are then awaited.
        controller = Robolectric.buildActivity(Audio546137.class).setup();
        awaitAnswers(answers);
        return controller.get();
    }

    private void awaitAnswers(String... answers) {

        // Waits up to 60000 ms for at least as many broadcasts as expected, showing what was heard
        // if it times out. The extra settle lets any surplus reply arrive, so the exact equality
        // check also fails on extra broadcasts.
        assertTrue(heard.toString(), Device.settleUntil(() -> heard.size() >= answers.length, 60000));
        Device.settle();
        assertEquals(List.of(answers), heard);
        heard.clear();
    }

    private static PlaylistAdapter adapter(Audio546137 activity) {

        // The screen's rows are read from the adapter of R.id.recycler; rows asks for it again at
        // each index.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> rows(Audio546137 activity) {

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(activity).getItemCount(); i++) {
            titles.add(adapter(activity).getItem(i).title);
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /**
     * Saves a two-track playlist (titles T0, T1) to FILE, then rewrites its JSON with the stored
     * timestamp moved back by ageMillis. Passing 0 keeps the file fresh.
     */
    private void saveFile(long ageMillis) throws Exception {

        new Playlist.PlaylistLoader(PlaylistTest.playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", json.getLong("timestamp") - ageMillis).toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsTheArraysShowsAndSavesThem() {

        // With no saved file, the first load reports NOT_FOUND, so the arrays are expanded and the
        // result is saved.
        Audio546137 activity = launch("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED" + ID, "PLAYLIST_SAVED");
        assertEquals(APP_ROWS, rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio546137_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), FILE).exists());
    }

    @Test
    public void laterStartShowsTheSavedFile() throws Exception {

        saveFile(0);
        // A fresh file is shown as is, and the manager still answers PLAYLIST_SAVED after loading
        // it.
        Audio546137 activity = launch("PLAYLIST_LOADED" + ID, "PLAYLIST_SAVED");
        assertEquals(List.of("T0", "T1"), rows(activity));
    }

    @Test
    public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception {

        // 86,400,000 ms (one day) plus 60,000 puts the file one minute past a day old, which the
        // load reports as STALE.
        saveFile(24 * 60 * 60 * 1000 + 60000);
        Audio546137 activity = launch("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED" + ID, "PLAYLIST_SAVED");
        assertEquals(APP_ROWS, rows(activity));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilDoneOrFailed() {

        Audio546137 activity = launch("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED" + ID, "PLAYLIST_SAVED");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        AudioItem shown = adapter(activity).getItem(0);
        // While the refresh runs, the menu item holds an action view; it is removed once the SAVED
        // reply arrives.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        awaitAnswers("PLAYLIST_EXPANDED" + ID, "PLAYLIST_SAVED");
        assertNull(refresh.getActionView());
        assertEquals(APP_ROWS, rows(activity));
        // A different item object shows that the adapter received a newly expanded playlist rather
        // than keeping the old rows.
        assertNotSame(shown, adapter(activity).getItem(0));

        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Clearing the loaded playlist during the second refresh makes the expansion answer
        // ERROR_EXPANDING. The spinner must then go away as well.
        Audio546137_PlaylistManager.loadedPlaylist(null);
        awaitAnswers("ERROR:ERROR_EXPANDING");
        assertNull(refresh.getActionView());
    }

    private void ask(String action, PlaylistStatus expected, String... answers) {

        // Every request is an explicit intent to the manager class, with action prefix + "action."
        // + name, and always names the file t.json.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", "t.json");
        if ("EXPAND".equals(action)) {
            // EXPAND also needs the four array resource ids, and asks for a save afterwards, which
            // produces the trailing PLAYLIST_SAVED.
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546137_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546137_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546137_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546137_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        app.startService(intent);
        // With no expected replies (a load on the pipe, or CANCEL), only the status is polled.
        if (answers.length > 0) {
            awaitAnswers(answers);
        }
        // Polls the status for up to 5000 ms; on failure the message is the last status read.
        assertTrue(status.apply(app).name(), Device.settleUntil(() -> status.apply(app) == expected, 5000));
    }

    private void managerAnswers(Class<?> manager, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                                Consumer<Playlist> setLoaded, Supplier<Playlist> loaded) throws Exception {

        Device.start();
        listen(prefix);
        this.manager = manager;
        this.status = status;
        ask("LOAD", PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED:NOT_FOUND");
        // A lone "{" is not valid JSON, so the load now fails with ERROR_LOADING instead of
        // NOT_FOUND.
        Files.write(new File(app.getFilesDir(), "t.json").toPath(), "{".getBytes());
        ask("LOAD", PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED:ERROR_LOADING");

        Playlist playlist = PlaylistTest.playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        setLoaded.accept(playlist);
        // SAVE writes the playlist handed to the manager. Clearing it afterwards forces the next
        // LOAD to read it back from t.json, and that file is FRESH because it was just written.
        ask("SAVE", PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        setLoaded.accept(null);
        ask("LOAD", PlaylistStatus.FRESH, "PLAYLIST_LOADED" + ID);
        assertTrue(loaded.get().contentEquals(playlist));

        // A play that waits for this playlist gets the expanded one.
        app.startService(new Intent("com.miritix.akon.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.akon.extra.PLAYLIST_ID", playlist.id));
        // The PLAY request started before this point waits for the same id, so AudioService ends
        // up holding the expanded rows as well.
        ask("EXPAND", PlaylistStatus.SAVED, "PLAYLIST_EXPANDED" + ID, "PLAYLIST_SAVED");
        assertEquals(APP_ROWS, titles(loaded.get()));
        assertEquals(APP_ROWS, titles(Device.service(AudioService.class).getPlaylist()));
        // info still equals the value from PlaylistTest.playlist, so expansion keeps it from the
        // playlist that was loaded.
        assertEquals("info", loaded.get().info);
        setLoaded.accept(null);
        // With no loaded playlist, expansion answers ERROR_EXPANDING.
        ask("EXPAND", PlaylistStatus.ERROR_EXPANDING, "ERROR:ERROR_EXPANDING");

        File pipe = new File(app.getFilesDir(), "t.json");
        assertTrue(pipe.delete());
        // Replacing t.json with a FIFO (mkfifo must exist on the host) makes the load block on
        // open. The status therefore stays LOADING while CANCEL arrives.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ask("LOAD", PlaylistStatus.LOADING);
        ask("CANCEL", PlaylistStatus.LOADING);
        // Opening and closing the pipe for writing unblocks the reader, and the cancelled load
        // then reports CANCELLED_LOADING.
        new FileOutputStream(pipe).close();
        awaitAnswers("ERROR:CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
    }

    @Test
    public void screenManagerAnswersLoadExpandSaveAndCancel() throws Exception {

        managerAnswers(Audio546137_PlaylistManager.class, Audio546137_PlaylistManager.getActionPrefix(),
                Audio546137_PlaylistManager::readStatus, Audio546137_PlaylistManager::loadedPlaylist,
                Audio546137_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void ownPrefixManagerAnswersLoadExpandSaveAndCancel() throws Exception {

        // Same sequence for the second manager class, which has its own action prefix and setter.
        managerAnswers(Audio546128_PlaylistManager.class, Audio546128_PlaylistManager.getActionPrefix(),
                Audio546128_PlaylistManager::readStatus, Audio546128_PlaylistManager::setLoadedPlaylist,
                Audio546128_PlaylistManager::getLoadedPlaylist);
    }
}
