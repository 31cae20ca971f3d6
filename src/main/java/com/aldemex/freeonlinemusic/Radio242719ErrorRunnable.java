/*
 * Closes the radio's dialog 3 and shows a long toast with the unable_to_get_track_info text; no
 * track-info field of the radio changes.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242719ErrorRunnable
        implements Runnable
{

    final Radio242719 radio;

    Radio242719ErrorRunnable (Radio242719 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
