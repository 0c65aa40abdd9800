/*
 * Holds one immutable snapshot of a SHOUTcast stream's listener counts, bitrate and title, all set
 * once by the constructor.
 */
package com.miritix.akon;

/**
 * What a SHOUTcast server says about its stream. The shared empty() instance stands for a track
 * that was found but has no such metadata; callers compare it by reference.
 */
public class TrackMetadata {

    /**
     * Every counter is zero and the title is "", so reading EMPTY gives zeros and an empty string
     * rather than nulls.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source connected. */
    public final int status;

    public final int currentListeners;

    public final int uniqueListeners;

    public final int peakListeners;

    public final int maxListeners;

    /** In kbit/s. */
    public final int bitrate;

    private final String streamTitle;

    public TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String streamTitle) {

        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackMetadata empty() {

        return EMPTY;
    }

    /** The song now playing, "" when none. */
    public String getStreamTitle() {

        return this.streamTitle;
    }
}
