/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242717ErrorRunnable implements Runnable {
    final Radio242717 owner;

    Radio242717ErrorRunnable(Radio242717 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
