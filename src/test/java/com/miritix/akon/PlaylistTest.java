/*
 * Checks Playlist under Robolectric: navigation under each repeat mode, the shuffle order, saving
 * and loading through PlaylistLoader, how load failures are told apart, and PlaylistBuilder
 * turning podcast feed rows into episode rows fetched from a local HttpServer. The static playlist
 * helper builds the fixed playlist used here and by PlaylistManagerTest.
 */
package com.miritix.akon;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.miritix.akon.Playlist.AdvanceReason.COMPLETED;
import static com.miritix.akon.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track i gets file "t<i>.wav", title "T<i>", description "D<i>" and type asset. The id is the
     * Audio546137 class name, and info "info" is checked after save/load and after expansion.
     */
    static Playlist playlist(int size, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {

        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio546137.class.getName(), "Audio546137/p")
                .addTracks(files, titles, descriptions, types);
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        builder.info = "info";
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {

        Playlist p = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With OFF, a manual next moves 0 to 1, a completed next at the last index 2 returns false
        // and stays, and previous at 0 returns false.
        assertTrue(p.next(MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.next(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats a completed track (the index stays 0), but a manual next still
        // advances to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {

        Playlist p = playlist(12, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(3);
        // Shuffling after setting index 3 keeps 3 as the first entry of the shuffled order.
        p.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(3);
        for (int i = 1; i < 12; i++) {
            assertTrue(p.next(MANUAL));
            order.add(p.getCurrentIndex());
        }
        // Twelve distinct indices over twelve steps means every track is visited exactly once. The
        // next assertion rules out the unshuffled run from 3.
        assertEquals(12, new HashSet<>(order).size());
        assertNotEquals(List.of(3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2), order);
        // Past the last entry, ALL_TRACKS wraps to the start of the order (3). Walking back, the
        // first previous wraps to order[11] and the loop ends at order[0], which is 3.
        assertTrue(p.next(COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        for (int i = 11; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(order.get(i).intValue(), p.getCurrentIndex());
        }
        // With OFF there is no wrap: previous from the first entry fails, and a completed next at
        // the last entry returns false and keeps the index.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.previous());
        p.setCurrentIndex(order.get(11));
        assertFalse(p.next(COMPLETED));
        assertEquals(order.get(11).intValue(), p.getCurrentIndex());
    }

    @Test
    public void saveAndLoadKeepItemsIdsModesOrderAndCurrentIndex() throws IOException {

        Playlist p = playlist(5, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(2);
        p.shuffle();
        // Taken before saving so the loader's timestamp can be bounded on both sides.
        long before = Playlist.currentTime();
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = loader.getPlaylist(context);

        // Items, current index 2 and the shuffled order all survive the round trip.
        assertTrue(q.contentEquals(p));
        assertEquals("D4", q.getItem(4).description);
        assertEquals(AudioItem.TrackType.asset, q.getItem(4).type);
        assertTrue(q.isSameSource(p));
        // assetFolder equals the segment before the slash in the builder's "Audio546137/p".
        assertEquals("Audio546137", q.assetFolder);
        assertEquals("info", q.info);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        assertTrue(q.isShuffledSameAs(p));
        assertTrue(loader.timestamp >= before && loader.timestamp <= Playlist.currentTime());
    }

    @Test
    public void missingFileIsNotFoundAndCorruptFileUnreadable() throws IOException {

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and marks the loader failed.
            loader.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A truncated JSON file throws an IOException that is not FileNotFoundException, which
            // is what separates an unreadable file from a missing one.
            out.write("{\"items\":[".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void buildAddsOneRowPerFeedEpisodeWithAnEnclosure() throws IOException {

        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first item has both title and itunes:title, the second has no enclosure, and the
        // third has no description.
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Feed</title><item><title>Ep 1</title><itunes:title>Other</itunes:title>"
                + "<description>First</description><enclosure url=\"" + base + "/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Ep 2</title><enclosure url=\"" + base + "/2.mp3\"/></item></channel></rss>";
        // One-element array so the handler lambda can reach the builder that is created later.
        final Playlist.PlaylistBuilder[] cancelled = new Playlist.PlaylistBuilder[1];
        server.createContext("/feed", exchange -> {
            // Only the "/feed?cancel" request carries a query, so only it cancels the builder
            // while its own feed fetch is in flight.
            if (exchange.getRequestURI().getQuery() != null) {
                cancelled[0].cancel();
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(feed.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            Playlist p = new Playlist.PlaylistBuilder("id", "n").addTracks(
                    new String[]{"a.wav", base + "/feed", base + "/gone", "b.wav"}, new String[]{"A", "P", "G", "B"},
                    new String[]{"", "", "", ""}, new String[]{"asset", "podcast", "podcast", "asset"}).build();
            // Four rows: A, the two episodes that have enclosures, and B. The item without an
            // enclosure and the "/gone" row, which HttpServer answers with 404 since no context
            // matches, add nothing.
            assertEquals(4, p.size());
            // The item's plain title wins over itunes:title ("Other").
            assertEquals("Ep 1", p.getItem(1).title);
            assertEquals("First", p.getItem(1).description);
            assertEquals(base + "/1.mp3", p.getPath(1));
            // Episode rows become url tracks whose path is the enclosure URL.
            assertEquals(AudioItem.TrackType.url, p.getItem(1).type);
            assertEquals("Ep 2", p.getItem(2).title);
            assertEquals("B", p.getItem(3).title);

            cancelled[0] = new Playlist.PlaylistBuilder("id", "n").addTracks(new String[]{base + "/feed?cancel", "b.wav"},
                    new String[]{"P", "B"}, new String[]{"", ""}, new String[]{"podcast", "asset"});
            // A builder cancelled during expansion builds null.
            assertNull(cancelled[0].build());
            assertTrue(cancelled[0].isCancelled());
        } finally {
            server.stop(0);
        }
    }
}
