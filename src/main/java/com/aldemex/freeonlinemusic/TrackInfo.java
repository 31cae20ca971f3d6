/*
 * Holds a track's artist, album and year. read() builds one from a MediaMetadataRetriever and
 * always releases it. release() swallows every exception, so calling it on a retriever that is
 * already released does no harm.
 */
package com.aldemex.freeonlinemusic;

import android.media.MediaMetadataRetriever;

/** A file's tags; "" where a tag is absent. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's source and releases it; null when nothing can be read. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            // A RuntimeException from any one extraction gives null, never a TrackInfo with only
            // some tags filled.
            return new TrackInfo(orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                    orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                    orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** release() declares IOException from API 29 on. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // released already
        }
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }
}
