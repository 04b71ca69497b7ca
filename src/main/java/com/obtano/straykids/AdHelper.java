/*
 * Keeps any banner slot hidden and gives the lifecycle hooks nothing to do.
 */
package com.obtano.straykids;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (the app's ad provider is not rebuilt here): no ad is ever
 * available, so the banner container stays hidden and nothing is shown or refreshed.
 */
public final class AdHelper {
  private AdHelper() {
  }

  static void initBanner(Activity activity, LinearLayout container) {
    // A null container is skipped, so a screen without a banner slot can still call this.
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  static void resume() {
  }

  static void reset() {
  }
}
