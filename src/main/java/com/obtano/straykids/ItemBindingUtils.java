/*
 * Keeps no state, so a single instance can bind any item.
 */
package com.obtano.straykids;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.obtano.straykids.databinding.ItemBinding;

/**
 * Sets an item's title and loads its image through Glide, decoded at the screen width (within the
 * bitmap limits) and cropped to the aspect ratio.
 */
public class ItemBindingUtils implements ItemBindingHelper {
  @Override
  public void bind(ItemBinding binding, String title, int imageRes, float aspectRatio) {
    binding.itemTitle.setText(title);
    Context context = binding.getRoot().getContext();
    int width = Math.min(BitmapLimits.maxWidth, context.getResources().getDisplayMetrics().widthPixels);
    // On a 1440 px wide screen with ratio 3.0 the size is 1440 by 480. Width and height are
    // clamped separately, so a clamped height changes the shape and centerCrop trims the image to
    // fit.
    int height = Math.min(BitmapLimits.maxHeight, Math.round(width / aspectRatio));
    Glide.with(context).load(imageRes).override(width, height).centerCrop().into(binding.itemImage);
  }
}
