package com.aldemex.freeonlinemusic;

import android.os.AsyncTask;

/** The common type of the track-info lookups, which a screen keeps to cancel. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
