/*
 * Int codes 0 to 3 that name the four moments at which an interstitial's follow-up action can run.
 * The private constructor stops anyone creating an instance.
 */
package com.obtano.straykids;

/**
 * Stand-in for the ad service's interstitial timing (the app's ad provider is not rebuilt here):
 * when InterstitialHelperBase runs the action it was given.
 */
public final class AdStatus {
  static final int IMMEDIATE = 0;
  static final int AFTER_SHOW = 1;
  static final int ON_CLOSE = 2;
  static final int ON_BACK = 3;

  private AdStatus() {
  }
}
