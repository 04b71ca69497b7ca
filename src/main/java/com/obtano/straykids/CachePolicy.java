/*
 * Fixed answers: saving follows isEnabled, so both always return true, while auto-download always
 * returns false.
 */
package com.obtano.straykids;

/**
 * The cache settings: downloading and keeping files is on, downloading queued entries by itself
 * is off.
 */
public final class CachePolicy
{
  public static boolean isEnabled()
  {
    return true;
  }

  public static boolean isSaveEnabled()
  {
    return isEnabled();
  }

  public static boolean isAutoDownloadEnabled()
  {
    return false;
  }
}
