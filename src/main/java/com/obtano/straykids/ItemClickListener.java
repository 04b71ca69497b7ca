/*
 * ItemAdapter calls it with the tapped item's root view and its holder.
 */
package com.obtano.straykids;

import android.view.View;

/** Receives a tap on a dashboard item. */
public interface ItemClickListener {
  void onItemClick(View view, ItemViewHolder holder);
}
