/*
 * Passes the outcome of a ListenerStatsTask lookup for one item to the radio. A result goes
 * straight to showTrackInfo with the item given at construction, while an error can only record
 * the failing URL on the radio.
 */
package com.aldemex.freeonlinemusic;

/**
 * Stream info callback for one item of the radio.
 */
final class Radio242719ItemCallback
        implements ListenerStatsTask.ItemCallback
{

    final Radio242719 radio;
    final AudioItem item;

    Radio242719ItemCallback (Radio242719 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError (String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl; other codes are ignored.
        switch (code) {
            case -3 :
            case -1 :
                radio.lastBadUrl = url;
                return;
            default :
        }
    }

}
