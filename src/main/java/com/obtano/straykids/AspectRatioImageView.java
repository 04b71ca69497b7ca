package com.obtano.straykids;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A subclass of ImageView which adjusts the view's size to ensure the dimensions of the loaded
 * image are maintained regardless of the view size set in the layout file.
 */
public class AspectRatioImageView extends ImageView
{
   /**
    * Bit 0x1 of the first attribute enables fitWidth and bit 0x2 enables fitHeight. When both are
    * set, the image is scaled to fit inside both limits.
    */
   private final boolean fitWidth;
   private final boolean fitHeight;
   /**
    * View.NO_ID means there is no ancestor to size against.
    */
   private final int parentId;
   /**
    * Both ratios default to 1.0. The ancestor lookup runs only when at least one of them differs
    * from 1.0.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMethod, 0) & 0x00000001) == 0x00000001;
      this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMethod, 0) & 0x00000002) == 0x00000002;
      this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      // The TypedArray must be recycled, so every value is read into a field before this call.
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int wSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
      int hSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

      int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
      int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
      // An UNSPECIFIED spec, as along a scrolling container, sets no limit.
      double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : wSpecWidth - paddingWidth;
      double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : hSpecHeight - paddingHeight;

      // Only the first ancestor with parentId is used, and the search ends at the view root. Its
      // positive layout size, or its measured size for MATCH_PARENT and WRAP_CONTENT, is multiplied
      // by the ratio. For example, 400 * 0.5 - 20 padding = 180, which lowers a maxWidth of 300 to
      // 180.
      if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
      {
         for (View parentView = (View) this.getParent(); parentView != null; parentView = parentView
               .getParent() instanceof View ? (View) parentView.getParent() : null)
         {
            if (parentView.getId() == this.parentId)
            {
               ViewGroup.LayoutParams lp = parentView.getLayoutParams();
               if (lp != null)
               {
                  double newMaxWidth = lp.width > 0 ? (lp.width * this.widthRatio - paddingWidth)
                     : (parentView.getMeasuredWidth() * this.widthRatio - paddingWidth);
                  double newMaxHeight = lp.height > 0 ? (lp.height * this.heightRatio - paddingHeight)
                     : (parentView.getMeasuredHeight() * this.heightRatio - paddingHeight);
                  // The limits only ever shrink. A non-positive result, such as from a parent not
                  // yet measured, leaves the spec size in place.
                  maxHeight = (newMaxHeight > 0 && maxHeight > newMaxHeight) ? newMaxHeight : maxHeight;
                  maxWidth = (newMaxWidth > 0 && maxWidth > newMaxWidth) ? newMaxWidth : maxWidth;
               }
               break;
            }
         }
      }

      Drawable d = this.getDrawable();
      if (d != null)
      {
         if (this.fitWidth && this.fitHeight)
         {
            double inWidth = d.getIntrinsicWidth();
            double inHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, and with neither size limited
            // measurement falls back to the normal ImageView measurement.
            if (inWidth > 0.0 && inHeight > 0.0 && !Double.isInfinite(Math.min(maxWidth, maxHeight)))
            {
               double outWidth = maxWidth;
               double outHeight = maxHeight;

               // Determine minimum scale to fit the view.
               double scale = Math.min(Math.abs(outWidth / inWidth), Math.abs(outHeight / inHeight));
               // Adding 0.5 before truncating rounds positive sizes to the nearest pixel.
               outWidth = (int) (inWidth * scale + 0.5) + paddingWidth;
               outHeight = (int) (inHeight * scale + 0.5) + paddingHeight;

               super.onMeasure(MeasureSpec.makeMeasureSpec((int) outWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec((int) outHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (this.fitWidth)
         {
            double inWidth = d.getIntrinsicWidth();

            if (inWidth > 0.0 && !Double.isInfinite(maxWidth))
            {
               // The width spec keeps its mode, its size lowered to any ancestor limit, and the
               // height follows it. For example, 300 available width with a 200x100 drawable gives
               // a height of 150 plus padding.
               double newHeight = (int) (maxWidth * d.getIntrinsicHeight() / inWidth + 0.5) + paddingHeight;

               super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingWidth, widthMode),
                     MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (this.fitHeight)
         {
            double inHeight = d.getIntrinsicHeight();

            if (inHeight > 0.0 && !Double.isInfinite(maxHeight))
            {
               // The height spec is passed through unchanged and the width follows it.
               double newWidth = (int) (d.getIntrinsicWidth() * maxHeight / inHeight + 0.5) + paddingWidth;

               super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
