/*
 * Reads tags for the first URL given to execute on the AsyncTask background thread. It hands the
 * TrackInfo, or null, to the callback from onPostExecute on the main thread.
 */
package com.aldemex.freeonlinemusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at a URL. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // read() releases the retriever itself, so this release only covers a failing
            // setDataSource.
            TrackInfo.release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
