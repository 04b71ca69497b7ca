/*
 * Gives every screen a fixed startup order: the framework's onCreate, then the subclass's layout,
 * then the toolbar lookup that depends on that layout. Subclasses answer a set of abstract
 * questions. isToolbarEnabled and isParentReachable steer the toolbar and the Up handling. After
 * the subclass has finished its own onCreate, onPostCreate passes onToolbarSwatchReady its
 * no-colour values.
 */
package com.obtano.straykids;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's layout from the setContentView() hook, its support Toolbar
 * as the action bar, and Up navigation to the dashboard.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  protected Toolbar toolbar;
  /**
   * True from Lollipop (API 21) on.
   */
  protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

  /** Feature switches; every feature the screens ask about ("material") is on. */
  public static class FeatureChecker {
    public boolean isEnabled(Context context, String feature) {
      return true;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  /**
   * Decides both whether onCreate shows the Up arrow and whether the home item opens the
   * dashboard.
   */
  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /** Sets the screen's layout; onCreate calls it before it returns. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before findViewById below, which searches the layout this call sets.
    setContentView();
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without R.id.toolbar leaves toolbar null and keeps the theme's action bar, if
      // there is one.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
  }

  /**
   * Runs after the subclass's onCreate, so its views exist. The app bars carry no image, so there
   * is no swatch (-1) and the title colour comes from the toolbar theme (-1).
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  /** Called once the toolbar's colours are known; -1 means none. */
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
  }

  protected void setToolbarTitle(int resId) {
    // Without a support action bar, the title goes to the activity itself.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(resId);
    } else {
      setTitle(resId);
    }
  }

  /** The subclass has inflated its own items into menu; the menu is shown. Every caller passes false. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up starts the dashboard, and finish() removes this screen from the back stack so that Back
    // does not return to it.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(Dashboard_000.createIntent(this));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
