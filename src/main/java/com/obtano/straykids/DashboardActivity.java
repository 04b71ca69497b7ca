/*
 * onCreate turns the subclass's settings into a grid. It picks the span count from the orientation
 * limits and derives one span size that every item uses. It adds equal spacing around items when
 * the decoration type is 1 and attaches the subclass's adapter; the background image and the ad
 * banner are added only when their flags are set.
 */
package com.obtano.straykids;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen whose grid shows one item per entry of the subclass's class names, laid out from its
 * getLayout and getDecoration values; a tapped item goes to the subclass's onItemClick.
 */
public abstract class DashboardActivity extends AndromoActivity {
  protected abstract ItemAdapter createAdapter();

  protected abstract int getBackgroundImageDrawableId();

  protected abstract boolean getBackgroundImageEnabled();

  protected abstract float getDecorationSize();

  protected abstract int getDecorationType();

  protected abstract int getLayoutColumns();

  protected abstract boolean getLayoutMatchNaturalSpanSize();

  protected abstract float getLayoutMaxSpanSize();

  protected abstract int getLayoutMaxSpansLandscape();

  protected abstract int getLayoutMaxSpansPortrait();

  protected abstract float getLayoutMinSpanSize();

  protected abstract int getLayoutMinSpans();

  protected abstract int getLayoutStyle();

  protected abstract boolean getShowAdsOnDashboard();

  protected abstract boolean isHiddenActivity();

  protected abstract boolean isRootDashboard();

  protected abstract boolean isShareActionEnabled();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getBackgroundImageEnabled()) {
      getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
    }
    Configuration config = getResources().getConfiguration();
    // Any orientation other than landscape, including an undefined one, uses the portrait limit.
    int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
    // The column setting is capped by the orientation limit, and the minimum wins over both:
    // columns 4, limit 3 and minimum 2 give 3, while columns 1, limit 3 and minimum 2 give 2. The
    // result must be at least 1, since the lines below divide by it.
    int spans = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans));
    // An item takes as many spans as it needs to be at least the minimum span size wide (and at
    // most the maximum, when one is set); matching the natural span size widens it to fill its row.
    float spanDp = config.screenWidthDp / (float) spans;
    // At 360 dp across 4 spans, each span is 90 dp, so a 150 dp minimum needs ceil(1.67) = 2
    // spans; a minimum of 0 still gives 1, and the result never exceeds the row.
    int itemSpans = Math.min(spans, Math.max(1, (int) Math.ceil(getLayoutMinSpanSize() / spanDp)));
    if (getLayoutMaxSpanSize() > 0) {
      // This rounds down, so with 90 dp spans a 200 dp maximum allows 2 spans; the outer max keeps
      // at least 1 even when the maximum is under one span.
      itemSpans = Math.max(1, Math.min(itemSpans, (int) (getLayoutMaxSpanSize() / spanDp)));
    }
    if (getLayoutMatchNaturalSpanSize()) {
      // Here itemSpans lies between 1 and spans, so neither division is by zero. With 6 spans and
      // 4 per item, 6 / (6 / 4) = 6, one item filling the row, while 5 spans with 2 per item stay
      // at 2.
      itemSpans = spans / (spans / itemSpans);
    }
    final int spanSize = itemSpans;
    GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        return spanSize;
      }
    });
    RecyclerView grid = (RecyclerView) findViewById(R.id.dashboard_grid);
    grid.setLayoutManager(layoutManager);
    if (getDecorationType() == 1) {
      // Converts dp to pixels: 4 dp at density 2.0 gives 8 px on every side, so neighbouring items
      // end up 16 px apart.
      final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
      grid.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
          outRect.set(space, space, space, space);
        }
      });
    }
    grid.setAdapter(createAdapter());
    if (getShowAdsOnDashboard()) {
      AdHelper.initBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
  }
}
