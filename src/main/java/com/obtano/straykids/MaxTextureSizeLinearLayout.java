/*
 * Uses its first draw to copy the hardware canvas's maximum bitmap width and height into
 * BitmapLimits, and then turns its own drawing off.
 */
package com.obtano.straykids;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
  extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // A LinearLayout normally skips onDraw, so drawing is enabled here for the one measuring draw.
    setWillNotDraw(false);
  }
  
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // Record the hardware canvas's bitmap size limits once, then stop drawing
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated()))
    {
      BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
      BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Turned off even after a software draw, so the limits are recorded only if the first draw is
    // hardware-accelerated.
    setWillNotDraw(true);
  }
}
