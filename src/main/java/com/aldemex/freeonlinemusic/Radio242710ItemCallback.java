/*
 * Carries one item through a listener stats lookup on a Radio242710. onResult hands the stats,
 * unchecked, together with the item fixed at construction to the radio's showTrackInfo. onError
 * changes nothing but the radio's lastBadUrl.
 */
package com.aldemex.freeonlinemusic;

final class Radio242710ItemCallback implements ListenerStatsTask.ItemCallback {

    final Radio242710 radio;

    final AudioItem item;

    Radio242710ItemCallback(final Radio242710 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Passes the stats for the item captured at construction.
     */
    @Override
    public final void onResult(final ListenerStats listenerStats) {
        this.radio.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two error codes keep the URL
        if (code == -3 || code == -1) {
            this.radio.lastBadUrl = url;
        }
    }
}
