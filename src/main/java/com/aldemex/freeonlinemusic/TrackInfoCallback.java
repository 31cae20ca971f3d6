/*
 * StreamInfoTask calls onTrackInfo from onPostExecute, once per lookup.
 */
package com.aldemex.freeonlinemusic;

/** Gets a track's tags on the main thread; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
