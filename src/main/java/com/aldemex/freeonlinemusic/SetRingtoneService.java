/*
 * Handles one start intent at a time. onHandleIntent reads the item, folder and type extras,
 * open() picks the source stream, and copy() moves the bytes into a MediaStore stream or a plain
 * file, depending on the Android version. The new MediaStore URI then becomes the default for the
 * type. Any IOException or RuntimeException on the way is caught once and sent by reply() as
 * ERROR, so RINGTONE_SET goes out only when every step returned normally.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm (4): copies it to the
 * public folder for the type, adds it to MediaStore and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the broadcast actions are built from this prefix, so senders and
     * receivers must use the same strings.
     */
    private static final String PREFIX = "com.aldemex.freeonlinemusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // No extra means ringtone. The chain below sends every type that is neither ringtone nor
        // notification to the alarms folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // A null item or URI fails here, inside the try, and becomes an ERROR broadcast.
            // Otherwise the copy keeps the URI's last segment as its name, e.g. .../files/tone.mp3
            // gives tone.mp3.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type comes from the name's extension; an extension the map doesn't know puts
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The source is opened first, so a track that can't be read leaves MediaStore as it
            // was.
            final InputStream source = open(item, folder);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore places the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(source, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the bytes go straight into the public folder, and the row is
                // added afterwards, pointing at the file by its DATA path.
                final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(source, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getPath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getPath()), values);
            }
            // Reached only after the copy and the insert have returned without throwing.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply(null);
        } catch (IOException | RuntimeException e) {
            // The message sent is the exception's toString: its class name followed by any
            // message.
            reply(e.toString());
        }
    }

    /** An asset of the playlist's folder, the file the audio cache downloaded, or the URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With a folder, the asset path is folder/uri: folder A/B and uri x.wav open A/B/x.wav. A
        // null or empty folder opens the uri itself.
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        final File cached = new File(AudioCacheMap.getCachedPath(item.uri));
        // A copy the audio cache already holds is read from disk, so a downloaded track is not
        // fetched from the network again.
        return cached.isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * Reads until read returns 0 or -1, then closes the output and after it the input. Both closes
     * happen even when reading or writing throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void reply(String error) {
        final Intent broadcast = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
        // Receivers' filters must list CATEGORY_DEFAULT too, or this broadcast matches none of
        // them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            broadcast.putExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
