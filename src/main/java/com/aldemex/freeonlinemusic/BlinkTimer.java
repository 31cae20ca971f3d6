/*
 * Keeps one self-reposting Runnable on a main-looper Handler: start() posts it, each run calls the
 * tick and posts itself again 500 ms later, and stop() removes the pending post.
 */
package com.aldemex.freeonlinemusic;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        // Clearing the flag lets a later start() post again; without removeCallbacks the loop
        // would go on reposting itself.
        running = false;
        handler.removeCallbacks(loop);
    }
}
