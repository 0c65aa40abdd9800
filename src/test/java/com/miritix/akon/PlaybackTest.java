/*
 * Tests playback through the Audio546137 screen and AudioService under Robolectric. Each test
 * starts Device, and open() builds the screen, optionally from a playlist saved by give(), waiting
 * until rows show and the service holds a playlist. Taps, clicks and context-menu picks settle
 * Device afterwards. tick() moves the main looper's clock so the media player advances and timers
 * fire. Assertions read the service's state and the screen's title, time labels, seek bar and
 * play/pause visibility, and close() destroys the screen after each test.
 */
package com.miritix.akon;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritix.akon.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The title the screen shows once playback has been stopped.
     */
    private static final String NO_TRACK = "No track playing";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<Audio546137> screen;

    private Audio546137 activity;

    @Before
    public void start() {

        Device.start();
    }

    private static AudioService service() {

        return Device.service(AudioService.class);
    }

    /** Saves the playlist the screen loads: asset tracks titled by their file names. */
    private void give(String... files) throws Exception {

        // Every track is an asset, and the file names also serve as titles, so titles such as
        // "evening_tone.wav" appear below.
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist playlist = new Playlist.PlaylistBuilder(Audio546137.class.getName(), "Audio546137/playlist")
                .addTracks(files, files, files, types).build();
        new Playlist.PlaylistLoader(playlist).save(this.app, "Audio546137_playlist.json");
    }

    private void open(Intent intent) {

        this.screen = Robolectric.buildActivity(Audio546137.class, intent).setup();
        this.activity = this.screen.get();
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Waits up to 20 s for rows and for a playlist in the service, then settles again so the
        // screen reflects it.
        assertTrue(Device.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && service().getPlaylist() != null, 20000));
        Device.settle();
    }

    /** Closes the screen, so that its receivers leave the shared broadcast manager. */
    @After
    public void close() {

        if (this.screen != null) {
            this.screen.pause().stop().destroy();
            // Cleared so the @After run does nothing when a test has already closed the screen.
            this.screen = null;
            Device.settle();
        }
    }

    private void tap(int row) {

        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create view holders;
        // without a layout, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Device.settle();
    }

    private void click(int id) {

        this.activity.findViewById(id).performClick();
        Device.settle();
    }

    private void menu(int group, int row) {

        // The item id is the row and the group id is the action, the pair the screen's context
        // menu reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        this.activity.onContextItemSelected(item);
        Device.settle();
    }

    /** Lets the clock of the main looper (and the media player) run. */
    private static void tick(long ms) {

        // idleFor moves the main looper's clock forward by ms and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Device.settle();
    }

    private String text(int id) {

        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {

        return this.activity.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {

        return this.activity.findViewById(R.id.seekbar);
    }

    private void assertPlaying(String title, int index) {

        assertTrue(service().isPlaying());
        assertEquals(index, service().getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
    }

    private void assertStopped() {

        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowEachSecond() {

        open(null);
        tap(1);
        assertPlaying("Evening Tone", 1);
        // The seek bar counts milliseconds up to the track length, and the total label reads
        // "0:05" for it.
        assertEquals(Device.TRACK_DURATION, seekBar().getMax());
        assertEquals("0:05", text(R.id.time_total));
        for (int second = 1; second <= 2; second++) {
            tick(1000);
            assertEquals(second, seekBar().getProgress() / 1000);
            assertEquals("0:0" + second, text(R.id.time_current));
        }
    }

    @Test
    public void pausePlayNextPrevSeekAndStopActOnThePlayback() {

        open(null);
        tap(0);
        tick(2000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        int visibility = shown(R.id.time_current);
        tick(500);
        assertNotEquals(visibility, shown(R.id.time_current));
        // Left while paused, the screen stops blinking; back again, it blinks again.
        this.screen.pause().stop();
        tick(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        tick(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        this.screen.restart().resume();
        Device.settle();
        visibility = shown(R.id.time_current);
        tick(500);
        assertNotEquals(visibility, shown(R.id.time_current));

        click(R.id.play);
        assertPlaying("Morning Tone", 0);
        // Play after a pause at 2 s starts the track over, so the position is back under a second.
        assertTrue(service().getPosition() < 1000);
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(R.id.next);
        assertPlaying("Evening Tone", 1);
        click(R.id.prev);
        assertPlaying("Morning Tone", 0);

        // Calls the seek bar's listener as if a user dragged to 3000 ms; the service position and
        // label follow to second 3.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        Device.settle();
        assertEquals(3, service().getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(this.activity).clickMenuItem(R.id.stop);
        Device.settle();
        assertStopped();
        assertEquals(NO_TRACK, text(R.id.track_title));
    }

    @Test
    public void atTheEndOfATrackTheRepeatAndShuffleModesPickTheNext() throws Exception {

        give("morning_tone.wav", "evening_tone.wav", "morning_tone.wav", "evening_tone.wav");
        open(null);
        // Tapping row 2 of four moves play to 3 at the track's end. At the end of the last track,
        // with no repeat mode, playback stops.
        tap(2);
        tick(Device.TRACK_DURATION);
        assertPlaying("evening_tone.wav", 3);
        tick(Device.TRACK_DURATION);
        assertStopped();

        // One click of repeat replays the same track from its start.
        click(R.id.indicator_repeat);
        tap(1);
        tick(Device.TRACK_DURATION);
        assertPlaying("evening_tone.wav", 1);
        assertTrue(service().getPosition() < 1000);

        // A second click wraps from the last track back to the first.
        click(R.id.indicator_repeat);
        tap(3);
        tick(Device.TRACK_DURATION);
        assertPlaying("morning_tone.wav", 0);

        Playlist list = service().getPlaylist();
        // Clicks until the mode is SHUFFLE and the predicted next track from 0 is not 1, so the
        // checks cannot pass by plain sequential order.
        do {
            click(R.id.indicator_shuffle);
        } while (list.playlistMode != Playlist.PlaylistMode.SHUFFLE || nextOf(list) == 1);
        for (int i = 0; i < 4; i++) {
            int next = nextOf(list);
            tick(Device.TRACK_DURATION);
            assertTrue(service().isPlaying());
            assertEquals(next, list.getCurrentIndex());
        }
    }

    /**
     * Advances and then restores the index, leaving the playlist where it was. The prediction
     * holds only if next() from the same index gives the same answer again.
     */
    private static int nextOf(Playlist list) {

        int now = list.getCurrentIndex();
        list.next(Playlist.AdvanceReason.MANUAL);
        int next = list.getCurrentIndex();
        list.setCurrentIndex(now);
        return next;
    }

    @Test
    public void autoPlayTrackPlaysAndAReopenedScreenShowsThePlayback() {

        // AutoPlayTrack 1 starts row 1 as soon as the screen opens.
        open(new Intent(this.app, Audio546137.class).putExtra("AutoPlayTrack", 1));
        assertPlaying("Evening Tone", 1);
        tick(2000);
        // Closing the screen leaves the service playing, and the reopened screen shows the track
        // at its 2 s position.
        close();

        open(null);
        assertPlaying("Evening Tone", 1);
        assertEquals(Device.TRACK_DURATION, seekBar().getMax());
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.prev);
        assertPlaying("Morning Tone", 0);
    }

    @Test
    public void contextMenuActsOnTheCurrentTrackOfThePlayingListOnly() {

        open(null);
        menu(14, 0);
        assertPlaying("Morning Tone", 0);
        menu(15, 1);
        assertPlaying("Evening Tone", 1);
        tick(2000);

        // Groups 16, 17 and 18 aimed at row 0, which is not playing, change nothing, and playback
        // runs on past 2 s.
        menu(16, 0);
        menu(17, 0);
        menu(18, 0);
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() >= 2000);

        // On the playing row, 16 pauses, 18 moves back to 0 and 17 stops.
        menu(16, 1);
        assertTrue(service().isPaused());
        menu(18, 1);
        assertEquals(0, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        menu(17, 1);
        assertStopped();

        menu(14, 1);
        // Once the service holds another playlist, the screen's rows are no longer the playing
        // list, and 16 and 17 leave playback running.
        service().setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
        menu(16, 1);
        menu(17, 1);
        assertTrue(service().isPlaying());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlaysTheTrack() {

        open(null);
        close();
        Device.start();
        // The intent names the track and the playlist id and carries a PendingIntent that the
        // service can fire to load that playlist first.
        Intent play = new Intent("com.miritix.akon.audio.action.PLAY", null, this.app, AudioService.class)
                .putExtra("com.miritix.akon.extra.TRACK_INDEX", 1)
                .putExtra("com.miritix.akon.extra.PLAYLIST_ID", Audio546137.class.getName())
                .putExtra("com.miritix.akon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 1,
                        Audio546137_PlaylistManager.newLoadIntent(this.app, "Audio546137_playlist.json"), 0));
        this.app.startService(play);
        assertTrue(Device.settleUntil(() -> service().isPlaying(), 5000));
        assertEquals(Audio546137.class.getName(), service().getPlaylist().id);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", service().getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorMessage() throws Exception {

        give("missing.wav", "evening_tone.wav");
        open(null);
        String message = this.activity.getString(R.string.error_unable_to_start_audio_service);
        tap(0);
        assertEquals(message, text(R.id.track_title));
        assertStopped();

        // The next media source reports the track length and schedules an error 1000 ms in, which
        // the 1 s tick below reaches.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.TRACK_DURATION, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tap(1);
        assertPlaying("evening_tone.wav", 1);
        tick(1000);
        assertEquals(message, text(R.id.track_title));
        assertStopped();
    }
}
