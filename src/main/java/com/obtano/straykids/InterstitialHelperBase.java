package com.obtano.straykids;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Holds a caller's action until an interstitial's status says to run it, and shows the ad when it
 * is available. show stores the action, and then runs it at once for IMMEDIATE status, or when the
 * ad is unavailable, or for AFTER_SHOW status. handleClose and handleBack run it for the close and
 * back statuses. Every path that runs the action also calls AdHelper.reset. A static receiver
 * listens for playback-state broadcasts and keeps the current item of the first pause after
 * awaitingItem is set.
 */
public abstract class InterstitialHelperBase {
  static Context appContext;
  private static AudioServiceReceiver receiver;
  static boolean awaitingItem;
  private Runnable pendingAction;
  static AudioItem pendingItem;
  static boolean pendingPlay;
  boolean enabled = true;

  protected abstract boolean canShow(Activity activity);

  protected abstract boolean checkAvailable(Activity activity);

  protected void onDismissed() {
  }

  protected final void handleClose() {
    // Close runs the action for both ON_CLOSE and ON_BACK status, while handleBack runs it only
    // for ON_BACK.
    if ((getStatus() == AdStatus.ON_CLOSE) || (getStatus() == AdStatus.ON_BACK)) {
      runPendingAction();
    }
    AdHelper.reset();
  }

  protected final void handleBack() {
    if (getStatus() == AdStatus.ON_BACK) {
      runPendingAction();
    }
    AdHelper.reset();
  }

  static void registerStateReceiver(Context context) {
    // The static field guards both calls, so a repeated register adds no second receiver and a
    // repeated unregister does nothing.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.obtano.straykids.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      context.registerReceiver(receiver, filter);
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (receiver != null) {
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException exception) {
        exception.printStackTrace();
      }
      receiver = null;
    }
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      // Cleared after running so one show call runs its action at most once, even if several paths
      // reach here.
      pendingAction = null;
    }
  }

  protected abstract int getStatus();

  public final boolean show(Activity activity, Runnable action) {
    pendingAction = action;
    if (getStatus() == AdStatus.IMMEDIATE) {
      // Clears pendingAction, so the call after checkAvailable finds nothing and the action is not
      // run twice.
      runPendingAction();
      AdHelper.reset();
    }
    boolean shown = checkAvailable(activity);
    // An unavailable ad still runs the action, so the caller's work goes ahead without the ad; the
    // return value reports only whether it was available.
    if (!shown || getStatus() == AdStatus.AFTER_SHOW) {
      runPendingAction();
      AdHelper.reset();
    }
    return shown;
  }

  protected abstract boolean isLoaded();

  protected abstract void load();

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ((intent != null) && ("com.obtano.straykids.broadcast.STATE_CHANGED".equals(intent.getAction()))) {
        String state = intent.getStringExtra("com.obtano.straykids.extra.STATE");
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Paused:
            if (awaitingItem) {
              pendingItem = intent.getParcelableExtra("com.obtano.straykids.extra.CURRENT_ITEM");
              // Cleared so that only the first pause after the flag is set stores an item.
              awaitingItem = false;
            }
            break;
          default:
            break;
        }
      }
    }
  }
}
