/*
 * Saves a registered cache map to its app-private file on the IntentService worker thread and
 * answers with a local broadcast carrying the file name. The map is looked up by file name in
 * AudioCacheService, so callers must register it before starting a save. The service stays in the
 * foreground while alive, with a notification it shares with AudioCacheUpdater.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService.putCache to that app-private
 * file, and replies SAVED, or ERROR when none is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as foreground services, the saver and the updater show this while they write. */
    static Notification notification(Context context) {
        // Uses the platform download icon and a fixed title on the "audio_cache" channel; both
        // services pass it to startForeground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The map is serialised under its own lock, then the bytes are handed to
        // Playlist.writeFile.
        Playlist.writeFile(context, fileName, map.toBytes());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate covers every queued save until the service ends.
        startForeground(2428, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String reply = "SAVED";
        try {
            // A missing registration gets the same ERROR reply as a failed write.
            if (map == null) throw new IOException("No cache map registered as " + fileName);
            write(this, fileName, map);
        } catch (IOException e) {
            reply = "ERROR";
        }
        final Intent broadcast = new Intent("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
