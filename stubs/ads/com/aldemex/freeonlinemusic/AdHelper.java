/*
 * STAND-IN for the ad service, which is not rebuilt here: it shows nothing. The screens hand it
 * their ad area (contentAdLayout), which stays empty.
 */
package com.aldemex.freeonlinemusic;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
