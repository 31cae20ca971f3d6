/*
 * Gives STREAM as the player type, whatever context is passed.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;

/** The player settings; the stations always stream. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
