package com.aldemex.freeonlinemusic;

final class Radio242709$16 implements TrackInfoCallback
{
    final Radio242709 outer;
    final AudioItem item;

    Radio242709$16(Radio242709 radio242709, AudioItem audioitem)
    {
        outer = radio242709;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Radio242709.access$5200(outer);
        outer.dialogTitle = item.title;
        // Without track info, artist, album and year are blank rather than stale values.
        if (trackinfo != null)
        {
            outer.dialogArtist = trackinfo.artist;
            outer.dialogAlbum = trackinfo.album;
            outer.dialogYear = trackinfo.year;
        } else
        {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogYear = "";
        }
        // The comment is cleared in both branches.
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        Radio242709.access$5000(outer);
        outer.infoDialogOpen = true;
        Radio242709.access$5400(outer);
        outer.showDialog(2);
    }
}
