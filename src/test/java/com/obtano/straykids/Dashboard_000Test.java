/*
 * Robolectric tests of the dashboard screen. Each test gets its own resumed Dashboard_000 and
 * reaches the grid's items through their laid-out view holders. The tests check the toolbar title,
 * the item titles and the Glide-loaded images, and that a tap starts the activity named at the
 * same position of a string array. The last test checks how AspectRatioImageView sizes itself
 * under two attribute sets.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dashboard_000Test {
  /**
   * JUnit builds a new instance for each test, so every test has its own activity. setup() takes
   * it through create, start and resume, so the grid has laid out its items before a test reads
   * them.
   */
  private final Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
  private final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dashboard_grid);

  /**
   * findViewHolderForAdapterPosition gives null for a position that is not laid out, and the
   * binding access in a test would then throw.
   */
  private ItemViewHolder item(int position) {
    return (ItemViewHolder) grid.findViewHolderForAdapterPosition(position);
  }

  @Test
  public void launchShowsTheTitleAndTheThreeItemsWithTheirTitlesAndImages() throws InterruptedException {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertEquals("Audio Player", toolbar.getTitle().toString());
    String[] titles = {"Songs", "Podcast", "Radio"};
    assertEquals(3, grid.getAdapter().getItemCount());
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i], item(i).binding.itemTitle.getText().toString());
      // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round. If
      // no GlideBitmapDrawable has arrived by then, the cast below fails the test.
      Drawable image = null;
      // Glide decodes on its own threads and sets the image from the main looper.
      for (int tries = 0; tries < 500 && !((image = item(i).binding.itemImage.getDrawable()) instanceof GlideBitmapDrawable); tries++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      // Rounding accepts ratios from 2.5 up to just under 3.5; for example, a 600 by 200 bitmap
      // gives 3.0.
      Bitmap bitmap = ((GlideBitmapDrawable) image).getBitmap();
      // Decoded by Glide and cropped to the adapter's 3:1.
      assertEquals(3, Math.round(bitmap.getWidth() / (float) bitmap.getHeight()));
    }
  }

  @Test
  public void tappingItemNStartsTheActivityAtPositionNOfTheClasses() {
    String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
    for (int n = 0; n < classes.length; n++) {
      item(n).itemView.performClick();
      // getNextStartedActivity takes the intent off the shadow's queue, so each round sees only
      // the start caused by its own click, and the queue is empty once the loop ends.
      assertEquals(new ComponentName(activity, classes[n]), shadowOf(activity).getNextStartedActivity().getComponent());
    }
    // A tap while the list is rebound has no position and opens nothing.
    ItemViewHolder first = item(0);
    // No layout pass runs between this notify and the click, so the held view holder is still
    // without an adapter position when it is tapped.
    grid.getAdapter().notifyDataSetChanged();
    first.itemView.performClick();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aFitImageKeepsItsShapeInAScrollerAndBesideTheViewItIsSizedBy() {
    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    AttributeSet inScroller = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMethod, "fitWidth|fitHeight").build();
    AttributeSet bySibling = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMethod, "fitWidth|fitHeight")
        .addAttribute(R.attr.parentId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build();
    // No height limit in a scroller, so the width sets the size; a toolbar that is no ancestor limits nothing.
    for (AttributeSet attrs : new AttributeSet[] {inScroller, bySibling}) {
      AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
      view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
      content.addView(view);
      view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      assertEquals(300, view.getMeasuredWidth());
      // The bitmap is 200 by 100, which is 2:1, so the exact width of 300 gives a height of 300 /
      // 2 = 150.
      assertEquals(150, view.getMeasuredHeight());
    }
  }
}
