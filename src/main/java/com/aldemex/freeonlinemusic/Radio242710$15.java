package com.aldemex.freeonlinemusic;

final class Radio242710$15 implements StreamInfoTask2.ItemCallback {

    final Radio242710 this$0;

    final AudioItem val$item;

    Radio242710$15(final Radio242710 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    /**
     * Passes the stats for the item captured at construction.
     */
    @Override
    public final void onResult(final ListenerStats listenerStats) {
        Radio242710.showTrackInfo(this.this$0, this.val$item, listenerStats);
    }

    @Override
    public final void onError(final String html, final int httpStatus) {
        // Only these two error codes keep the raw response
        if (httpStatus == -3 || httpStatus == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
