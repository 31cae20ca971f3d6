package com.aldemex.freeonlinemusic;

final class Radio242710$16 implements TrackInfoCallback {

    final Radio242710 this$0;

    final AudioItem val$item;

    Radio242710$16(final Radio242710 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Fields are cleared, then refilled before applyTrackInfo reads them. A null trackInfo
        // gives empty artist, album and year rather than null.
        this.this$0.removeDialog(3);
        Radio242710.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio242710.applyTrackInfo(this.this$0);
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Radio242710.hideRefreshProgress(this.this$0);
        this.this$0.showDialog(2);
    }
}
