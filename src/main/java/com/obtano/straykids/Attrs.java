package com.obtano.straykids;

/** The attribute arrays the custom views read. */
final class Attrs {
  static final class Styleable {
    /** fitMethod, heightRatio, parentId, widthRatio (values/attrs_dashboard.xml). */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
