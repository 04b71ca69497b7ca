/*
 * Declares the cache's record store: lookups by source URI, one setter per CacheItem field, and a
 * single status listener. AudioCacheMap implements it.
 */
package com.obtano.straykids;

import com.obtano.straykids.CacheItem.CacheItemState;

/**
 * A cache of downloaded files, keyed by the source URI.
 */
public interface AudioCache
{
  /**
   * In AudioCacheMap, the listener hears every setStatus, including the one that setItemStatusCode
   * makes.
   */
  interface Listener
  {
    void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
  }

  boolean hasItem(String fromUri);

  CacheItem getItem(String fromUri);

  String getCachePath();

  boolean isCached(String fromUri);

  CacheItemState getStatus(String fromUri);

  String getFilePath(String fromUri);

  String getItemName(String fromUri);

  String generatePath(String fromUri);

  void setStatus(String fromUri, CacheItemState status);

  void setItemStatusCode(String fromUri, int statusCode, CacheItemState status);

  void setItemSaved(String fromUri, boolean saved);

  void setItemPath(String fromUri, String path);

  void setItemValue(String fromUri, int value);

  void setListener(Listener listener);
}
