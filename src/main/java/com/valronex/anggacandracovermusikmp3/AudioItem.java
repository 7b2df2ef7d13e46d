/*
 * A value type for one playlist track, passed between components as a Parcelable. The constructor
 * turns null strings into "" and a null type into one guessed from the url, so url, title,
 * description and type are never null. artist, album and year are mutable and are set after
 * construction. There are two equality checks: isSameAs compares url, type and title and refuses
 * an empty url, while areEqual also compares description. Neither looks at artist, album or year.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is a path inside the playlist's asset folder for a bundled
 * file, and an http(s) URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in an AudioNNN_track_types array: "asset" (a file bundled in
     * assets/), "remote" (an audio file on a server), "stream" (a live stream) and "feed" (a
     * podcast feed, which a PlaylistExpander replaces with its episodes).
     */
    public enum Type {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("stream"),
        FEED("feed");

        /**
         * The lowercase array spelling; parse accepts it as well as name().
         */
        private final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track-types entry (its array name or the constant's name, in any case) to a type.
         * A blank or unknown entry gives REMOTE_FILE for an http(s) file and ASSET otherwise.
         */
        public static Type parse(String type, String file) {
            if (type != null) {
                // Trimming lets padded entries match; for example " Stream " matches "stream"
                // ignoring case and gives LIVE_STREAM.
                String trimmed = type.trim();
                for (Type t : values()) {
                    if (t.typeName.equalsIgnoreCase(trimmed) || t.name().equalsIgnoreCase(trimmed)) {
                        return t;
                    }
                }
            }
            return isHttpUrl(file) ? REMOTE_FILE : ASSET;
        }
    }

    /**
     * Its empty url makes isSameAs false against any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String url;
    public final String title;
    public final String description;
    /** Filled by the metadata lookups; "" when unknown. */
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Never null. */
    public final Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = (url != null) ? url : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        // The guess rests on the url alone, so an item without a url becomes ASSET.
        this.type = (type != null) ? type : Type.parse(null, this.url);
    }

    protected AudioItem(Parcel in) {
        // Reads back in the order writeToParcel writes. The type comes back through its name()
        // spelling; with a null file, an unmatched name falls back to ASSET rather than looking at
        // the url.
        this(in.readString(), in.readString(), in.readString(), Type.parse(in.readString(), null));
        artist = nonNull(in.readString());
        album = nonNull(in.readString());
        year = nonNull(in.readString());
    }

    /** The shared "no item" value; no item is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device locale; the trim accepts
        // leading spaces.
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static String nonNull(String s) {
        return (s != null) ? s : "";
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the url is an http(s) address, which share texts append. */
    public boolean isRemote() {
        return isHttpUrl(url);
    }

    /** True for a remote file the cache can download. */
    public boolean isDownloadable() {
        // Both must hold, so a "remote" entry whose url is not http(s), or a live stream at an
        // http url, is not downloadable.
        return type == Type.REMOTE_FILE && isRemote();
    }

    /** Same url, type and title; never true for an item without a url, such as empty(). */
    public boolean isSameAs(AudioItem other) {
        // Two items with the same url, type and title but different descriptions count as the same
        // here but not for areEqual.
        return other != null && !"".equals(url) && url.equals(other.url) && type == other.type
                && title.equals(other.title);
    }

    /** Null-safe: two nulls are equal; otherwise url, title, description and type must match. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.url.equals(b.url) && a.title.equals(b.title) && a.description.equals(b.description)
                && a.type == b.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // Written with name() and not the array spelling; parse accepts either form.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
