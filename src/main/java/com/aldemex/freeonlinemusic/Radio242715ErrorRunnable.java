/*
 * Failure path for a Radio242715 lookup, run as a Runnable. It touches only the dialog and a
 * toast, so the track info fields keep their earlier values.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242715ErrorRunnable implements Runnable {
    final Radio242715 radio;

    Radio242715ErrorRunnable(Radio242715 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before telling the user the track info could not be fetched.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
