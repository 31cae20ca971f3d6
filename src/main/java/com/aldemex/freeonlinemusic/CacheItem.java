/*
 * Plain mutable fields describe one entry; copy() duplicates every field into a new instance, so
 * changes made to the original afterwards do not show in the copy.
 */
package com.aldemex.freeonlinemusic;

/** A copy of one cache entry: its key (the source URI), state and whether its file is present. */
public class CacheItem {
    /** QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR; READY is idle; the rest mirror the player. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    String localPath = "";
    int progress;

    /**
     * Each call gives a new item in state NONE, with empty strings, no file and zero progress.
     */
    public static CacheItem empty() { return new CacheItem(); }

    CacheItem copy() {
        final CacheItem copy = new CacheItem();
        copy.fileName = fileName;
        copy.state = state;
        copy.downloaded = downloaded;
        copy.localPath = localPath;
        copy.progress = progress;
        return copy;
    }
}
