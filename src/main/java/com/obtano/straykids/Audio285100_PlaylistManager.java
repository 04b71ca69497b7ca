/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. setStatus stores every status change in a private
 * shared-preferences file, which readStatus and the is... helpers read from any component. A
 * loaded or expanded playlist becomes the static current playlist, which EXPAND reads and replaces
 * and SAVE writes, so both need an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the service and cancels the live loader and
 * expander; the worker checks these after loading and around expansion.
 */
package com.obtano.straykids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background and reports the
 * results by broadcast. The last status is also kept in the shared preferences.
 */
public class Audio285100_PlaylistManager extends IntentService
{
   /**
    * Static, so getCurrentPlaylist can read it from other components; the worker thread assigns it
    * without locking.
    */
   private static Playlist currentPlaylist;

   /**
    * These fields are volatile because onStartCommand and onDestroy use them on the main thread
    * while onHandleIntent uses them on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander builder;
   private volatile boolean cancelled;

   /**
    * The name passed to super names the worker thread; status starts as UNKNOWN only in memory, so
    * readStatus still returns whatever was stored before.
    */
   public Audio285100_PlaylistManager()
   {
      super("Audio285100_PlaylistManager");

      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns the playlist and sets FRESH only when the load ends neither cancelled nor failed and
    * the file is young enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING
    * set, or, for a cancelled or failed loader, with the caller's LOADING left in place.
    */
   private Playlist loadPlaylist(String fileName, long maxAge)
   {
      Playlist playlist = null;

      // Kept in the field so a CANCEL on the main thread can mark this loader CANCELLED while it
      // is still reading.
      this.loader = new Playlist.PlaylistLoader();
      try
      {
         long now = System.currentTimeMillis();
         this.loader.load(this, fileName);
         if (!this.loader.isCancelled() && !this.loader.hasFailed())
         {
            long age = now - this.loader.lastModified;
            // The clock is read before loading, so age counts from the start of the request; a
            // maxAge of zero or less turns the check off, and a modification time later than now
            // counts as stale. With the one-day default of 86400000, a file changed 25 hours
            // earlier has age 90000000 and is STALE.
            if (maxAge <= 0L || (age >= 0L && age <= maxAge))
            {
               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
            }
            else
            {
               this.setStatus(PlaylistStatus.STALE);
            }
         }
      }
      catch (FileNotFoundException e)
      {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Falls back to UNKNOWN when nothing was stored; the preferences file name must match the one
    * setStatus writes.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences sp = cw.getSharedPreferences("com.obtano.straykids.Audio285100.PlaylistManager", MODE_PRIVATE);
      if (sp != null && sp.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist list)
   {
      currentPlaylist = list;
   }

   /**
    * A null list, a null or empty file name, or an IOException all end at ERROR_SAVING with an
    * error broadcast; success sends PLAYLIST_SAVED and returns early. The SAVING status also tells
    * onDestroy to leave this loader running.
    */
   private void savePlaylist(Playlist list, String fileName)
   {
      if (list != null && fileName != null && !"".equals(fileName))
      {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(list);
         try
         {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent bcast = new Intent();
            bcast.setAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(bcast);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so once it returns readStatus in another component sees the new
    * value; broadcasts report the in-memory field.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences sp = this.getSharedPreferences("com.obtano.straykids.Audio285100.PlaylistManager", MODE_PRIVATE);
      if (sp != null)
      {
         SharedPreferences.Editor ed = sp.edit();
         if (ed != null)
         {
            ed.putString("STATUS", status.name());
            ed.commit();
         }
      }
   }

   /**
    * Each error broadcast carries the current status name so receivers can tell failures apart;
    * file name and playlist id are added only when not null.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent bcast = new Intent();
      bcast.setAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.ERROR");
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null)
      {
         bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null)
      {
         bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.sendBroadcast(bcast);
   }

   /**
    * These helpers read the persisted status, not the in-memory field, so they work without a
    * reference to the service.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A running save is not interrupted; otherwise an active read or write is marked CANCELLED,
      // and a running or pending expansion is cancelled.
      if (this.status != PlaylistStatus.SAVING)
      {
         if (this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
         {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
      {
         this.builder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.obtano.straykids.Audio285100.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is stored before the file name is checked, so a missing or empty name ends
            // as ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  86400000L);
            if (fileName != null && !"".equals(fileName))
            {
               Playlist list = this.loadPlaylist(fileName, maxAge);
               // Cancellation wins over the result: the cancelled flag, a cancelled loader, or a
               // cancelled expander still held from an earlier EXPAND all lead to
               // CANCELLED_LOADING, even when a playlist was loaded.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                     && (this.builder == null || !this.builder.isCancelled()))
               {
                  if (list != null)
                  {
                     // Make the loaded playlist current and broadcast its filename
                     Intent bcast = new Intent();
                     bcast.setAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     bcast.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = list;
                     bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(bcast);
                  }
                  else
                  {
                     Intent bcast = new Intent();
                     bcast.setAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     bcast.addCategory(Intent.CATEGORY_DEFAULT);
                     bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.STATUS", this.status.name());
                     bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(bcast);
                  }
               }
               else
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         }
         else if ("com.obtano.straykids.Audio285100.PlaylistManager.action.EXPAND".equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist expanded = null;
            String listId = null;
            // Without a current playlist the request ends as ERROR_EXPANDING with no playlist id.
            Playlist list = currentPlaylist;
            if (list != null)
            {
               listId = list.id;
               // Each of the four ids must name a string-array resource; the default 0 reaches
               // getStringArray unchanged.
               int filesResId = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra(
                     "com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra(
                     "com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME");

               // An empty file name turns off saving, but a missing one does not: the flag is
               // still read and savePlaylist then rejects the null name with ERROR_SAVING.
               if (!"".equals(fileName))
               {
                  saveAfterExpanding = intent.getBooleanExtra(
                        "com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               if (this.cancelled)
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, list.id);
               }
               else
               {
                  Resources res = this.getResources();
                  if (res != null)
                  {
                     // The expander is stored before the arrays are read, so a CANCEL can stop it;
                     // it copies the current playlist's id, name and metadata and takes its tracks
                     // from the four arrays.
                     this.builder = new Playlist.PlaylistExpander(list.id, list.name);
                     String[] resFiles = res.getStringArray(filesResId);
                     String[] resTitles = res.getStringArray(titlesResId);
                     String[] resDescriptions = res.getStringArray(descriptionsResId);
                     String[] resTrackTypes = res.getStringArray(trackTypesResId);

                     this.builder.creator = list.creator;
                     this.builder.info = list.info;
                     this.builder.annotation = list.annotation;
                     this.builder.image = list.image;
                     expanded = this.builder.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                  }
               }

               // A cancelled expander discards any built playlist and reports CANCELLED_EXPANDING
               // instead.
               if (this.builder != null && this.builder.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, listId);
               }
               else if (expanded != null)
               {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  Intent bcast = new Intent();
                  bcast.setAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  bcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // Replacing the current playlist means a later SAVE writes the expanded one;
                  // PLAYLIST_EXPANDED goes out before the optional save reports.
                  currentPlaylist = expanded;
                  bcast.putExtra("com.obtano.straykids.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.sendBroadcast(bcast);
                  if (saveAfterExpanding)
                  {
                     this.savePlaylist(expanded, fileName);
                  }
               }
               // An early cancel has already been reported above.
               else if (!this.cancelled)
               {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, listId);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, listId);
            }
         }
         else if ("com.obtano.straykids.Audio285100.PlaylistManager.action.SAVE".equals(action))
         {
            // A null current playlist or a missing file name ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist,
                  intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.obtano.straykids.Audio285100.PlaylistManager.action.CANCEL".equals(action))
         {
            // handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread as soon as CANCEL arrives, so it can flag the request the worker
      // is busy with; the CANCEL intent is still queued by super, and onHandleIntent does nothing
      // with it.
      if (intent != null
            && "com.obtano.straykids.Audio285100.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         // set cancelled flag to stop onHandle processing during current intent's process execution
         this.cancelled = true;
         if (this.loader != null)
         {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (this.builder != null)
         {
            this.builder.cancel();
         }
         this.stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
