/*
 * Resolves attributes against a context's theme and builds themed contexts, falling back to a
 * default when a value or an activity is missing.
 */
package com.obtano.straykids;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from themes. */
public class ThemeUtils {
  /** The resource id the theme attribute points to, or 0 when it is unset. */
  public static int getAttrResourceId(Context themed, int attr) {
    TypedValue value = new TypedValue();
    // resolveRefs false stops the lookup from following a reference, so a colour or dimension
    // given inline is not TYPE_REFERENCE and yields 0.
    if (themed.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
      return value.data;
    }
    return 0;
  }

  public static Context getThemeContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour. */
  public static int getPrimaryColor(Context themed) {
    return getAttrColor(themed, android.R.attr.textColorPrimary);
  }

  /** The primary colour dimmed by the theme's disabled alpha, for inactive icons. */
  public static int getSecondaryColor(Context themed, int primary) {
    TypedValue value = new TypedValue();
    // Without a disabledAlpha attribute, half opacity is used.
    float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
    // Keeps the RGB bits and scales only the alpha: opaque 0xFF202020 with alpha 0.5 gives
    // round(127.5) = 128, so the result is 0x80202020.
    return (primary & 0x00FFFFFF) | (Math.round(Color.alpha(primary) * alpha) << 24);
  }

  public static int getAttrColor(Context context, int attr) {
    TypedArray array = context.obtainStyledAttributes(new int[] {attr});
    // An attribute that does not resolve yields 0, transparent black; the array is recycled before
    // the method returns.
    int color = array.getColor(0, 0);
    array.recycle();
    return color;
  }

  /** A context with the named activity's theme; the application's theme for an unknown name. */
  public static Context getActivityTheme(Context context, String className) {
    int theme = context.getApplicationInfo().theme;
    try {
      // getThemeResource falls back to the application theme when the activity declares no theme
      // of its own.
      theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      // keeps the application's theme
    }
    return getThemeContext(context, theme);
  }
}
