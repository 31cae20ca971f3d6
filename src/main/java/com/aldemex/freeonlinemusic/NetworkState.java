/*
 * Keeps the application context, set by init(), in a static volatile field so the static checks
 * can reach ConnectivityManager from any thread.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Connection and storage checks for the audio cache. */
final class NetworkState {
    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context anyContext) {
        // Holding the application context keeps no screen alive through this static field.
        context = anyContext.getApplicationContext();
    }

    /** True with an active connected network, and when no Context was given to tell. */
    static boolean isConnected() {
        if (context == null) return true;
        final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static boolean isStorageAvailable() {
        // Only a fully mounted state counts; read-only media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
