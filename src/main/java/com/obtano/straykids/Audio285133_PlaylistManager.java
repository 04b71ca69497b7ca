package com.obtano.straykids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the shared playlist, one request at a time. It
 * persists each status change and broadcasts the outcome of every request.
 */
public class Audio285133_PlaylistManager extends IntentService
{

    /**
     * Current status of the Audio285133_PlaylistManager engine
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating whether our work has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio285133_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio285133_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Loads a playlist from a file, updating the status as it goes.
     *
     * @return The loaded playlist, or null if it was not found, too old, could not be read or was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        //----------------------------------------------------------------------------------------
        // Set up and preliminaries.
        //----------------------------------------------------------------------------------------

        Playlist thePlaylist = null;    // to return
        long nowMillisecs;              // will hold current system time

        // Stored in the field so that onStartCommand and onDestroy can cancel this load from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before loading, so the time spent reading the file does not
            // count toward its age.
            nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // On a cancelled or failed load the status is left unchanged and null is returned.
            // The caller decides what to report.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long ageMillisecs = nowMillisecs - loader.lastModified;
                // A max age of zero or less accepts any file. Otherwise the age must be
                // between 0 and the max. For example, with the one-day default of 86400000, a
                // file written two hours ago (age 7200000) is FRESH. A timestamp later than
                // now gives a negative age and is STALE.
                if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                {
                    thePlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException catch, because
            // FileNotFoundException is a subclass and would otherwise be reported as
            // ERROR_LOADING.
            thePlaylist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            thePlaylist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return(thePlaylist);
    }

    /**
     * Gets the current playlist status.
     *
     * @param context Context to use for getting app preferences
     *
     * @return The status of the last operation
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // The preference file and the "STATUS" key must match those used in setStatus.
        prefs = context.getSharedPreferences(
            "com.obtano.straykids.Audio285133.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return(status);
    }

    /**
     * Saves current playlist to specified filename.
     */
    private void savePlaylist(Playlist theplaylist, String filename)
    {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
        // The error broadcast may then carry no filename.
        if ((theplaylist != null) && (filename != null) && !"".equals(filename))
        {
            // Set here as well as in the SAVE branch, because a save that follows an expansion
            // arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            try
            {
                // This replaces the load's loader in the field. onDestroy leaves it alone while
                // the status is SAVING.
                loader = new Playlist.PlaylistLoader(theplaylist);
                loader.save(this, filename);
                success = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (success)
        {
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the saved event
            Intent intent = new Intent();
            intent.setAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the playlist status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        SharedPreferences.Editor prefsEditor;

        // The field is what error broadcasts report, and the preference is what the static status
        // readers see. Both must change together.
        status = newStatus;

        // Update the status in SharedPreferences so that clients can know
        SharedPreferences prefs = getSharedPreferences(
            "com.obtano.straykids.Audio285133.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status can be read through readStatus as
                // soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast playlist error with a related filename and/or playlist_id;
     * either the filename or playlist ID may be null.
     *
     * @param filename The filename to broadcast
     * @param playlist_id The playlist ID to broadcast
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the broadcast carries the reason for the
        // error.
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            intent.putExtra("com.obtano.straykids.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(intent);
    }

    /**
     * Gets whether we are expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        // The static readers use the persisted status, not the instance field, so they work
        // without a reference to the running service.
        if (status == PlaylistStatus.EXPANDING)
            result = true;

        return(result);
    }

    /**
     * Gets the loading or expanding status.
     *
     * @param context Used for getting app preferences
     *
     * @return True if the playlist is either loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus stat = readStatus(context);

        if ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING))
            result = true;

        return(result);
    }

    /**
     * Gets whether we are either saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            result = true;

        return(result);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // If we are not saving a playlist, go ahead and try to clean up
        // the loading process
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && ((loader.isReading()) || (loader.isWriting())))
            {
                // If still in loading process, cancel the load
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
        {
            // If still in expander process, cancel the expansion
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles intent dispatch.
     *
     * @param intent The intent asking to load, expand, save or cancel a playlist, with its extras
     *               (filename, maximum age, resource IDs of the track arrays, save-after-expanding flag).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent is null when the service is restarted after its process has gone away, and
        // then there is nothing to do.
        if (intent != null)
        {
            final String action = intent.getAction();

            //------------------------------------------------------------------
            // Playlist Load Request Intent?
            //------------------------------------------------------------------

            if ("com.obtano.straykids.Audio285133.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist newPlaylist = null;
                // Set before the filename is checked, so an empty filename still passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING); // so UI can know we are loading

                final String filename = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxCacheAgeInMilliseconds = intent.getLongExtra(
                    "com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // File name must be legal and not empty
                if ((filename != null) && !"".equals(filename))
                {
                    newPlaylist = loadPlaylist(filename, maxCacheAgeInMilliseconds);

                    // Flag set if the work request was cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        // Cancelled during the loading phase
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null)
                    {
                        // Broadcast that the file was not loaded for some reason other than "cancelled"
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed or was cancelled without
                        // an exception.
                        newIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newIntent);
                    }
                    else
                    {
                        // Broadcast the loaded event
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load, and
                        // before the broadcast, so receivers can read it straight away.
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            //------------------------------------------------------------------
            // Playlist Expand (based on Index Listing) Request Intent?
            //------------------------------------------------------------------

            else if ("com.obtano.straykids.Audio285133.PlaylistManager.action.EXPAND".equals(action))
            {
                // Set before the current playlist is checked, so a missing playlist passes through
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING); // so UI can know we are expanding from indexes

                // A local copy keeps this request working on one playlist even if the shared field
                // is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null)
                {
                    Playlist newPlaylist;
                    boolean saveAfterExpanding;
                    String filename;
                    int filesResID, titlesResID, descriptionsResID, tracktypesResID;
                    Resources theResources;
                    String playlist_id;

                    playlist_id = basePlaylist.id;
                    // All four resource IDs must be supplied. A missing extra gives 0, which is
                    // not a valid resource ID, so getStringArray throws.
                    filesResID = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    tracktypesResID = intent.getIntExtra("com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before expansion starts, so a cancel that arrived earlier skips the
                    // work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        newPlaylist = null;
                    }
                    else
                    {
                        theResources = getResources();
                        if (theResources != null)
                        {
                            // Create the expander and set playlist parameters
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            String[] filesList, titlesList, descriptionsList, tracktypesList;
                            filesList = theResources.getStringArray(filesResID);
                            titlesList = theResources.getStringArray(titlesResID);
                            descriptionsList = theResources.getStringArray(descriptionsResID);
                            tracktypesList = theResources.getStringArray(tracktypesResID);
                            // The expanded playlist keeps the id, name, creator, category,
                            // annotation and info of the current playlist.
                            expander.creator = basePlaylist.creator;
                            expander.category = basePlaylist.category;
                            expander.annotation = basePlaylist.annotation;
                            expander.info = basePlaylist.info;
                            newPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, tracktypesList).build();
                        }
                        else
                            newPlaylist = null;
                    }
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Cancelled during the expanding phase
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the expanded event
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, and before any
                        // save, so the save writes the expanded playlist.
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(newIntent);

                        // Should we save the playlist?
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    // An early cancel has already been reported above.
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //------------------------------------------------------------------
            // Playlist Save Request Intent?
            //------------------------------------------------------------------

            else if ("com.obtano.straykids.Audio285133.PlaylistManager.action.SAVE".equals(action))
            {
                String filename;

                // With no current playlist, savePlaylist skips straight to ERROR_SAVING, so the
                // status goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING); // so UI can know we are saving
                filename = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }

            //------------------------------------------------------------------
            // Playlist Cancel Request Intent?
            //------------------------------------------------------------------

            else if ("com.obtano.straykids.Audio285133.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before the intent is queued for onHandleIntent.
     *
     * @param intent The intent being dispatched to the service
     * @param flags Flags passed to the started service
     * @param startId The ID of this start request
     *
     * @return The result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, while onHandleIntent works through
        // earlier intents one at a time on the worker thread. A cancel therefore reaches a load or
        // expansion that is still running, which is why the shared fields are volatile.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.obtano.straykids.Audio285133.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // If process is being cancelled during the loading phase
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                // If process is being cancelled during the Expand phase
                if (expander != null)
                    expander.cancel();
                // Stops the service, so onDestroy runs and repeats the cancel on any loader or
                // expander still started or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other. onHandleIntent ignores
        // it when it comes up.
        return(super.onStartCommand(intent, flags, startId));
    }
}
