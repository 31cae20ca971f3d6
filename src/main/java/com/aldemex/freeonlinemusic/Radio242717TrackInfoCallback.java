package com.aldemex.freeonlinemusic;

final class Radio242717TrackInfoCallback implements TrackInfoCallback {
    final Radio242717 owner;
    final AudioItem item;

    Radio242717TrackInfoCallback(Radio242717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (track_info != null) {
            owner.trackArtist = track_info.artist;
            owner.trackAlbum = track_info.album;
            owner.trackYear = track_info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        // All fields are set before refreshItem and showDialog so both use the new values.
        owner.refreshItem();
        owner.trackInfoShowing = true;
        owner.savePlaylistPosition();
        owner.showDialog(2);
    }
}
