/*
 * Removes dialog 3 from the given activity, then shows a long toast with the
 * unable_to_get_track_info text.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
