/*
 * onStartCommand runs on the main thread and either queues a download on the single worker or
 * marks a pending source as cancelled. The worker checks the cancelled set before connecting,
 * between reads and before renaming. Each download writes a .part file, renames it over the target
 * on success and broadcasts one final outcome. The service stops itself when the last pending
 * entry finishes, or when a cancel arrives with nothing pending.
 */
package com.obtano.straykids;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The CANCEL action is handled at once on the main
 * thread: a queued download is skipped, a running one stops at its next read.
 */
public class FileDownloader extends Service
{
  /**
   * A single thread, so downloads run one at a time in the order their requests arrived.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** Sources queued or running, in order; used on the main thread only. */
  private final List<String> pending = new ArrayList<>();
  /**
   * Synchronized because a cancel adds to it on the main thread while the worker checks it during
   * a download.
   */
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
  private int lastStartId;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    lastStartId = startId;
    final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

    if("com.obtano.straykids.FileDownloader.action.CANCEL".equals(intent.getAction()))
    {
      // A cancel for a source with nothing pending is ignored, so it cannot pre-cancel a later
      // request for that source.
      if(pending.contains(fromUri))
        cancelled.add(fromUri);
      stopWhenIdle();
    }
    else
    {
      pending.add(fromUri);
      worker.execute(new Runnable()
      {
        @Override
        public void run()
        {
          download(intent, fromUri);
          mainHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              pending.remove(fromUri);
              // When the same source is queued twice, the cancel mark stays until its last entry
              // is done, so it applies to every queued copy.
              if(!pending.contains(fromUri))
                cancelled.remove(fromUri);
              stopWhenIdle();
            }
          });
        }
      });
    }
    return START_NOT_STICKY;
  }

  private void stopWhenIdle()
  {
    // stopSelf(startId) stops only if no later start has arrived, so a request delivered after
    // this check keeps the service alive.
    if(pending.isEmpty())
      stopSelf(lastStartId);
  }

  private void download(Intent intent, String fromUri)
  {
    final String toPath = intent.getStringExtra("com.obtano.straykids.extra.TO_PATH");
    final File target = new File(toPath);
    // Bytes go to a .part file, so the target is only replaced by a finished download.
    final File part = new File(toPath + ".part");
    String error = null;
    boolean downloaded = false;

    if(cancelled.contains(fromUri))
    {
      broadcast("CANCELLED", fromUri, intent, null);
      return;
    }
    // An existing target counts as downloaded unless OVERWRITE is set, and nothing is fetched.
    if(!intent.getBooleanExtra("com.obtano.straykids.extra.OVERWRITE", false) && target.exists())
    {
      broadcast("DOWNLOADED", fromUri, intent, null);
      return;
    }

    try
    {
      final HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
      http.setRequestProperty("Accept", intent.getStringExtra("com.obtano.straykids.extra.ACCEPT_HEADER"));
      final int code = http.getResponseCode();
      // Parameters are dropped and the case is folded: "Audio/MPEG; charset=x" becomes
      // "audio/mpeg", the form that is compared with the refused list.
      final String type = http.getContentType() != null
          ? http.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
      final ArrayList<String> refused = intent.getStringArrayListExtra("com.obtano.straykids.extra.UNACCEPTABLE_MIME_TYPES");

      // Any status outside 200-299 is an error, for example "HTTP 404 Not Found: " followed by the
      // source.
      if(code < 200 || code >= 300)
        error = "HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri;
      else if(refused != null && refused.contains(type))
        error = "Unacceptable content type " + type + ": " + fromUri;
      else
      {
        broadcast("DOWNLOADING", fromUri, intent, null);
        try(InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
          final byte[] buffer = new byte[8192];
          int count;
          // Cancellation is checked before each read of up to 8192 bytes, so a running download
          // stops at its next read rather than partway through a write.
          while(!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        }
        // A cancelled run is never renamed; its error text is set here, but the outcome below
        // still reports CANCELLED.
        downloaded = !cancelled.contains(fromUri) && part.renameTo(target);
        if(!downloaded)
          error = "Unable to write " + toPath;
      }
      http.disconnect();
    }
    catch(IOException e)
    {
      error = e.toString();
    }
    part.delete();

    if(downloaded)
      broadcast("DOWNLOADED", fromUri, intent, null);
    else if(cancelled.contains(fromUri))
      broadcast("CANCELLED", fromUri, intent, null);
    else
      broadcast("ERROR", fromUri, intent, error);
  }

  private void broadcast(String what, String fromUri, Intent request, String errorMessage)
  {
    final Intent intent = new Intent("com.obtano.straykids.FileDownloader.broadcast." + what);
    // Limited to this app's package, so only the app's own receivers get the result.
    intent.setPackage(getPackageName());
    intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
    intent.putExtra("com.obtano.straykids.extra.TO_PATH", request.getStringExtra("com.obtano.straykids.extra.TO_PATH"));
    // TO_PATH and AUTOPLAY are copied from the request, so a receiver knows which file arrived and
    // what to do with it.
    intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", request.getBooleanExtra("com.obtano.straykids.extra.AUTOPLAY", false));
    if(errorMessage != null)
      intent.putExtra("com.obtano.straykids.extra.ERROR_MESSAGE", errorMessage);
    sendBroadcast(intent);
  }

  @Override
  public void onDestroy()
  {
    worker.shutdownNow();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
