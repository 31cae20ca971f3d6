/*
 * Runs SetRingtoneService twice and watches what it does from the outside. A receiver on the local
 * broadcast manager collects the service's reply intents in arrival order. Bytes written to
 * MediaStore audio row 1 are captured through a stream registered on the shadow content resolver.
 * The first request copies an existing asset and must answer RINGTONE_SET, make row 1 the default
 * ringtone and write all 8044 bytes. The second request names an asset that does not exist and
 * must answer ERROR without a second MediaStore insert.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A track becomes the ringtone; a missing one leaves MediaStore as it was. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for both the reply actions and the extra keys; each name is this prefix followed by a
     * suffix such as "ERROR" or "AUDIO_ITEM".
     */
    private static final String P = "com.aldemex.freeonlinemusic.SetRingtoneService.";

    @Test
    public void setsAnAssetAsRingtoneAndAMissingOneChangesNothing() throws Exception {
        final Application context = RuntimeEnvironment.getApplication();
        // The service runs with external storage reported as mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<Intent> replies = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An IntentFilter rejects an intent that carries a category the filter lacks. Adding the
        // default category lets replies that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        final java.io.ByteArrayOutputStream copied = new java.io.ByteArrayOutputStream();
        // Any stream the service opens on row 1's uri writes into the copied buffer, so its size
        // shows how much of the asset reached MediaStore.
        org.robolectric.Shadows.shadowOf(context.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copied);
        final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // The request carries the asset item, a target folder and the ringtone type; handle
        // delivers the intent to the service's handler.
        PlaylistManagersTest.handle(service, new Intent().putExtra(P + "AUDIO_ITEM",
                new AudioItem("jingle.wav", "Jingle", "", AudioItem.Type.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Radio242711/radio_playlist_826616_266856_242711")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // Replies are read by index, so index 0 must be the answer to this first request.
        assertEquals(P + "RINGTONE_SET", replies.get(0).getAction());
        assertEquals(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // The full byte count shows that the whole asset was written, not merely that a stream was
        // opened.
        assertEquals(8044, copied.size());

        // The second request has no folder extra and asks for the alarm type.
        PlaylistManagersTest.handle(service, new Intent().putExtra(P + "AUDIO_ITEM",
                new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET))
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", replies.get(1).getAction());
        // The one insert counted here is the first request's; a failed copy must not add another.
        assertEquals("a failed set adds no MediaStore row", 1,
                org.robolectric.Shadows.shadowOf(context.getContentResolver()).getInsertStatements().size());
    }
}
