/*
 * The owner's class names decide how many dashboard items exist and in which order.
 */
package com.obtano.straykids;

import android.content.Context;

/** What the dashboard's ItemAdapter takes from its owner: the items and how to bind them. */
public interface ItemBindingProvider {
  String[] getClassNamesArray(Context context);

  ItemBindingHelper getItemBindingUtils();
}
