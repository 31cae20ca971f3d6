/*
 * Records one finished download: it takes the map for the given cache file, registered or read
 * from disk, marks the key downloaded at its new path and writes the map back. It stays in the
 * foreground with the saver's notification while it works.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file that started it (AUDIO_CACHE_FILENAME): KEY is marked
 * downloaded at PATH in the registered map, or in the file when none is registered. Replies SAVED
 * with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2429, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.KEY");
        String reply = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A map read here is not registered; it serves this one update and is written
                    // straight back.
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, the update starts from an empty map, which the write below
                    // then creates.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first so that an old file at a different path is deleted; each of the
            // three setters reports to the map's status listener when one is set.
            map.setPath(key, intent.getStringExtra("com.aldemex.freeonlinemusic.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            reply = "ERROR";
        }
        final Intent broadcast = new Intent("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras, KEY and PATH included, are copied so the receiver can tell
        // which download this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
