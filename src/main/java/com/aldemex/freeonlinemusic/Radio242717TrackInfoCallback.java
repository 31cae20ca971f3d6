/*
 * Receives the result of a track info lookup and opens dialog 2 on the owner with the item's title
 * and description, plus artist, album and year from the result, after closing dialog 3 and
 * clearing the pending task.
 */
package com.aldemex.freeonlinemusic;

final class Radio242717TrackInfoCallback implements TrackInfoCallback {
    final Radio242717 owner;
    final AudioItem item;

    Radio242717TrackInfoCallback(Radio242717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        // All fields are set before resetTrackInfoScroll and showDialog so both use the new values.
        owner.resetTrackInfoScroll();
        owner.trackInfoShowing = true;
        // The pending item is cleared only after every field has been filled from it.
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
