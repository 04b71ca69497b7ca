/*
 * Records are created only on write, through entry(). getItem never adds one and answers an
 * unknown URI with CacheItem.empty(). File names depend only on the URI and the static cacheDir,
 * so any instance, even EMPTY, gives the same path. The listener is not part of the JSON, so a map
 * rebuilt by fromJson or from a parcel has none.
 */
package com.obtano.straykids;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.obtano.straykids.CacheItem.CacheItemState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records keyed by source URI. A setter creates a missing record. The files live in
 * cacheDir, which AudioCacheService sets to a folder of the app's cache storage. The map travels
 * in intents as a Parcelable and is stored as JSON (toJson / fromJson).
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
  /**
   * AudioService uses this shared instance for generatePath.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * Static, so one folder serves every map. While it is empty, generatePath returns a bare file
   * name with no folder.
   */
  static String cacheDir = "";

  private final Map<String, CacheItem> items = new HashMap<>();
  private Listener listener;

  public AudioCacheMap()
  {
  }

  /**
   * The lookup and the insert happen under one lock, so two threads cannot each add a record for
   * the same URI.
   */
  private synchronized CacheItem entry(String fromUri)
  {
    CacheItem item = items.get(fromUri);
    if(item == null)
    {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  @Override
  public synchronized boolean hasItem(String fromUri)
  {
    return items.containsKey(fromUri);
  }

  @Override
  public synchronized CacheItem getItem(String fromUri)
  {
    final CacheItem item = items.get(fromUri);
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public String getCachePath()
  {
    return cacheDir;
  }

  @Override
  public boolean isCached(String fromUri)
  {
    final CacheItem item = getItem(fromUri);
    // The hasItem test keeps an unknown URI uncached whatever CacheItem.empty() holds. A known
    // record counts only when it is saved and has a non-empty path.
    return hasItem(fromUri) && item.saved && item.path.length() > 0;
  }

  @Override
  public CacheItemState getStatus(String fromUri)
  {
    return getItem(fromUri).state;
  }

  @Override
  public String getFilePath(String fromUri)
  {
    return getItem(fromUri).path;
  }

  @Override
  public String getItemName(String fromUri)
  {
    // Returns only the last path segment, for example "ab.mp3" for "/cache/ab.mp3".
    return new File(getFilePath(fromUri)).getName();
  }

  /**
   * The same source always gets the same file name: a UUID made from the URI, with the URI's
   * file extension.
   */
  @Override
  public String generatePath(String fromUri)
  {
    // Null or empty input returns "" before MimeTypeMap or UUID is used.
    if(fromUri == null || fromUri.length() == 0)
      return "";
    final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
    final String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
    return new File(cacheDir, extension.length() > 0 ? name + "." + extension : name).getPath();
  }

  @Override
  public void setStatus(String fromUri, CacheItemState status)
  {
    // The state is stored first, then the listener is called on the thread that called setStatus.
    entry(fromUri).state = status;
    if(listener != null)
      listener.onStatusChanged(fromUri, status);
  }

  @Override
  public void setItemStatusCode(String fromUri, int statusCode, CacheItemState status)
  {
    // The code is stored before setStatus, so a listener that reads the record sees both the new
    // code and the new state.
    entry(fromUri).statusCode = statusCode;
    setStatus(fromUri, status);
  }

  @Override
  public void setItemSaved(String fromUri, boolean saved)
  {
    entry(fromUri).saved = saved;
  }

  @Override
  public void setItemPath(String fromUri, String path)
  {
    // Null becomes "", which keeps path non-null for isCached, getItemName and toJson.
    entry(fromUri).path = path != null ? path : "";
  }

  @Override
  public void setItemValue(String fromUri, int value)
  {
    entry(fromUri).value = value;
  }

  @Override
  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  /**
   * Writes one JSON object per URI holding the five CacheItem fields, with state stored by its
   * enum name.
   */
  synchronized JSONObject toJson() throws JSONException
  {
    final JSONObject json = new JSONObject();
    for(Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      final CacheItem item = entry.getValue();
      json.put(entry.getKey(), new JSONObject()
          .put("state", item.state.name())
          .put("saved", item.saved)
          .put("path", item.path)
          .put("statusCode", item.statusCode)
          .put("value", item.value));
    }
    return json;
  }

  static AudioCacheMap fromJson(JSONObject json) throws JSONException
  {
    final AudioCacheMap map = new AudioCacheMap();
    for(Iterator<String> keys = json.keys(); keys.hasNext(); )
    {
      final String key = keys.next();
      final JSONObject record = json.getJSONObject(key);
      final CacheItem item = map.entry(key);
      // valueOf throws on a name that is no longer a CacheItemState, and that fails the whole
      // load.
      item.state = CacheItemState.valueOf(record.getString("state"));
      item.saved = record.getBoolean("saved");
      item.path = record.getString("path");
      item.statusCode = record.getInt("statusCode");
      item.value = record.getInt("value");
    }
    return map;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    try
    {
      // The parcel holds the whole map as a single JSON string, which CREATOR reads back through
      // fromJson.
      dest.writeString(toJson().toString());
    }
    catch(JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel source)
    {
      try
      {
        return fromJson(new JSONObject(source.readString()));
      }
      catch(JSONException e)
      {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };
}
