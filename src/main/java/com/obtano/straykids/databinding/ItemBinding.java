/*
 * Looks up the item layout's root, image and title views once, at inflation, so callers reach them
 * as fields instead of searching for them again. There are no variables to bind, so every binding
 * hook does nothing.
 */
package com.obtano.straykids.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtano.straykids.R;

/**
 * Written by hand in place of the data binding compiler's output: the binding of
 * res/layout/item.xml (its root, image and title); it binds no variables.
 */
public class ItemBinding extends ViewDataBinding {
  public final View itemRoot;
  public final ImageView itemImage;
  public final TextView itemTitle;

  private ItemBinding(View root) {
    // There is no binding component and no observed fields, so the local field count is 0.
    super(null, root, 0);
    itemRoot = root.findViewById(R.id.item_root);
    itemImage = (ImageView) root.findViewById(R.id.item_image);
    itemTitle = (TextView) root.findViewById(R.id.item_title);
  }

  public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates with the given parent and attach flag, so the caller decides whether the root joins
    // the parent.
    return new ItemBinding(inflater.inflate(R.layout.item, parent, attachToParent));
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object value) {
    return false;
  }
}
