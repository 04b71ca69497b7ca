/*
 * Process-wide mutable bounds, 2048 by 2048 pixels until reassigned; ItemBindingUtils clamps every
 * dashboard image's decode size to them.
 */
package com.obtano.straykids;

/**
 * The largest bitmap a canvas can draw, read by MaxTextureSizeLinearLayout from its first hardware
 * accelerated frame; until then a size every device supports.
 */
public class BitmapLimits {
  public static int maxWidth = 2048;
  public static int maxHeight = 2048;
}
