package com.aldemex.freeonlinemusic;

final class Radio242709$17
    implements Runnable
{

    final Radio242709 outer;
    final AudioItem item;

    Radio242709$17(Radio242709 radio242709, AudioItem audioitem)
    {
        outer = radio242709;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same sequence as the track-info callback, but with every detail field blank and only the
        // item's title and description filled.
        outer.removeDialog(3);
        Radio242709.access$5200(outer);
        Radio242709.access$5400(outer);
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogYear = "";
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        Radio242709.access$5000(outer);
        outer.infoDialogOpen = true;
        outer.showDialog(2);
    }
}
