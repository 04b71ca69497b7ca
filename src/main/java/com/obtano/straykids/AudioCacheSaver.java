/*
 * Serialises the AUDIO_CACHE extra with toJson and writes it through AtomicFile, so the previous
 * file stays intact until finishWrite commits the new one.
 */
package com.obtano.straykids;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in the app's files folder and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");
    final AudioCacheMap map = intent.getParcelableExtra("com.obtano.straykids.extra.AUDIO_CACHE");
    String result = "SAVED";
    final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
    FileOutputStream out = null;
    try
    {
      // startWrite moves any existing file aside as a backup, and finishWrite deletes that backup
      // once the new bytes are synced.
      out = file.startWrite();
      out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
      file.finishWrite(out);
    }
    catch(Exception e)
    {
      // out is null when startWrite itself failed, so there is nothing to roll back. Otherwise
      // failWrite drops the partial file and restores the backup.
      if(out != null)
        file.failWrite(out);
      // A missing AUDIO_CACHE extra also ends here as ERROR, through the null map.
      result = e instanceof InterruptedIOException ? "CANCELLED" : "ERROR";
    }

    final Intent broadcast = new Intent("com.obtano.straykids.AudioCacheSaver.broadcast." + result);
    broadcast.setPackage(getPackageName());
    broadcast.putExtra("com.obtano.straykids.extra.FILENAME", fileName);
    sendBroadcast(broadcast);
  }
}
