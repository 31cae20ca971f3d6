/*
 * Ties one item to a listener stats lookup on a Radio242715. onResult passes the stats, unchecked,
 * with that item to showTrackInfo. onError writes lastBadUrl for two codes only, and each later
 * qualifying error replaces the stored URL.
 */
package com.aldemex.freeonlinemusic;

/**
 * Callback for resolving an item; remembers the URL that failed with error -3 or -1.
 */
final class Radio242715ItemCallback implements ListenerStatsTask.ItemCallback {
    final Radio242715 radio;
    final AudioItem item;

    Radio242715ItemCallback(Radio242715 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // Resolution is passed back to the outer activity along with the captured item.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the URL. Every other code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.radio.lastBadUrl = url;
                break;
        }
    }
}
