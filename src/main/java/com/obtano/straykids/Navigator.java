/*
 * Starts a screen from a class name string, with no extras or flags; a name that is not a declared
 * activity throws ActivityNotFoundException.
 */
package com.obtano.straykids;

import android.app.Activity;
import android.content.Intent;

public class Navigator {
  /** Starts the activity with that fully qualified class name. */
  public static void openActivity(Activity activity, String className) {
    activity.startActivity(new Intent().setClassName(activity, className));
  }
}
