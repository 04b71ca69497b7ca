package com.obtano.straykids;

import com.obtano.straykids.databinding.ItemBinding;

/** Fills a dashboard item's views. */
public interface ItemBindingHelper {
  /** aspectRatio is the image's width divided by its height. */
  void bind(ItemBinding binding, String title, int imageRes, float aspectRatio);
}
