/*
 * Reads an asset's metadata with MediaMetadataRetriever on a background thread and hands the
 * TrackInfo, or null on failure, to the callback on the UI thread.
 */
package com.aldemex.freeonlinemusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; it is closed in finally whether reading worked or
        // not.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // On a failure the retriever is released here and the callback receives null.
            TrackInfo.release(retriever);
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
