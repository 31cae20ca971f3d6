/*
 * Looks up the app's label, from its manifest label resource when one is set, else from the
 * package manager.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;

/** The app's name, for share texts. */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
