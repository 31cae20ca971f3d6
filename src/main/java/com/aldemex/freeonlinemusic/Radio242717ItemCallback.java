package com.aldemex.freeonlinemusic;

final class Radio242717ItemCallback implements ListenerStatsTask.ItemCallback {
    final Radio242717 owner;
    final AudioItem item;

    Radio242717ItemCallback(Radio242717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(ListenerStats stats) {
        owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the URL in owner.lastBadUrl; any other code is
        // ignored.
        if (error == -3 || error == -1)
            owner.lastBadUrl = url;
    }
}
