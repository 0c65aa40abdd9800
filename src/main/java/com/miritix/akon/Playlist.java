/*
 * Holds an in-memory track list with a current index that next and previous move through step,
 * which walks either the natural order or a shuffle permutation built by shuffle, and wraps or
 * stops according to the repeat mode. PlaylistBuilder turns parallel string arrays into a
 * Playlist, fetching and parsing podcast RSS feeds on the calling thread, and another thread can
 * cancel it through volatile flags. PlaylistLoader writes every saved field, including the current
 * index and the shuffle order, to a private JSON file and reads it back, tracking its progress in
 * a volatile state. The shuffle order and current index are item positions in the list given at
 * construction.
 */
package com.miritix.akon;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide which
 * track comes next, and the player's state shown against the current track.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The builder's default source; nothing in this class reads it.
     */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist advances: a user's request, or the end of the current track */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identifies the playlist's source; playlists with the same id are the same source */
    public String id;
    /** "folder/name": the folder part is the asset folder */
    public String name;
    /** The folder under assets/ that holds the asset tracks, "" when the name has none */
    public String assetFolder;
    /** Playlist-level fields, carried from a playlist to its expansion */
    public String info;
    /**
     * Like info, these are opaque strings: the code here only copies them from the builder and
     * into and out of the saved JSON.
     */
    public String metadata;
    public String details;
    public String options;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set from outside and shown by the adapter on the current row; nothing in this class changes
     * it, and save does not write it, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor, stored as the same reference; positions in currentIndex
     * and order refer to it.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex does not check its argument, so this may be any value; getCurrentItem then
     * returns null for an invalid one.
     */
    private int currentIndex;
    /** The shuffle order: item indexes in the order they play, null until shuffled */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Only the last slash splits the name: "music/rock/list" has its last slash at 10, giving
        // folder "music/rock"; a name with no slash or only a leading one, such as "/list", gets
        // "".
        int slash = name != null ? name.lastIndexOf('/') : -1;
        this.assetFolder = slash > 0 ? name.substring(0, slash) : "";
        this.items = items;
        // A new playlist starts on its first track; -1 marks an empty one.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * @return now, in milliseconds since the epoch, the clock of saved playlists' timestamps
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return true when one of the tracks in the arrays is a podcast feed, so the playlist must be
     * expanded from the network
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked; extra entries in the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The type is trimmed as addTracks trims it, and a podcast entry with an empty file
            // does not count.
            if (AudioItem.TrackType.podcast.name().equals(types[i].trim()) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * @return the item at the index, null when there is none
     */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * @return the media path of the item at the index, null when there is none
     */
    public String getPath(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.mediaPath : null;
    }

    /**
     * @return the current index, -1 when the playlist is empty
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /**
     * @return the index of the first item that matches the given one, -1 when none does
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with the given media path, -1 when none has it
     */
    public int indexOfPath(String mediaPath) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null argument never matches, since equals(null) is false.
            if (this.items.get(i).mediaPath != null && this.items.get(i).mediaPath.equals(mediaPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the next track in play order (the shuffle order in SHUFFLE mode) current. On
     * completion, ONE_TRACK keeps the current track. Past the last track, OFF stops and the other
     * modes wrap to the first.
     *
     * @return true when there is a track to play now, false when the playlist stops (the current
     * index is then unchanged)
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK holds the track only when it finished on its own and the index is valid; a
        // manual next still moves on, and an invalid index falls through to step.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
                && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        return this.step(1);
    }

    /**
     * Makes the previous track in play order current. Before the first track, OFF stays and the
     * other modes wrap to the last.
     *
     * @return true when the current index moved
     */
    public boolean previous() {
        return this.step(-1);
    }

    private boolean step(int delta) {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // Shuffles lazily when there is no order yet or the item count changed since it was made;
        // the new order starts at the current track.
        if (this.playlistMode == PlaylistMode.SHUFFLE && (this.order == null || this.order.length != size)) {
            this.shuffle();
        }
        int position = -1;
        // Finds where the current item sits in play order. With order [2, 0, 1] and current 0,
        // position becomes 1. If the current index is -1 or out of range, position stays -1, so
        // next lands on play position 0 and previous falls before the start.
        for (int i = 0; i < size; i++) {
            if (this.playOrder(i) == this.currentIndex) {
                position = i;
            }
        }
        position = position + delta;
        // With 3 items at position 2, next gives 3: OFF returns false and leaves the index as it
        // was, the other modes wrap to 0; previous from 0 wraps to 2.
        if (position < 0 || position >= size) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = delta > 0 ? 0 : size - 1;
        }
        this.currentIndex = this.playOrder(position);
        return true;
    }

    /**
     * In SHUFFLE mode this needs order to be set and as long as the list; step makes sure of that
     * before calling it.
     */
    private int playOrder(int position) {
        return this.playlistMode == PlaylistMode.SHUFFLE ? this.order[position] : position;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (this.isValidIndex(this.currentIndex)) {
            // remove(Integer) removes the value, not the element at that position; remove(int)
            // would drop the wrong entry. With current 2 and shuffled [1, 2, 0], the order becomes
            // [2, 1, 0].
            indexes.remove(Integer.valueOf(this.currentIndex));
            indexes.add(0, this.currentIndex);
        }
        this.order = new int[indexes.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = indexes.get(i);
        }
    }

    /**
     * @return true when both playlists shuffle, in the same order
     */
    public boolean isShuffledSameAs(Playlist other) {
        // Arrays.equals returns false when other.order is null, since this.order is not null here.
        return other != null && this.playlistMode == PlaylistMode.SHUFFLE
                && other.playlistMode == PlaylistMode.SHUFFLE
                && this.order != null && Arrays.equals(this.order, other.order);
    }

    /**
     * @return true when the other playlist comes from the same source (same id)
     */
    public boolean isSameSource(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * @return true when the other playlist holds the same items in the same order
     */
    public boolean contentEquals(Playlist other) {
        // Compares sizes first, so the loop below never reads past the end of the other list.
        if (other == null || other.size() != this.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from arrays of files, titles, descriptions and track types, expanding each
     * podcast feed into its episodes. A manager may cancel it from another thread; the build then
     * stops before the next entry and returns null.
     */
    public static class PlaylistBuilder {

        /**
         * Applied separately to connecting and to each read, so one slow feed can hold build()
         * well past ten seconds.
         */
        private static final int TIMEOUT_MILLISECS = 10000;

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String info;
        public String metadata;
        public String details;
        public String options;

        /**
         * Each entry is {file, title, description, type}, read by build() at indexes 0 to 3.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile so that a cancel() or a status check from another thread sees the building
         * thread's writes without locking.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        /**
         * A builder whose id is the class name of the given component.
         */
        public PlaylistBuilder(Context context) {
            // Name stays null, so the built playlist's asset folder is "".
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the string arrays with the given resource ids.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return this.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one entry per file; a missing title or description is empty, a missing type is url.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the entry count: with 3 files and 2 titles, the third title is
            // "". Types are trimmed here so that valueOf in build() matches the enum names.
            for (int i = 0; i < files.length; i++) {
                this.entries.add(new String[]{files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        i < types.length ? types[i].trim() : AudioItem.TrackType.url.name()});
            }
            return this;
        }

        /**
         * Builds the playlist, fetching each podcast feed on the calling thread.
         *
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            this.started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (String[] entry : this.entries) {
                    if (this.cancelled) {
                        return null;
                    }
                    // An unknown type name makes valueOf throw IllegalArgumentException, which
                    // leaves build() after the finally block has reset the flags.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(entry[3]);
                    if (type == AudioItem.TrackType.podcast) {
                        // running brackets only the feed fetch, so isRunning tells a manager that
                        // a network read is under way.
                        this.running = true;
                        items.addAll(this.readFeed(entry[0]));
                        this.running = false;
                    } else {
                        items.add(new AudioItem(type, entry[0], entry[1], entry[2]));
                    }
                }
                // A cancel during the last feed read is caught here, so a partly expanded list is
                // never returned.
                if (this.cancelled) {
                    return null;
                }
                // The constructor sets the current index to 0, or -1 when no entry produced an
                // item.
                Playlist playlist = new Playlist(this.id, this.name, items);
                playlist.info = this.info;
                playlist.metadata = this.metadata;
                playlist.details = this.details;
                playlist.options = this.options;
                playlist.playlistMode = this.playlistMode;
                playlist.repeatMode = this.repeatMode;
                return playlist;
            } finally {
                // Cleared on every exit, including a cancelled return and an exception.
                this.started = false;
                this.running = false;
            }
        }

        /**
         * @return one url item per RSS 2.0 item with an enclosure, none when the feed cannot be read
         */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = null;
            try {
                // A non-HTTP URL makes this cast throw ClassCastException, which the
                // RuntimeException catch turns into an empty result.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String title = null, description = null, url = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Stops on cancel and returns the episodes parsed so far; build() discards
                    // them when it sees the flag.
                    if (this.cancelled) {
                        break;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        // RSS's own tags only: itunes:title and the like have a prefix
                        String tag = parser.getPrefix() == null ? parser.getName() : null;
                        // Channel-level title and description tags are skipped because inItem is
                        // false outside an item.
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Cleared per item so that an item lacking a title or description does
                            // not inherit the previous item's.
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the element text and leaves the parser on the
                            // matching end tag, so the loop resumes after the element.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item is kept only at its end tag, and only with a non-empty enclosure
                        // URL; its title and description may be null.
                        inItem = false;
                        if (url != null && url.length() > 0) {
                            episodes.add(new AudioItem(AudioItem.TrackType.url, url, title, description));
                        }
                    }
                }
                return episodes;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return new ArrayList<AudioItem>();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * @return true while build() runs
         */
        public boolean isStarted() {
            return this.started;
        }

        /**
         * @return true while build() fetches a feed
         */
        public boolean isRunning() {
            return this.running;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, and loads it back. The manager may set
     * {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile because a manager may set CANCELLED from another thread while load or save
         * runs.
         */
        public volatile State state = State.IDLE;
        /** When the loaded or saved playlist was saved, as {@link Playlist#currentTime()} */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the named file of the app's files dir.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            // Set before any I/O; a missing file makes openFileInput throw FileNotFoundException,
            // an IOException handled by the last catch, which records FAILED and rethrows it.
            this.state = State.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decodes with the same UTF-8 that save uses to write.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Only type is required; a missing optional key reads back as null. Because
                    // org.json drops a key put with a null value, null fields written by save come
                    // back as null.
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(object.getString("type")),
                            object.optString("mediaPath", null), object.optString("title", null),
                            object.optString("description", null));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.info = object.optString("info", null);
                    items.add(item);
                }
                // The constructor's 0 or -1 index is overwritten below by the saved index, which
                // is taken as stored.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.info = json.optString("info", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.details = json.optString("details", null);
                loaded.options = json.optString("options", null);
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                // The order key is written only when the playlist had been shuffled, so its
                // absence leaves order null.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    loaded.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                // A missing timestamp throws JSONException, so the file counts as unreadable.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                // Moves to LOADED only from LOADING, so a CANCELLED set by another thread during
                // the read is kept.
                if (this.state == State.LOADING) {
                    this.state = State.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and unknown enum names both become one IOException carrying the
                // cause, so callers handle a single exception type.
                this.state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                // Records the failure before rethrowing, so hasFailed() reports it.
                this.state = State.FAILED;
                throw e;
            }
        }

        /**
         * @return the loaded playlist, or the one given to save
         */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        /**
         * Writes the playlist to the named file of the app's files dir, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                // Needs the playlist given to the constructor or loaded earlier; the nested class
                // reads the private items list directly.
                for (AudioItem item : this.playlist.items) {
                    array.put(new JSONObject()
                            .put("type", item.type.name())
                            .put("mediaPath", item.mediaPath)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("info", item.info));
                }
                // The time is taken before writing, so timestamp can be read as soon as save
                // returns.
                this.timestamp = Playlist.currentTime();
                json.put("timestamp", this.timestamp)
                        .put("id", this.playlist.id)
                        .put("name", this.playlist.name)
                        .put("info", this.playlist.info)
                        .put("metadata", this.playlist.metadata)
                        .put("details", this.playlist.details)
                        .put("options", this.playlist.options)
                        .put("playlistMode", this.playlist.playlistMode.name())
                        .put("repeatMode", this.playlist.repeatMode.name())
                        .put("currentIndex", this.playlist.currentIndex)
                        .put("items", array);
                // Written only when a shuffle order exists, matching the optional read in load.
                if (this.playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : this.playlist.order) {
                        order.put(index);
                    }
                    json.put("order", order);
                }
                // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the
                // app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = State.SAVED;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, as load does.
                this.state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return this.state == State.LOADING;
        }

        public boolean isSaving() {
            return this.state == State.SAVING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == State.FAILED;
        }
    }
}
