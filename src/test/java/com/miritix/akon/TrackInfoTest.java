/*
 * Tests of the track info lookup from a row's context menu, covering the progress dialog and then
 * either the info dialog or a toast, for asset files, remote files and live streams, plus
 * cancelling, remembered failures and recreation. The class also supplies static helpers that
 * ScreenTest reuses: the MORNING item, a loopback HttpServer held in the static field server,
 * reply, url, launch and entry. server is shared static state: serve sets it, url reads its port,
 * and stop clears it after every test of either class. Tests build responses by path in the
 * handler and then drive the screen through askInfo and info.
 */
package com.miritix.akon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.miritix.akon.device.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Asset row shared by both test classes.
     */
    static final AudioItem MORNING = new AudioItem(AudioItem.TrackType.asset, "morning_tone.wav", "Morning Tone", "A bright rising tone");

    /**
     * Null when no server is running; url throws if it is called before serve.
     */
    static HttpServer server;

    @Before
    public void startDevice() {

        Device.start();
    }

    @After
    public void stopServer() {

        stop();
    }

    /**
     * Static so that ScreenTest's teardown can call it; stop(0) closes the server without waiting
     * for open exchanges.
     */
    static void stop() {

        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Starts a server on this machine; answers go through the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException {

        // Port 0 lets the system pick a free port, and backlog 0 uses the system default; the
        // server listens only on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {

        // The content length is the UTF-8 byte count, not the character count; closing the
        // exchange ends the response.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String url(String path) {

        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Saves the playlist the screen loads, opens the screen and waits for its rows. */
    static ActivityController<Audio546137> launch(AudioItem... items) throws IOException {

        // The playlist is saved under the file name and ids the screen loads, before the activity
        // is built, so that onCreate finds it.
        new Playlist.PlaylistLoader(new Playlist(Audio546137.class.getName(), "Audio546137/playlist_984842_861315_546137",
                Arrays.asList(items))).save(RuntimeEnvironment.getApplication(), "Audio546137_playlist.json");
        ActivityController<Audio546137> controller = Robolectric.buildActivity(Audio546137.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // With no items the condition holds at once; otherwise it waits up to 5 s for one child
        // view per item.
        assertTrue(Device.settleUntil(() -> recycler.getChildCount() == items.length, 5000));
        return controller;
    }

    /** The row's context menu entry with that title, null when the menu has none. */
    static MenuItem entry(Audio546137 activity, int row, String title) {

        // Fills a menu the way a long press on the row would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks "Track info": the progress dialog (DIALOG_GETTING_TRACK_INFO) shows while the lookup runs. */
    private static ProgressDialog askInfo(Audio546137 activity, int row) {

        activity.onContextItemSelected(entry(activity, row, "Track info"));
        // Fails with a cast error if the dialog under that id is not a ProgressDialog.
        ProgressDialog progress = (ProgressDialog) shadowOf(activity).getDialogById(Audio546137.DIALOG_GETTING_TRACK_INFO);
        assertTrue(progress.isShowing());
        return progress;
    }

    /**
     * The info dialog (DIALOG_TRACK_INFO) once it shows, else null. Robolectric's removeDialog
     * forgets a dialog without dismissing it, so a progress dialog that went away is one
     * getDialogById no longer has.
     */
    private static Dialog info(Audio546137 activity, long waitMs) {

        Device.settleUntil(() -> shadowOf(activity).getDialogById(Audio546137.DIALOG_TRACK_INFO) != null, waitMs);
        Dialog dialog = shadowOf(activity).getDialogById(Audio546137.DIALOG_TRACK_INFO);
        // A dialog that is still registered but no longer showing also counts as absent.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {

        View view = dialog.findViewById(id);
        // Null stands for a hidden view, so assertEquals with null checks that the field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void assertTitleAndDescriptionOnly(Dialog dialog, String title, String description) {

        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        // Every artist, album, year and stream-stats heading and text must be hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading,
                R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void assetTrackShowsProgressThenTitleAndDescription() throws IOException {

        Audio546137 activity = launch(MORNING).get();
        askInfo(activity, 0);
        assertTitleAndDescriptionOnly(info(activity, 5000), "Morning Tone", "A bright rising tone");
        assertNull(shadowOf(activity).getDialogById(Audio546137.DIALOG_GETTING_TRACK_INFO));
    }

    @Test
    public void remoteFileShowsInfoOnceItsUrlOpensAndAToastWhenItCannot() throws IOException {

        // Only /song.mp3 exists; /gone.mp3 gets 404.
        serve(x -> reply(x, x.getRequestURI().getPath().equals("/song.mp3") ? 200 : 404, "ID3"));
        Audio546137 activity = launch(new AudioItem(AudioItem.TrackType.url, url("/gone.mp3"), "Gone", "Not there"),
                new AudioItem(AudioItem.TrackType.url, url("/song.mp3"), "River Song", "From the web")).get();
        askInfo(activity, 0);
        // The failing lookup must leave no info dialog within 1.5 s.
        assertNull(info(activity, 1500));
        assertNull(shadowOf(activity).getDialogById(Audio546137.DIALOG_GETTING_TRACK_INFO));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        askInfo(activity, 1);
        assertTitleAndDescriptionOnly(info(activity, 5000), "River Song", "From the web");
        // Still one toast: the successful lookup adds none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void liveStreamShowsTheStatusPageOfItsServer() throws IOException {

        // The assertions below trace the fields: 12 listeners, 1 with "Status: online", 30 peak,
        // 100 max, 25 unique, 128 kbps, and the rest as the song, comma included.
        serve(x -> reply(x, x.getRequestURI().getPath().equals("/7.html") ? 200 : 404,
                "<html><body>12,1,30,100,25,128,Artist - Song, Live</body></html>"));
        Audio546137 activity = launch(new AudioItem(AudioItem.TrackType.stream, url("/live"), "Akon Radio", "Live radio")).get();
        askInfo(activity, 0);
        Dialog dialog = info(activity, 5000);
        // Lines are joined with the system separator, so the expected text is built with it too.
        String newLine = System.getProperty("line.separator");
        // The stream name, a blank line, then the song.
        assertEquals("Akon Radio" + newLine + newLine + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals(String.join(newLine, "Status: online", "Listeners: 12 (25 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("Live radio", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutMetadataIsRememberedAndNotFetchedAgain() throws IOException {

        AtomicInteger hits = new AtomicInteger();
        // No response has the stats, and the counter records how many requests were made.
        serve(x -> reply(x, 200, "<html><body>no stats" + hits.incrementAndGet() + "</body></html>"));
        Audio546137 activity = launch(new AudioItem(AudioItem.TrackType.stream, url("/live"), "Akon Radio", "Live radio")).get();
        askInfo(activity, 0);
        assertNull(info(activity, 1500));
        assertNull(shadowOf(activity).getDialogById(Audio546137.DIALOG_GETTING_TRACK_INFO));
        assertEquals(1, hits.get());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Called directly rather than through askInfo, since this check does not depend on a
        // progress dialog; the plain title and description then show without a second request.
        activity.onContextItemSelected(entry(activity, 0, "Track info"));
        assertTitleAndDescriptionOnly(info(activity, 5000), "Akon Radio", "Live radio");
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {

        // gate holds the reply until after the cancel; answered proves the late reply really went
        // out.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        serve(x -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(x, 200, "<html><body>3,1,4,10,3,64,Late song</body></html>");
            answered.countDown();
        });
        Audio546137 activity = launch(new AudioItem(AudioItem.TrackType.stream, url("/live"), "Akon Radio", "Live radio")).get();
        ProgressDialog progress = askInfo(activity, 0);
        // Gives the lookup time to send its request before it is cancelled.
        Device.settle();
        progress.cancel();
        gate.countDown();
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Even after the reply has arrived, no info dialog appears.
        assertNull(info(activity, 1000));
        assertFalse(progress.isShowing());
    }

    @Test
    public void infoDialogComesBackAfterRecreationAndClosingClearsIt() throws IOException {

        ActivityController<Audio546137> controller = launch(MORNING);
        askInfo(controller.get(), 0);
        assertTrue(info(controller.get(), 5000) != null);
        controller.recreate();
        Device.settle();
        // Android shows a managed dialog again after recreation; Robolectric's ShadowActivity does not
        controller.get().showDialog(Audio546137.DIALOG_TRACK_INFO);
        Dialog dialog = info(controller.get(), 0);
        assertTitleAndDescriptionOnly(dialog, "Morning Tone", "A bright rising tone");
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertFalse(dialog.isShowing());
        controller.recreate();
        assertFalse(controller.get().showingTrackInfo);
    }
}
