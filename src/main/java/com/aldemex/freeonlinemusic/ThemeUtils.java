/*
 * Reads theme attributes for view code: the resource an attribute resolves to, a context wrapped
 * in a chosen theme, and text colours from a themed context, with a fallback when the theme gives
 * none.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Lookups of theme attributes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme names, or 0. */
    static int resolveThemeRes(Context context, int attribute) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    static Context wrapContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context themed) {
        // The fallback is white with alpha 0xDF, about 87% opaque.
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    static int getTintColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attribute, int fallback) {
        final TypedArray array = themed.obtainStyledAttributes(new int[]{attribute});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws; the array can't be
            // used after this.
            array.recycle();
        }
    }
}
