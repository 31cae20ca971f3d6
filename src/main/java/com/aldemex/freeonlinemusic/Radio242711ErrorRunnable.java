package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242711ErrorRunnable implements Runnable {
    final Radio242711 radio;

    Radio242711ErrorRunnable(Radio242711 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
