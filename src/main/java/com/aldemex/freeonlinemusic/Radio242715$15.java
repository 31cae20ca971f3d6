package com.aldemex.freeonlinemusic;

/**
 * Callback for resolving an item; remembers the URL that failed with error -3 or -1.
 */
final class Radio242715$15 implements StreamInfoTask2.ItemCallback {
    /*synthetic field*/ final Radio242715 outer$;
    /*synthetic field*/ final AudioItem item$;

    Radio242715$15(Radio242715 radio, AudioItem item) {
        this.outer$ = radio;
        this.item$ = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // Resolution is passed back to the outer activity along with the captured item.
        this.outer$.showTrackInfo(this.item$, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the URL. Every other code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.outer$.lastBadUrl = url;
                break;
        }
    }
}
