/*
 * Describes one playable item and travels between screens and AudioService as a Parcelable. uri,
 * title, description and type are fixed at construction; artist, album and year are tags set later
 * that default to empty strings. The type tells AudioService where to read from, and two items are
 * the same track when type and uri match.
 */
package com.aldemex.freeonlinemusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a live stream, a playlist link, an asset or a remote file. */
public class AudioItem implements Parcelable {

    /** The names are the values of the stations' track_types arrays, in any case. */
    public enum Type {
        STREAM, PLS, M3U, ASSET, FILE;

        static Type parse(String name) {
            // Trimmed and upper-cased with Locale.US, so " m3u " becomes M3U whatever the device
            // language; an unknown name throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        /** A live stream, or a link to a playlist of streams. */
        public boolean isStream() { return this == STREAM || isPlaylistLink(); }

        boolean isPlaylistLink() { return this == PLS || this == M3U; }
    }

    /**
     * One shared instance returned by every empty() call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() { return EMPTY; }

    /** An asset of the playlist's folder. */
    public boolean isAsset() { return type == Type.ASSET; }

    /** A remote file that the cache can download. */
    public boolean isDownloadable() { return type == Type.FILE && hasShareableUri(); }

    public boolean hasShareableUri() {
        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored: the same uri with the same type is the same track.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // False when either item is null.
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly; the type travels as its
        // enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
