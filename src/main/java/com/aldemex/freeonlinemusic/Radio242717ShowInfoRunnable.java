/*
 * Shows the track info dialog for an item with only its title and description, blanking the
 * artist, album, year and shoutcast fields: it closes dialog 3, drops the owner's pending
 * track-info task and item, resets the scroll, sets trackInfoShowing and opens dialog 2.
 */
package com.aldemex.freeonlinemusic;

final class Radio242717ShowInfoRunnable implements Runnable {
    final Radio242717 owner;
    final AudioItem item;

    Radio242717ShowInfoRunnable(Radio242717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
