/*
 * Keeps the binding of one dashboard item, so the adapter reaches its views without lookups.
 */
package com.obtano.straykids;

import android.support.v7.widget.RecyclerView;

import com.obtano.straykids.databinding.ItemBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {
  public final ItemBinding binding;

  public ItemViewHolder(ItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
