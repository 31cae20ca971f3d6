/*
 * Failure path for a Radio242713 lookup: run removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.aldemex.freeonlinemusic;

import android.widget.Toast;

final class Radio242713ErrorRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio242713 radio;

    Radio242713ErrorRunnable(Radio242713 radio)
    {
        this.radio = radio;
    }
}
