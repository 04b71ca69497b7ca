/*
 * Static fields, so every screen in the process shares one copy.
 */
package com.obtano.straykids;

/** Shared state of the dashboard's clicks, reset after each click that opens a screen. */
public class ClickState {
  public static boolean active;
  public static int count;
}
