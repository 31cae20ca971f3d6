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
        Radio242715.access$5200(this.outer$);
        Radio242715.access$5400(this.outer$);
        // Same fields as the track info callback when no metadata arrives: only title and
        // description come from the item. Here access$5400 runs before the fields are filled.
        this.outer$.trackInfoTitle = this.item$.title;
        this.outer$.trackInfoArtist = "";
        this.outer$.trackInfoAlbum = "";
        this.outer$.trackInfoYear = "";
        this.outer$.trackInfoShoutcast = "";
        this.outer$.trackInfoDescription = this.item$.description;
        Radio242715.access$5000(this.outer$);
        this.outer$.showingTrackInfo = true;
        this.outer$.showDialog(2);
    }
}
