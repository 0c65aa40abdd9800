/*
 * Robolectric tests of the playlist screen Audio546137 working against the single AudioService
 * instance that Device keeps for each test. They cover the rows, the toolbar and control tints,
 * the shuffle and repeat controls with their toasts and menus, sharing, moving the current row
 * without playback, recreation while a stream lookup is running, hour-long times, and parent
 * reachability. Each test opens the screen through TrackInfoTest.launch, which saves the playlist
 * file before building the activity. Every helper that acts on the screen then calls
 * Device.settle, so started services and the main looper have run before anything is asserted. The
 * shared HTTP server, the gate latch and the proxy properties are all undone in stop, so nothing
 * carries over into the next test.
 */
package com.miritix.akon;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.miritix.akon.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.miritix.akon.TrackInfoTest.MORNING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** On the #1565C0 toolbar: the accent (white text) and the inactive colour half way to the bar. */
    private static final int ACCENT = 0xFFFFFFFF, INACTIVE = 0xFF8AB2DF;
    /**
     * Asset track used as the second row; it is also the file behind the other screen's playlist
     * in otherList.
     */
    private static final AudioItem EVENING = new AudioItem(AudioItem.TrackType.asset, "evening_tone.wav", "Evening Tone", "A calm falling tone");

    /**
     * Null whenever no screen is open; close relies on this so that calling it twice does nothing.
     */
    private ActivityController<Audio546137> screen;
    /**
     * Must be read again from screen after every recreate or new build, because each one makes a
     * new activity instance.
     */
    private Audio546137 activity;
    /**
     * Blocks the recreation test's feed request; stop counts it down as well, so a handler thread
     * left waiting by a failed test is released.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void start() {

        Device.start();
    }

    @After
    public void stop() {

        // Releases any blocked handler before the server is stopped.
        gate.countDown();
        close();
        TrackInfoTest.stop();
        // Only the recreation test sets these; clearing them keeps later HTTP requests from going
        // to a proxy whose server is gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void open(AudioItem... items) throws IOException {

        screen = TrackInfoTest.launch(items);
        activity = screen.get();
        Device.settle();
    }

    private void close() {

        if (screen != null) {
            // Tears down in the order Android uses when a screen finishes; settling afterwards
            // runs whatever the teardown posted before the next open.
            screen.pause().stop().destroy();
            screen = null;
            Device.settle();
        }
    }

    private static AudioService service() {

        // The same object for the whole test, because Device caches one instance per class until
        // its next start.
        return Device.service(AudioService.class);
    }

    /** Gives the service another screen's playlist, playing it or not. */
    private static void otherList(boolean play) {

        // One track given as parallel one-element arrays, with a playlist id and path unlike this
        // screen's, so the service ends up holding a list that is not the screen's own.
        service().setPlaylist(new Playlist.PlaylistBuilder("Audio546128", "Audio546137/other").addTracks(
                new String[]{"evening_tone.wav"}, new String[]{"Other Song"}, new String[]{""}, new String[]{"asset"}).build());
        if (play) {
            // The started intent reaches the service only when settleUntil delivers it to
            // onStartCommand; the call waits up to 5 s for playback.
            RuntimeEnvironment.getApplication().startService(new Intent(service().getPlayAction(), null,
                    RuntimeEnvironment.getApplication(), AudioService.class));
            assertTrue(Device.settleUntil(() -> service().isPlaying(), 5000));
        }
    }

    private void click(int id) {

        activity.findViewById(id).performClick();
        Device.settle();
    }

    private String text(int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int tint(int id) {

        // Assumes the icon carries a PorterDuffColorFilter; any other filter, or none, fails the
        // cast.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    /** A row as shown: title|description, and |state on the current row. */
    private String row(int position) {

        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list only binds view holders once it has been measured and laid out, so positions
        // that do not fit in the 480 by 800 area have no holder and the next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View view = list.findViewHolderForAdapterPosition(position).itemView;
        TextView state = view.findViewById(R.id.state);
        // For example, the current first row gives "Morning Tone|A bright rising tone|Stopped" and
        // a row that isn't current gives only the title and description.
        return ((TextView) view.findViewById(R.id.title)).getText() + "|" + ((TextView) view.findViewById(R.id.description)).getText()
                + (state.getVisibility() == View.VISIBLE ? "|" + state.getText() : "");
    }

    private Menu menu() {

        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The options menu as it opens: only that item of its submenu checked. */
    private void assertChecked(int id, int... others) {

        // Calls onPrepareOptionsMenu directly so the check marks reflect the current state, as
        // they would when the menu opens.
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(id).isChecked());
        for (int other : others) {
            assertFalse(menu().findItem(other).isChecked());
        }
    }

    private void select(int id) {

        // Goes straight to the screen's handler without opening the menu.
        activity.onOptionsItemSelected(menu().findItem(id));
        Device.settle();
    }

    /** The text of the text/plain ACTION_SEND the screen started. */
    private String shared() {

        // Each call takes the next started activity off the queue; if the screen started nothing,
        // this is null and the next line throws.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theScreenOpensWithTitleRowsControlsAndTintedModes() throws IOException {

        RuntimeEnvironment.getApplication().getSharedPreferences("com.miritix.akon.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        open(MORNING, EVENING);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Akon Songs", toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon());
        // Only the current row, here the first one, shows a state.
        assertEquals("Morning Tone|A bright rising tone|Stopped", row(0));
        assertEquals("Evening Tone|A calm falling tone", row(1));
        assertEquals("No track playing", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertEquals(INACTIVE, tint(R.id.indicator_repeat));
        assertEquals(ACCENT, tint(R.id.play));
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void theShuffleButtonTogglesWithItsToastAndIsKeptAcrossRestarts() throws IOException {

        open(MORNING, EVENING);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().playlistMode);
        // Device.start gives a new service, so the shuffle mode seen after reopening must come
        // from saved state and not from the old service.
        close();
        Device.start();
        open(MORNING, EVENING);
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().playlistMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(INACTIVE, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylist().playlistMode);
    }

    @Test
    public void theRepeatButtonCyclesWithToastsAndTheSubmenusShowAndSetTheModes() throws IOException {

        open(MORNING);
        // Listed in the order the repeat button cycles to them, starting from off.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        assertChecked(R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all);
        assertChecked(R.id.shuffle_mode_off, R.id.shuffle_mode_on);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            // The first two clicks turn repeat on, so they show the accent; the third returns it
            // to off and the inactive tint.
            assertEquals(i < 2 ? ACCENT : INACTIVE, tint(R.id.indicator_repeat));
            // For i = 2 this expects off checked, with single and all unchecked.
            assertChecked(items[i], items[(i + 1) % 3], items[(i + 2) % 3]);
        }
        // The menu sets the mode directly without going through the cycle.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(ACCENT, tint(R.id.indicator_repeat));
        assertChecked(R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.repeat_mode_single);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().playlistMode);
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertChecked(R.id.shuffle_mode_on, R.id.shuffle_mode_off);
    }

    @Test
    public void shareSendsTheNowPlayingTextElseTheCurrentItemElseTheFallback() throws IOException {

        // Every request gets 200, so the url track counts as reachable.
        TrackInfoTest.serve(x -> TrackInfoTest.reply(x, 200, "ID3"));
        String song = TrackInfoTest.url("/song.mp3");
        open(MORNING, new AudioItem(AudioItem.TrackType.url, song, "River Song", "From the web"));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone", shared());
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 1, "Share"));
        assertEquals("Listening to River Song " + song, shared());
        close();

        // The service now plays another screen's list, and its now-playing title wins over this
        // screen's current row.
        otherList(true);
        open(MORNING);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Other Song", shared());
        close();

        // A fresh service and an empty screen leave share nothing to name, so it uses the fallback
        // text.
        Device.start();
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to #1565C0", shared());
    }

    @Test
    public void prevAndNextWithoutPlaybackMoveTheCurrentRow() throws IOException {

        // First round: the service holds this screen's list. Second round: it holds another,
        // stopped list.
        for (boolean serviceHoldsAnother : new boolean[]{false, true}) {
            if (serviceHoldsAnother) {
                close();
                otherList(false);
            }
            open(MORNING, EVENING);
            click(R.id.next);
            if (!serviceHoldsAnother) {
                // The moved current row must survive both a recreation and a newly built activity;
                // the new build reads the playlist file that launch saved.
                screen.recreate();
                activity = screen.get();
                Device.settle();
                assertEquals("Evening Tone|A calm falling tone|Stopped", row(1));
                close();
                screen = Robolectric.buildActivity(Audio546137.class).setup();
                activity = screen.get();
                Device.settle();
                assertEquals("Evening Tone|A calm falling tone|Stopped", row(1));
                // Playing from here starts the evening track, which shows that the moved row is
                // the one the service plays.
                click(R.id.play);
                assertTrue(Device.settleUntil(() -> service().isPlaying(), 5000));
                assertEquals(EVENING.title, service().getCurrentItem().title);
                // Stops playback so the prev check starts from a stopped service.
                shadowOf(activity).clickMenuItem(R.id.stop);
                Device.settle();
            }
            assertEquals("Morning Tone|A bright rising tone", row(0));
            assertEquals("Evening Tone|A calm falling tone|Stopped", row(1));
            click(R.id.prev);
            assertEquals("Morning Tone|A bright rising tone|Stopped", row(0));
            assertEquals("Evening Tone|A calm falling tone", row(1));
            // Prev and next only move the row and start no playback.
            assertTrue(service().isStopped());
        }
        // After both rounds the service still holds the other list, so moving rows without
        // playback never replaced it.
        assertEquals("Audio546128", service().getPlaylist().id);
    }

    @Test
    public void recreationKeepsTheStreamInfoDialogAndTheRefreshSpinnerUntilTheExpansionEnds() throws Exception {

        // Counted down when the feed request arrives; the handler then holds that request for up
        // to 5 s on gate, so the refresh is still running across the recreation.
        CountDownLatch asked = new CountDownLatch(1);
        TrackInfoTest.serve(x -> {
            if (x.getRequestURI().getPath().equals("/feed.xml")) {
                asked.countDown();
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only the status page answers 200; the held feed request gets 404 once it is
            // released.
            TrackInfoTest.reply(x, x.getRequestURI().getPath().equals("/7.html") ? 200 : 404,
                    "<html><body>12,1,30,100,25,128,Artist - Song</body></html>");
        });
        // the track data's feed is fetched through this machine's server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(TrackInfoTest.server.getAddress().getPort()));
        open(new AudioItem(AudioItem.TrackType.stream, TrackInfoTest.url("/live"), "Akon Radio", "Live radio"));
        // Opens track info for the stream row and waits for the info dialog.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, "Track info"));
        assertTrue(Device.settleUntil(() -> shadowOf(activity).getDialogById(Audio546137.DIALOG_TRACK_INFO) != null, 5000));
        // Starts the expansion and waits until its feed request is blocked on the server.
        select(R.id.refresh);
        assertTrue(Device.settleUntil(() -> asked.getCount() == 0, 5000));

        screen.recreate();
        activity = screen.get();
        Device.settle();
        // An action view on refresh means the spinner is still showing in the recreated screen.
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        activity.showDialog(Audio546137.DIALOG_TRACK_INFO);
        Dialog dialog = shadowOf(activity).getDialogById(Audio546137.DIALOG_TRACK_INFO);
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Artist - Song"));
        // The sixth field of the status body, 128, is what appears here as the bitrate.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().endsWith("Bitrate: 128 kbps"));

        gate.countDown();
        // Once the held request ends, the spinner has to go away within 5 s.
        assertTrue(Device.settleUntil(() -> menu().findItem(R.id.refresh).getActionView() == null, 5000));
        // After the expansion ends, the stream entry sits at position 3 with the description the
        // screen now gives it.
        assertEquals("Akon Radio|Live radio, all day", row(3));
    }

    @Test
    public void aTrackPastAnHourShowsHoursInItsTimes() throws IOException {

        // Replaces Device's 5000 ms default for this test: 3723000 ms is 1 h 2 min 3 s, shown as
        // "1:02:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));
        open(MORNING);
        click(R.id.play);
        assertEquals("1:02:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** A test screen whose parents the test names. */
    public static class Child extends Audio546137 {

        /**
         * Set by the test before each isReachable call.
         */
        String[] parents;

        @Override
        public String[] getParentClassNamesArray() {

            return parents;
        }
    }

    @Test
    public void aParentIsReachableWhenItsClassExistsAndIsAnotherScreenAndTheAnswerIsKept() {

        // Only created, never set up, so no lifecycle callbacks run.
        Child child = Robolectric.buildActivity(Child.class).get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        child.parents = new String[]{"com.miritix.akon.Gone", Child.class.getName()};
        // A missing class and the screen's own class give no reachable parent.
        assertFalse(checker.isReachable(child, "a"));
        child.parents = new String[]{"com.miritix.akon.Gone", Audio546137.class.getName()};
        // Still false under key "a" although a reachable class is now listed, because the first
        // answer for that key was kept; key "b" is worked out fresh and gives true.
        assertFalse(checker.isReachable(child, "a"));
        assertTrue(checker.isReachable(child, "b"));
    }
}
