/*
 * Ties one item to a listener stats lookup on a Radio242711, so the result is shown for that item
 * and not for whatever is selected later. onResult forwards the result, unchecked, with the item
 * to showTrackInfo, while onError touches only the radio's lastBadUrl.
 */
package com.aldemex.freeonlinemusic;

/**
 * Passes the listener stats result for this item back to the radio.
 */
final class Radio242711ItemCallback implements ListenerStatsTask.ItemCallback {
    final Radio242711 radio;
    final AudioItem item;

    Radio242711ItemCallback(Radio242711 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes mark the URL as bad
        switch (code) {
            case -3:
            case -1:
                // Only the most recent failing URL is kept, and any other code leaves it
                // unchanged.
                radio.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
