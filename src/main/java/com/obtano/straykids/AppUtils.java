/*
 * Two lookups on a Context: the theme's primary colour and the app's label.
 */
package com.obtano.straykids;

import android.content.Context;
import android.util.TypedValue;

/**
 * Facts about the app that the audio screens show.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The primary colour of the context's theme. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing resolveRefs as true follows a reference through to the actual colour. When the
        // theme lacks colorPrimary, data keeps the new TypedValue's 0.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The app's label, named in "listening to" when no track is known. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
