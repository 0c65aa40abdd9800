/*
 * Value type for one playlist track that can be parcelled between components. Its helpers decide
 * where the track plays from: isAsset and getAssetPath cover bundled files, and isRemote and
 * isDownloadable cover network ones. matches and areSame decide whether two items are the same
 * track.
 */
package com.miritix.akon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the playlist's asset folder, a remote file, a live stream,
 * or (before expansion) a podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as they are written in the track types array.
     */
    public enum TrackType {
        asset, url, stream, podcast;

        /**
         * @return true for a live stream, which has no end and cannot be downloaded
         */
        public boolean isLiveStream() {
            return this == stream;
        }
    }

    /**
     * Of type url with an empty media path, so isRemote and isDownloadable are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.url, "", "", "");

    public String title;
    public String description;
    public String artist;
    public String album;
    /** Extra text about the track, such as a stream's server info */
    public String info;
    /** The asset's name within the playlist's asset folder, or the track's URL */
    public String mediaPath;
    public TrackType type;

    public AudioItem(TrackType type, String mediaPath, String title, String description) {
        this.type = type;
        this.mediaPath = mediaPath;
        this.title = title;
        this.description = description;
    }

    /**
     * @return the one shared item that stands for no track
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == TrackType.asset;
    }

    /**
     * @return the asset's path under assets/: the media path inside the folder, or as it is when
     * the folder is null or empty
     */
    public String getAssetPath(String folder) {
        // For example, folder "music" and media path "a.mp3" give "music/a.mp3"; with folder ""
        // the result is "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + this.mediaPath : this.mediaPath;
    }

    /**
     * @return true when the media path is an http or https URL
     */
    public boolean isRemote() {
        return this.mediaPath != null
                && (this.mediaPath.regionMatches(true, 0, "http://", 0, 7)
                || this.mediaPath.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for a remote file that can be downloaded, i.e. not a live stream
     */
    public boolean isDownloadable() {
        // A stream type with an http URL is remote but not downloadable; an asset is never
        // downloadable.
        return this.isRemote() && !this.type.isLiveStream();
    }

    /**
     * @return true when the other item is the same track: same type, media path and title
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and info are not compared, so the same track with edited text
        // still matches.
        return other != null && this.type == other.type
                && TextUtils.equals(this.mediaPath, other.mediaPath)
                && TextUtils.equals(this.title, other.title);
    }

    /**
     * Null-safe {@link #matches}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both the same instance and two nulls.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written as its enum name, and createFromParcel reads it back with valueOf;
        // the order of these writes must match the reads there.
        out.writeString(this.type.name());
        out.writeString(this.mediaPath);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.info);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so type, mediaPath, title and
            // description are read in the order they were written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.info = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
