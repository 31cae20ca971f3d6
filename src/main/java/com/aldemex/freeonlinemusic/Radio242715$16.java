package com.aldemex.freeonlinemusic;

final class Radio242715$16 implements TrackInfoCallback {
    /*synthetic field*/ final Radio242715 outer$;
    /*synthetic field*/ final AudioItem item$;

    Radio242715$16(Radio242715 radio, AudioItem item) {
        this.outer$ = radio;
        this.item$ = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace dialog 3 with the track info dialog.
        this.outer$.removeDialog(3);
        this.outer$.asyncLoader = null;
        this.outer$.trackInfoTitle = this.item$.title;
        // Null track info leaves artist, album and year empty rather than keeping values from an
        // earlier dialog.
        if (trackInfo != null) {
            this.outer$.trackInfoArtist = trackInfo.artist;
            this.outer$.trackInfoAlbum = trackInfo.album;
            this.outer$.trackInfoYear = trackInfo.year;
        } else {
            this.outer$.trackInfoArtist = "";
            this.outer$.trackInfoAlbum = "";
            this.outer$.trackInfoYear = "";
        }
        // Cleared on both paths. Title and description always come from the item.
        this.outer$.trackInfoShoutcast = "";
        this.outer$.trackInfoDescription = this.item$.description;
        this.outer$.trackInfoScrollY = 0;
        this.outer$.showingTrackInfo = true;
        this.outer$.pendingItem = null;
        this.outer$.showDialog(2);
    }
}
