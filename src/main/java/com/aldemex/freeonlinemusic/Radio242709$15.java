package com.aldemex.freeonlinemusic;

/**
 * Binds the item so that resolve results are passed on together with it.
 */
final class Radio242709$15 implements StreamInfoTask2.ItemCallback
{
    final Radio242709 outer;
    final AudioItem item;

    Radio242709$15(Radio242709 radio242709, AudioItem audioitem)
    {
        outer = radio242709;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
