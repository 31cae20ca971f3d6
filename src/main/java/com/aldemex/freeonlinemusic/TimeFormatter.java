/*
 * Formats a millisecond count as a clock string using Locale.US, so the digits are always ASCII.
 */
package com.aldemex.freeonlinemusic;

import java.util.Locale;

/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negatives become 0 and leftover milliseconds are dropped: 3725999 gives 3725 s, shown as
        // 1:02:05, and 59999 gives 0:59.
        final int seconds = Math.max(millis, 0) / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
