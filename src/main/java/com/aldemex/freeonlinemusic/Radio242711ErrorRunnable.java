/*
 * Failure path for a Radio242711 lookup: run removes the DIALOG_GET_TRACK_INFO_PROGRESS dialog,
 * then shows a long unable_to_get_track_info toast.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242711ErrorRunnable implements Runnable {
    final Radio242711 radio;

    Radio242711ErrorRunnable(Radio242711 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio242711.DIALOG_GET_TRACK_INFO_PROGRESS);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
