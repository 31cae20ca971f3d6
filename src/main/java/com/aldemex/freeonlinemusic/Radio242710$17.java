package com.aldemex.freeonlinemusic;

final class Radio242710$17 implements Runnable {

    final Radio242710 this$0;

    final AudioItem val$item;

    Radio242710$17(final Radio242710 radio,
            final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    /**
     * Same display as a lookup with no result: title and description come from the item, and the
     * other fields are empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio242710.clearTrackInfo(this.this$0);
        Radio242710.hideRefreshProgress(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio242710.applyTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
