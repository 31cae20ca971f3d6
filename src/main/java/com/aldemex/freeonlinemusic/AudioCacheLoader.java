/*
 * Loads a cache map from an app-private file on the IntentService worker thread and reports the
 * outcome as a local broadcast. The action name ends in the reply word, and the broadcast carries
 * the file name and the request's merge flag back, so the receiver can match it to its request and
 * decide what to do with the registered map.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache map (FILENAME, an app-private file), registers it with
 * AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.aldemex.freeonlinemusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.aldemex.freeonlinemusic.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater; the FileNotFoundException from openFileInput reaches the
     * caller, so a missing file can be told apart from an unreadable one.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String reply = "LOADED";
        try {
            // The map is registered only when reading succeeds; on any failure nothing is put.
            AudioCacheService.putCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // get its own reply.
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }
        final Intent broadcast = new Intent("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed unchanged, false when absent; this service does not act on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
