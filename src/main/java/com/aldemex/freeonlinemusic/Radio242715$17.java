package com.aldemex.freeonlinemusic;

/**
 * A Runnable that shows the track info dialog without any extra track metadata.
 */
final class Radio242715$17 implements Runnable {
    /*synthetic field*/ final Radio242715 outer$;
    /*synthetic field*/ final AudioItem item$;

    Radio242715$17(Radio242715 radio, AudioItem item) {
        this.outer$ = radio;
        this.item$ = item;
    }

    @Override
    public final void run() {
        // Replace dialog 3 with the track info dialog.
        this.outer$.removeDialog(3);
        this.outer$.asyncLoader = null;
        this.outer$.pendingItem = null;
        // Same fields as the track info callback when no metadata arrives: only title and
        // description come from the item. Here pendingItem is cleared before the fields are filled.
        this.outer$.trackInfoTitle = this.item$.title;
        this.outer$.trackInfoArtist = "";
        this.outer$.trackInfoAlbum = "";
        this.outer$.trackInfoYear = "";
        this.outer$.trackInfoShoutcast = "";
        this.outer$.trackInfoDescription = this.item$.description;
        this.outer$.trackInfoScrollY = 0;
        this.outer$.showingTrackInfo = true;
        this.outer$.showDialog(2);
    }
}
