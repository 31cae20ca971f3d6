/*
 * Carries one AudioItem into a ListenerStatsTask callback. A result goes to the activity's
 * showTrackInfo together with that item. An error shows nothing: at most it records the failing
 * URL in the activity's lastBadUrl.
 */
package com.aldemex.freeonlinemusic;

/**
 * Binds the item so that resolve results are passed on together with it.
 */
final class Radio242709ItemCallback implements ListenerStatsTask.ItemCallback
{
    final Radio242709 outer;
    final AudioItem item;

    Radio242709ItemCallback(Radio242709 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 store the URL; every other code is ignored.
        switch(code)
        {
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadUrl = url;
            break;
        }
    }
}
