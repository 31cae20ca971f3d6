/*
 * Failure path for a Radio242710 track info lookup: run closes dialog 3, then shows a long
 * unable_to_get_track_info toast with the radio as its context.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242710ErrorRunnable implements Runnable {

    final Radio242710 radio;

    Radio242710ErrorRunnable(final Radio242710 radio) {
        this.radio = radio;
    }

    /**
     * Only dialog 3 is closed; the track info fields keep their previous values.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
