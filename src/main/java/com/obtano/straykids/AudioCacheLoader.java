/*
 * Handles each intent once on the IntentService worker thread. It reads the AtomicFile, parses the
 * bytes into an AudioCacheMap, and chooses the broadcast suffix from how that went.
 */
package com.obtano.straykids;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE; a file that does not exist yet loads as an empty map. Otherwise it broadcasts
 * CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");
    final Intent broadcast = new Intent();
    // setPackage limits delivery to this app's own receivers.
    broadcast.setPackage(getPackageName());
    broadcast.putExtra("com.obtano.straykids.extra.FILENAME", fileName);
    String result = "LOADED";
    AudioCacheMap map;
    try
    {
      // readFully first restores a backup left by an unfinished AudioCacheSaver write. A missing
      // FILENAME extra makes new File throw, which ends as ERROR.
      final byte[] data = new AtomicFile(new File(getFilesDir(), fileName)).readFully();
      map = AudioCacheMap.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }
    catch(FileNotFoundException e)
    {
      map = new AudioCacheMap();
    }
    catch(Exception e)
    {
      map = null;
      // Bad JSON, a missing field or an unknown state name all land here. The broadcast then
      // carries no AUDIO_CACHE extra.
      result = e instanceof InterruptedIOException ? "CANCELLED" : "ERROR";
    }

    // For example, a parse failure sends the action
    // "com.obtano.straykids.AudioCacheLoader.broadcast.ERROR".
    broadcast.setAction("com.obtano.straykids.AudioCacheLoader.broadcast." + result);
    if(map != null)
      broadcast.putExtra("com.obtano.straykids.extra.AUDIO_CACHE", map);
    sendBroadcast(broadcast);
  }
}
