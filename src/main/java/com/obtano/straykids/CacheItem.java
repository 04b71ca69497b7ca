/*
 * A plain mutable record with public fields; a new item is NONE and unsaved, with an empty path
 * and zero status and value.
 */
package com.obtano.straykids;

/**
 * One record of the audio cache: the state of its source, whether its file is saved, where the
 * file is, the last status code and a per-item value (the saved playback position).
 */
public class CacheItem
{
  public enum CacheItemState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public CacheItemState state = CacheItemState.NONE;
  public boolean saved;
  public String path = "";
  public int statusCode;
  public int value;

  /**
   * Each call returns a new instance, never a shared one.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
