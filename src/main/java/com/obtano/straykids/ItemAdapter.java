/*
 * Built once from fixed arrays. The owner supplies the class names, which set the item count and
 * order, supplies the binding helper and is also the click listener. Titles and images come from
 * resources and must have at least as many entries as there are class names, or binding a late
 * position throws.
 */
package com.obtano.straykids;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtano.straykids.databinding.ItemBinding;

/**
 * One item per class name of the owner, titled and pictured from activity_000_titles and
 * activity_000_images at the same position; a tap goes to the owner's onItemClick.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
  private final String[] classNames;
  private final String[] titles;
  private final int[] images;
  private final ItemBindingHelper bindingHelper;
  private final ItemClickListener clickListener;
  private final float aspectRatio;

  /** aspectRatio is the images' "width:height", e.g. "3:1". */
  public <T extends ItemBindingProvider & ItemClickListener> ItemAdapter(Context context, T owner, String aspectRatio) {
    classNames = owner.getClassNamesArray(context);
    titles = context.getResources().getStringArray(R.array.activity_000_titles);
    TypedArray imageArray = context.getResources().obtainTypedArray(R.array.activity_000_images);
    images = new int[imageArray.length()];
    for (int i = 0; i < images.length; i++) {
      // An entry that is not a resource gives 0.
      images[i] = imageArray.getResourceId(i, 0);
    }
    // A TypedArray must be recycled once read, so the ids are copied out first.
    imageArray.recycle();
    bindingHelper = owner.getItemBindingUtils();
    clickListener = owner;
    String[] ratio = aspectRatio.split(":");
    // "3:1" gives 3.0 and "16:9" about 1.78; a string without a colon fails here.
    this.aspectRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
    setHasStableIds(true);
  }

  @Override
  public int getItemCount() {
    return classNames.length;
  }

  @Override
  public long getItemId(int position) {
    // The position serves as the stable id, which holds because the list never changes after
    // construction.
    return position;
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
    final ItemViewHolder holder = new ItemViewHolder(binding);
    binding.getRoot().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The holder is passed instead of a position, since a recycled holder later shows other
        // positions.
        clickListener.onItemClick(view, holder);
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, int position) {
    bindingHelper.bind(holder.binding, titles[position], images[position], aspectRatio);
  }
}
