/*
 * Keeps the audio download cache as an Android service that can be started or bound: it holds a
 * map of cache items keyed by source URI, starts FileDownloader to fetch files into it, and hands
 * the map to the AudioCacheSaver and AudioCacheLoader services to write or read it under a file
 * name. Three receivers registered in onCreate take those helpers' result broadcasts, update the
 * map or the save/load bookkeeping, and re-announce results under AudioCache action names.
 * Switching files takes two steps: switchCache saves the loaded file and records the pending one,
 * and the saver's result then starts loading the pending file. Status changes on the map flow
 * through a listener into STATUS_CHANGE broadcasts and the optional client listener.
 */
package com.obtano.straykids;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obtano.straykids.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
  /**
   * Name handed to the saver whose result is still awaited; the saver receiver acts only on
   * results with this exact name, and it is reset to "" once one arrives.
   */
  private String savingFileName;
  /**
   * Name handed to the loader whose result is still awaited; null until onCreate sets it to "",
   * and reset to "" after each result.
   */
  private String loadingFileName;
  /**
   * File whose contents cacheMap currently holds; while it is empty, switchCache loads directly,
   * and onDestroy saves back to it (saveCache ignores an empty name).
   */
  private String loadedFileName = "";
  /**
   * File to load once the save in progress ends with SAVED, CANCELLED or ERROR.
   */
  private String pendingFileName = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * These flags mirror whether a save or load has been started and not yet answered; they are set
   * and cleared alongside the matching file-name fields.
   */
  private boolean saving;
  private boolean loading;
  private Listener listener;
  /**
   * Replaced wholesale when a LOADED result arrives and set to null in onDestroy, which is why
   * every delegating getter below checks it for null.
   */
  private AudioCache cacheMap = new AudioCacheMap();
  private final Handler handler = new Handler();

  /**
   * Acts only on URIs that the current map already holds, so downloader broadcasts for any other
   * URI are dropped without a change or a broadcast.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if("com.obtano.straykids.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

        if(fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
        {
          final String toPath = intent.getStringExtra("com.obtano.straykids.extra.TO_PATH");

          cacheMap.setStatus(fromUri, CacheItemState.DOWNLOADING);

          broadcastDownloading(fromUri, toPath);
        }
      }
      else if("com.obtano.straykids.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

        if(fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
        {
          final String toPath = intent.getStringExtra("com.obtano.straykids.extra.TO_PATH");

          // The saved flag is set before the DOWNLOADED status, so the status change the map
          // reports is made with the item already marked saved.
          cacheMap.setItemSaved(fromUri, true);
          cacheMap.setStatus(fromUri, CacheItemState.DOWNLOADED);

          // The autoplay flag was put on the downloader intent by download() and is only passed
          // back through to listeners here.
          final boolean autoPlay = intent.getBooleanExtra("com.obtano.straykids.extra.AUTOPLAY", false);

          broadcastDownloaded(fromUri, toPath, autoPlay);
        }
      }
      else if("com.obtano.straykids.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

        if(fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
        {
          // Only the map's status changes on a cancel; no separate AudioCache broadcast is sent
          // from this branch.
          cacheMap.setStatus(fromUri, CacheItemState.CANCELLED);
        }
      }
      else if("com.obtano.straykids.FileDownloader.broadcast.ERROR".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

        if(fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
        {
          cacheMap.setStatus(fromUri, CacheItemState.ERROR);

          final String errorMessage = intent.getStringExtra("com.obtano.straykids.extra.ERROR_MESSAGE");
          // Without a message, broadcastError sends the same ERROR action with an empty FILE
          // extra.
          if(errorMessage != null && errorMessage.length() > 0)
          {
            // the downloader's message is sent in the file extra
            final Intent errorIntent = new Intent();

            errorIntent.setAction("com.obtano.straykids.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.obtano.straykids.extra.FILE", errorMessage);

            sendBroadcast(errorIntent);
          }
          else
            broadcastError();
        }
      }
    }
  }

  /**
   * Each of SAVED, CANCELLED and ERROR ends the save the same way and then loads any pending file,
   * so a switch goes on even when the save failed or was cancelled.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if("com.obtano.straykids.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        // A result whose name differs from savingFileName (for example an earlier save that a
        // later saveCache replaced) is ignored; once savingFileName is "", no result matches.
        if(fileName != null && fileName.equals(savingFileName))
        {
          broadcastSaved(fileName);

          saving = false;
          savingFileName = "";

          // The pending name is cleared after loading starts so that a later save result does not
          // start the same load again.
          if(pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if("com.obtano.straykids.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        if(fileName != null && fileName.equals(savingFileName))
        {
          broadcastCancelled(fileName);

          saving = false;
          savingFileName = "";

          if(pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if("com.obtano.straykids.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        if(fileName != null && fileName.equals(savingFileName))
        {
          broadcastError();

          saving = false;
          savingFileName = "";

          if(pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * CANCELLED and ERROR leave loadedFileName and cacheMap as they were; only LOADED swaps in the
   * new map.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if("com.obtano.straykids.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        if(fileName != null && fileName.equals(loadingFileName))
        {
          loadedFileName = fileName;
          // The map from the loader is a new object, so status changes on it reach broadcasts and
          // the client listener only after the listener below is attached.
          cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.obtano.straykids.extra.AUDIO_CACHE");

          // If the file just loaded was also queued as pending, it is cleared so that the next
          // save result does not load it a second time.
          if(fileName.equals(pendingFileName))
            pendingFileName = "";

          cacheMap.setListener(new Listener()
          {
            @Override
            public void onStatusChanged(String fromUri, CacheItemState status)
            {
              broadcastStatusChange(fromUri, status);

              if(listener != null)
                listener.onStatusChanged(fromUri, status);
            }
          });

          // LOADED goes out only after the new map and its listener are in place, so a receiver
          // that queries the service at that point sees the new map.
          broadcastLoaded(fileName);

          loading = false;
          loadingFileName = "";
        }
      }
      else if("com.obtano.straykids.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        if(fileName != null && fileName.equals(loadingFileName))
        {
          broadcastCancelled(fileName);

          loading = false;
          loadingFileName = "";
        }
      }
      else if("com.obtano.straykids.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        final String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

        if(fileName != null && fileName.equals(loadingFileName))
        {
          broadcastError();

          loading = false;
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Generic failure with an empty FILE extra, used when the helper gave no detail.
   */
  final void broadcastError()
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FILE", "");

    sendBroadcast(intent);
  }

  /**
   * Carries both the failing URI in FILE and a readable message; deleteItem sends it when the file
   * cannot be removed.
   */
  private void broadcastError(final String fromUri, final String message)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.obtano.straykids.extra.FILE", fromUri);

    sendBroadcast(intent);
  }

  /**
   * The status goes out as the enum constant's name, a String, not as the enum itself.
   */
  final void broadcastStatusChange(final String fromUri, final CacheItemState status)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.STATUS", status.name());
    intent.putExtra("com.obtano.straykids.extra.FILE", fromUri);

    sendBroadcast(intent);
  }

  private void broadcastSaved(final String fileName)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FILENAME", fileName);

    sendBroadcast(intent);
  }

  private void broadcastLoaded(final String fileName)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FILENAME", fileName);

    sendBroadcast(intent);
  }

  private void broadcastDownloaded(final String fromUri,
                                   final String toPath,
                                   final boolean autoplay)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
    intent.putExtra("com.obtano.straykids.extra.TO_PATH", toPath);
    intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", autoplay);

    sendBroadcast(intent);
  }

  /**
   * Carries the same three extras as DOWNLOADED, so a receiver can treat an item already on disk
   * the same way as a finished download.
   */
  private void broadcastAlreadyInCache(final String fromUri,
                                       final String toPath,
                                       final boolean autoplay)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
    intent.putExtra("com.obtano.straykids.extra.TO_PATH", toPath);
    intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", autoplay);

    sendBroadcast(intent);
  }

  private void broadcastDownloading(final String fromUri,
                                    final String toPath)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
    intent.putExtra("com.obtano.straykids.extra.TO_PATH", toPath);

    sendBroadcast(intent);
  }

  /**
   * Sent for both a cancelled save and a cancelled load; only the file name is included, not which
   * of the two it was.
   */
  final void broadcastCancelled(final String fileName)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FILENAME", fileName);

    sendBroadcast(intent);
  }

  /**
   * Sends the whole map, cast to AudioCacheMap so it can travel as a Parcelable extra, to
   * AudioCacheSaver. A second call with the name already in flight does nothing; a call with a
   * different name replaces savingFileName, so the first save's result is then ignored.
   */
  private void saveCache(final String fileName)
  {
    if(fileName != null && fileName.length() > 0)
    {
      if(cacheMap != null && !fileName.equals(savingFileName))
      {
        final Intent intent = new Intent(this, AudioCacheSaver.class);

        intent.putExtra("com.obtano.straykids.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        intent.putExtra("com.obtano.straykids.extra.FILENAME", fileName);

        saving = true;
        savingFileName = fileName;

        startService(intent);
      }
    }
  }

  /**
   * Needs a non-null map even though the map is replaced on LOADED, so nothing loads after
   * onDestroy has cleared it; the rule on repeated or replaced names matches saveCache.
   */
  final void loadCache(final String fileName)
  {
    if(fileName != null && fileName.length() > 0)
    {
      if(cacheMap != null && !fileName.equals(loadingFileName))
      {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obtano.straykids.extra.FILENAME", fileName);

        loading = true;
        loadingFileName = fileName;

        startService(intent);

        if(fileName.equals(pendingFileName))
          pendingFileName = "";
      }
    }
  }

  /**
   * Requires a non-null fileName. Example: with "a.dat" loaded, switchCache("b.dat") sets pending
   * "b.dat" and saves "a.dat"; the saver's result calls loadCache("b.dat"), and LOADED makes
   * "b.dat" the loaded file. Asking for the file already loaded only clears any pending switch.
   */
  public final void switchCache(final String fileName)
  {
    if(fileName.length() > 0)
    {
      // Nothing is loaded yet, so there is nothing to save first and the load starts at once.
      if(loadedFileName == null || loadedFileName.length() == 0)
      {
        loadCache(fileName);
      }
      else
      {
        if(!fileName.equals(loadedFileName))
        {
          pendingFileName = fileName;
          saveCache(loadedFileName);
        }
        else
          pendingFileName = "";
      }
    }
  }

  /**
   * Only an item the map reports as DOWNLOADING gets a cancel request; the map's status is updated
   * later by the downloader's CANCELLED broadcast, not here.
   */
  public final void cancelDownload(final String fromUri)
  {
    if(cacheMap != null && fromUri != null && fromUri.length() > 0)
    {
      final CacheItemState status = cacheMap.getStatus(fromUri);

      if(status == CacheItemState.DOWNLOADING)
      {
        final Intent intent = new Intent("com.obtano.straykids.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);

        startService(intent);
      }
    }
  }

  /**
   * Returns true when deletion was attempted (caching is enabled and the item is cached), not when
   * it succeeded. The outcome comes later as a DELETED or ERROR broadcast from the FileDeleter
   * callback.
   */
  public final boolean deleteItem(final String fromUri)
  {
    boolean attempted = false;

    if(cacheMap != null)
    {
      if(fromUri != null && fromUri.length() > 0)
      {
        if(CachePolicy.isEnabled())
        {
          if(cacheMap.isCached(fromUri))
          {
            attempted = true;

            final String path = cacheMap.getFilePath(fromUri);

            if(path != null && path.length() > 0)
            {
              if(new File(path).exists())
              {
                // The deleter runs with the path and reports back through this callback; the map
                // is changed only when the deletion succeeds.
                FileDeleter deleter = new FileDeleter(new FileDeleter.Callback()
                {
                  @Override
                  public void onResult(boolean result)
                  {
                    if(result)
                    {
                      cacheMap.setItemSaved(fromUri, false);
                      cacheMap.setStatus(fromUri, CacheItemState.READY);
                      broadcastDeleted(fromUri, path);
                    }
                    else
                    {
                      broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });

                deleter.execute(path);
              }
              else
              {
                // The file is already gone, so the record is reset to READY directly, with no
                // DELETED broadcast.
                cacheMap.setItemSaved(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItemState.READY);
              }
            }
          }
        }
      }
    }

    return attempted;
  }

  private void broadcastDeleted(final String fromUri,
                                final String toPath)
  {
    final Intent intent = new Intent();

    intent.setAction("com.obtano.straykids.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
    intent.putExtra("com.obtano.straykids.extra.TO_PATH", toPath);

    sendBroadcast(intent);
  }

  /**
   * Returns true when the item is already on disk (ALREADY_IN_CACHE) or a download was started.
   * Example: overwrite false, item cached and file present gives READY and no download; item
   * cached but file missing falls through and downloads again; caching disabled gives false.
   */
  public final boolean download(final String fromUri,
                                final boolean overwrite,
                                final boolean autoStart)
  {
    boolean started = false;

    if(cacheMap != null)
    {
      if(fromUri != null && fromUri.length() > 0)
      {
        if(!overwrite && cacheMap.isCached(fromUri))
        {
          final String path = cacheMap.getFilePath(fromUri);
          final File file = new File(path);

          if(file.exists())
          {
            cacheMap.setStatus(fromUri, CacheItemState.READY);
            broadcastAlreadyInCache(fromUri, path, autoStart);
            started = true;
          }
        }

        if(!started && CachePolicy.isEnabled())
        {
          cacheMap.setStatus(fromUri, CacheItemState.QUEUED);

          // The cache directory is created before the downloader writes into it; the result of
          // mkdirs is not checked.
          new File(cacheMap.getCachePath()).mkdirs();

          // The generated path is stored on the item first, and TO_PATH is then read back from the
          // map, so the downloader writes where the map records the file.
          String path = cacheMap.generatePath(fromUri);
          cacheMap.setItemPath(fromUri, path);

          final Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri);
          intent.putExtra("com.obtano.straykids.extra.TO_PATH", cacheMap.getFilePath(fromUri));
          intent.putExtra("com.obtano.straykids.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", autoStart);
          // The downloader is always told not to overwrite; the overwrite parameter only decides
          // whether the in-cache shortcut above is taken.
          intent.putExtra("com.obtano.straykids.extra.OVERWRITE", false);

          final ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          intent.putStringArrayListExtra("com.obtano.straykids.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

          startService(intent);

          started = true;
        }
      }
    }

    return started;
  }

  @Override
  public void onCreate()
  {
    // The cache directory is a static field set before any map is built here, so it applies to
    // every AudioCacheMap instance, including maps later received from the loader.
    AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();

    // The field initializer normally leaves a fresh map here; the shared EMPTY map is replaced so
    // that this service never writes into it.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap();

    cacheMap.setListener(new Listener()
    {
      @Override
      public void onStatusChanged(String fromUri, CacheItemState status)
      {
        broadcastStatusChange(fromUri, status);

        if(listener != null)
          listener.onStatusChanged(fromUri, status);
      }
    });

    // Each receiver is registered only when its field is null, and onDestroy nulls the fields
    // after unregistering, so no receiver is registered twice.
    if(downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obtano.straykids.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.obtano.straykids.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.obtano.straykids.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.obtano.straykids.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      registerAppReceiver(downloaderReceiver, filter);
    }

    if(saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obtano.straykids.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.obtano.straykids.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.obtano.straykids.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      registerAppReceiver(saverReceiver, filter);

      saving = false;
      savingFileName = "";
    }

    if(loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obtano.straykids.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.obtano.straykids.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.obtano.straykids.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      registerAppReceiver(loaderReceiver, filter);

      loading = false;
      loadingFileName = "";
    }
  }

  /**
   * On API 33 and later, receivers registered at runtime must declare whether they are exported;
   * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  /**
   * The receivers are unregistered before the final save, so this instance never sees that save's
   * result. saveCache needs a non-null map, so it has to run before cacheMap is set to null.
   */
  @Override
  public void onDestroy()
  {
    if(downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if(saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;

      saving = false;
      savingFileName = "";
    }

    if(loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;

      loading = false;
      loadingFileName = "";
    }

    saveCache(loadedFileName);
    if(cacheMap != null)
      cacheMap.setListener(null);
    cacheMap = null;
  }

  /**
   * Returns a binder built around this instance, through which bound clients reach the AudioCache
   * methods below.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * Dispatches on the intent's action, which must be non-null; START and SET_ITEM do nothing
   * beyond keeping the service started. START_NOT_STICKY means the system does not recreate the
   * service if it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final String action = intent.getAction();

    if(action.equals("com.obtano.straykids.AudioCache.action.START"))
    {
      // nothing to do
    }
    else if(action.equals("com.obtano.straykids.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

      // Saves and loads without a file name fall back to the same default file.
      if(fileName == null || fileName.length() == 0)
        fileName = "com.obtano.straykids_cache.dat";

      saveCache(fileName);
    }
    else if(action.equals("com.obtano.straykids.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.obtano.straykids.extra.FILENAME");

      if(fileName == null || fileName.length() == 0)
        fileName = "com.obtano.straykids_cache.dat";

      loadCache(fileName);
    }
    else if(action.equals("com.obtano.straykids.AudioCache.action.SET_ITEM"))
    {
      // nothing to do
    }
    else if(action.equals("com.obtano.straykids.AudioCache.action.DOWNLOAD"))
    {
      final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.obtano.straykids.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.obtano.straykids.extra.AUTOPLAY", false);

      download(fromUri, overwrite, autoplay);
    }
    else if(action.equals("com.obtano.straykids.AudioCache.action.DELETE"))
    {
      final String fromUri = intent.getStringExtra("com.obtano.straykids.extra.FROM_URI");

      deleteItem(fromUri);
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Returning true makes the system call onRebind, not onBind, when a client binds again.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * These methods forward to the current map, so after a LOADED swap they answer from the new map;
   * after onDestroy they return neutral defaults such as false, "", NONE or an empty item.
   */
  @Override
  public final boolean hasItem(String fromUri)
  {
    return cacheMap != null && cacheMap.hasItem(fromUri);
  }

  @Override
  public final CacheItem getItem(String fromUri)
  {
    return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  @Override
  public final String getCachePath()
  {
    return cacheMap != null ? cacheMap.getCachePath() : "";
  }

  @Override
  public final boolean isCached(String fromUri)
  {
    return cacheMap != null && cacheMap.isCached(fromUri);
  }

  @Override
  public final CacheItemState getStatus(String fromUri)
  {
    return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheItemState.NONE;
  }

  @Override
  public final String getFilePath(String fromUri)
  {
    return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
  }

  @Override
  public final String getItemName(String fromUri)
  {
    return cacheMap != null ? cacheMap.getItemName(fromUri) : "";
  }

  @Override
  public final String generatePath(String fromUri)
  {
    return cacheMap != null ? cacheMap.generatePath(fromUri) : "";
  }

  @Override
  public final void setStatus(String fromUri, CacheItemState status)
  {
    if(cacheMap != null)
      cacheMap.setStatus(fromUri, status);
  }

  @Override
  public final void setItemStatusCode(String fromUri, int statusCode, CacheItemState status)
  {
    if(cacheMap != null)
      cacheMap.setItemStatusCode(fromUri, statusCode, status);
  }

  @Override
  public final void setItemSaved(String fromUri, boolean saved)
  {
    if(cacheMap != null)
      cacheMap.setItemSaved(fromUri, saved);
  }

  @Override
  public final void setItemPath(String fromUri, String path)
  {
    if(cacheMap != null)
      cacheMap.setItemPath(fromUri, path);
  }

  @Override
  public final void setItemValue(String fromUri, int value)
  {
    if(cacheMap != null)
      cacheMap.setItemValue(fromUri, value);
  }

  /**
   * The listener is kept on the service, not on the map, so it survives the map being replaced on
   * LOADED; the map listeners set in onCreate and on LOADED both forward to it.
   */
  @Override
  public final void setListener(Listener listener)
  {
    this.listener = listener;
  }
}
