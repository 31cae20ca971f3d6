package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242715$18 implements Runnable {
    /*synthetic field*/ final Radio242715 outer$;

    Radio242715$18(Radio242715 radio) {
        this.outer$ = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before telling the user the track info could not be fetched.
        this.outer$.removeDialog(3);
        Toast.makeText(this.outer$, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
