package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242710$18 implements Runnable {

    final Radio242710 this$0;

    Radio242710$18(final Radio242710 radio) {
        this.this$0 = radio;
    }

    /**
     * Only dialog 3 is closed; the track info fields keep their previous values.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
