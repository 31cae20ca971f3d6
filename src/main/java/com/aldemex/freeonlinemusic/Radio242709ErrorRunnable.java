package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242709ErrorRunnable
    implements Runnable
{
    final Radio242709 outer;

    Radio242709ErrorRunnable(Radio242709 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
