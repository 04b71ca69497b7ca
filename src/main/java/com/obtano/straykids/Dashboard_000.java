/*
 * Runs a grid dashboard screen whose base class DashboardActivity takes its layout, decoration,
 * ad, toolbar and analytics settings from the constant-returning overrides here. The screen
 * creates its ItemAdapter with itself as both click listener and binding provider. The binding
 * helper is one static instance shared by every Dashboard_000. A tap arrives through the holder
 * overload of onItemClick, which passes the adapter position, item id and binding to the main
 * handler. The handler maps the position to a class name in activity_000_classes and opens it with
 * Navigator, first tagging the tapped item's views with transition names when transitions are
 * enabled.
 */
package com.obtano.straykids;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtano.straykids.databinding.ItemBinding;

import java.util.ArrayList;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {
  private static final boolean rootDashboard = true;
  private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
  private static ItemBindingUtils sharedBindingUtils;
  private boolean active = true;
  private boolean ready = true;

  /**
   * CLEAR_TOP means that if this dashboard already sits in the task, the activities above it are
   * finished and it is brought back instead of a second copy being stacked on top.
   */
  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, Dashboard_000.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  private void unbindDrawables(View view) {
    if (view != null) {
      if (view.getBackground() != null) {
        view.getBackground().setCallback(null);
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
          unbindDrawables(((ViewGroup)view).getChildAt(i));
        }
        ((ViewGroup)view).removeAllViews();
      }
    }
  }

  @Override
  protected ItemAdapter createAdapter() {
    // Passes this activity twice, as the ItemClickListener and as the ItemBindingProvider the
    // adapter asks for bindings.
    return new ItemAdapter(this, this, "3:1");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Dashboard_000_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }

  @Override
  protected int getBackgroundImageDrawableId() {
    return 0;
  }

  @Override
  protected boolean getBackgroundImageEnabled() {
    return false;
  }

  public ItemBinding getBinding(ViewDataBinding binding) {
    return ItemBinding.class.cast(binding);
  }

  @Override
  public String[] getClassNamesArray(Context context) {
    return context.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected float getDecorationSize() {
    return 4.0F;
  }

  @Override
  protected int getDecorationType() {
    return 1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return true;
  }

  public Class<ItemBinding> getItemBindingClass() {
    return ItemBinding.class;
  }

  /**
   * Created on the first call and then reused by every instance, because the field is static.
   */
  @Override
  public ItemBindingHelper getItemBindingUtils() {
    if (sharedBindingUtils == null) {
      sharedBindingUtils = new ItemBindingUtils();
    }
    return sharedBindingUtils;
  }

  /**
   * Grid settings for the base class: at least 4 spans, at most 4 in portrait and 5 in landscape,
   * and 180 as the minimum span size; the maximum span size here is 0.
   */
  @Override
  protected int getLayoutColumns() {
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return 0.0F;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 5;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return 180.0F;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }

  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the same activity_000_classes array that getClassNamesArray reads, but through this
    // activity's own resources rather than a passed Context.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getShowAdsOnDashboard() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isHiddenActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // rootDashboard is a constant true here, so the feature check is never reached and this always
    // returns false.
    if (!isRootDashboard()) {
      return featureChecker.isEnabled(this, "material");
    }
    return false;
  }

  @Override
  protected boolean isRootDashboard() {
    return rootDashboard;
  }

  @Override
  protected boolean isShareActionEnabled() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Dashboard_000_activity_title);
  }

  /**
   * Each position indexes activity_000_classes directly, so item order in the adapter must match
   * the array order.
   */
  public void onItemClick(View view, int position, long id, ViewDataBinding viewBinding) {
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    // Only positions inside activity_000_classes open anything; other clicks, such as one with no
    // adapter position (-1) while the list is rebound, are ignored.
    if (position >= 0 && position < classNames.length) {
      String className = classNames[position];
      if (transitionsEnabled) {
        boolean collapsing;
        boolean noImage;
        // Reads which app bar layout the target activity's theme declares; that layout decides the
        // collapsing and noImage flags below.
        int appBarLayout = ThemeUtils.getAttrResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
        switch (appBarLayout) {
          case R.layout.collapsing_app_bar_no_image:
            collapsing = true;
            noImage = true;
            break;
          case R.layout.collapsing_app_bar_with_image:
            collapsing = true;
            noImage = false;
            break;
          case R.layout.standard_app_bar_no_image:
            collapsing = false;
            noImage = true;
            break;
          // Both standard layouts that carry an image give the same flags as the default case: not
          // collapsing, with an image.
          case R.layout.standard_app_bar_with_image_inside:
            collapsing = false;
            noImage = false;
            break;
          case R.layout.standard_app_bar_with_image_outside:
            collapsing = false;
            noImage = false;
            break;
          default:
            collapsing = false;
            noImage = false;
            break;
        }
        ItemBinding binding = (ItemBinding)viewBinding;
        if (binding.itemRoot != null) {
          // Suffixing the item id keeps names unique per item; for example, id 7 gives
          // "item_root_7" and "item_image_7".
          ViewCompat.setTransitionName(binding.itemRoot, "item_root_" + id);
        }
        ImageView imageView = binding.itemImage;
        if (imageView != null) {
          ViewCompat.setTransitionName(imageView, "item_image_" + id);
        }
        View statusBar = findViewById(android.R.id.statusBarBackground);
        View navigationBar = findViewById(android.R.id.navigationBarBackground);
        ArrayList sharedElements = new ArrayList(8);
        if (imageView != null) {
          // A plain ColorDrawable, or a target without an image, is paired with "app_bar_layout";
          // a real image on a target with an image is paired with "activity_image".
          if ((!(imageView.getDrawable() instanceof ColorDrawable)) && (!noImage)) {
            sharedElements.add(Pair.create(imageView, "activity_image"));
          } else {
            sharedElements.add(Pair.create(imageView, "app_bar_layout"));
          }
        }
        TextView titleView = binding.itemTitle;
        if (titleView != null) {
          ViewCompat.setTransitionName(titleView, "item_title_" + id);
          // The title pairs with "collapsing_toolbar" for the two collapsing layouts and with
          // "toolbar" for every other layout.
          if (collapsing) {
            sharedElements.add(Pair.create(titleView, "collapsing_toolbar"));
          } else {
            sharedElements.add(Pair.create(titleView, "toolbar"));
          }
        }
        sharedElements.add(Pair.create(statusBar, "android:status:background"));
        sharedElements.add(Pair.create(navigationBar, "android:navigation:background"));
        sharedElements.add(Pair.create(toolbar, "toolbar"));
        // When transitions are off, the activity opens the same class without naming any views.
        Navigator.openActivity(this, className);
      } else {
        Navigator.openActivity(this, classNames[position]);
      }
      // Resets the shared click state only after a valid position has been handled; ignored clicks
      // leave it unchanged.
      ClickState.active = false;
      ClickState.count = 0;
    }
  }

  @Override
  public void onItemClick(View view, ItemViewHolder holder) {
    onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
  }
}
