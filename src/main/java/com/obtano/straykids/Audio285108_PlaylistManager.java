/*
 * IntentService that loads, expands and saves one shared playlist on its worker thread, one intent
 * at a time, and reports each outcome by broadcast. Each step writes its PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. The loaded or expanded playlist is kept in a static field that LOAD
 * and EXPAND set and SAVE reads, so EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND left there. A CANCEL intent is handled in onStartCommand on the main thread by flagging
 * the running loader or expander.
 */
package com.obtano.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Notes:
 * 
 * Operations are launched asynchronously via Intents.  Events related
 * to successful completion are delivered via Broadcasts.  Errors are
 * broadcast as well, and the current status is kept in SharedPreferences.
 * 
 */
public class Audio285108_PlaylistManager extends IntentService {

	/**
	 * Private preference file and key holding the status name; readStatus and setStatus must use
	 * the same pair.
	 */
	static final String PM_PREFERENCES = "com.obtano.straykids.Audio285108.PlaylistManager";
	static final String PM_STATUS = "STATUS";

	/**
	 * Result broadcasts; every one this class sends is sent with CATEGORY_DEFAULT.
	 */
	static final String PM_PLAYLIST_LOADED = "com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PM_PLAYLIST_NOT_LOADED = "com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PM_PLAYLIST_EXPANDED = "com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PM_PLAYLIST_SAVED = "com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PM_PLAYLIST_ERROR = "com.obtano.straykids.Audio285108.PlaylistManager.broadcast.ERROR";

	/**
	 * Accepted intent actions; CANCEL takes effect in onStartCommand, not in onHandleIntent.
	 */
	static final String PM_ACTION_LOAD = "com.obtano.straykids.Audio285108.PlaylistManager.action.LOAD";
	static final String PM_ACTION_EXPAND = "com.obtano.straykids.Audio285108.PlaylistManager.action.EXPAND";
	static final String PM_ACTION_SAVE = "com.obtano.straykids.Audio285108.PlaylistManager.action.SAVE";
	static final String PM_ACTION_CANCEL = "com.obtano.straykids.Audio285108.PlaylistManager.action.CANCEL";

	/**
	 * The FILES, TITLES, DESCRIPTIONS and TRACK_TYPES extras carry string-array resource ids that
	 * EXPAND reads.
	 */
	static final String PM_EXTRA_FILENAME = "com.obtano.straykids.PlaylistManager.extra.FILENAME";
	static final String PM_EXTRA_FILES_RES_ID = "com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID";
	static final String PM_EXTRA_TITLES_RES_ID = "com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID";
	static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PM_EXTRA_PLAYLIST_ID = "com.obtano.straykids.PlaylistManager.extra.PLAYLIST_ID";
	static final String PM_EXTRA_STATUS = "com.obtano.straykids.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives a single intent and is reachable from the package through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last status passed to setStatus; the error and NOT_LOADED broadcasts copy its
	 * name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset here, so later LOAD and EXPAND intents on the
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio285108_PlaylistManager() {
		super("Audio285108_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Returns null and marks the status STALE if the stored playlist is
	// older than maxAgeMillisecs (when that is positive).
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		try {
			// The age is measured from the start of the load; a negative age (lastModified later
			// than this time) also counts as stale when a maximum is set.
			long currentTime = System.currentTimeMillis();
			this.playlistStore.load(this, filename);
			// A cancelled or failed load returns null without touching the status, leaving
			// whatever the caller set.
			if (!(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())) {
				long age = currentTime
						- this.playlistStore.lastModified;
				// A maximum of 0 or less disables the check. Example: max 86400000 and age
				// 90000000 gives STALE and null; age 3600000 gives the playlist and FRESH.
				if ( maxAgeMillisecs > 0
						&& ( age < 0 || age > maxAgeMillisecs ) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing and is reported as ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore so a CANCEL can mark it cancelled; onDestroy leaves it alone
			// while the status is SAVING.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			try {
				this.playlistStore.save(this, filename);
				// SAVED and its broadcast follow only when save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PM_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PM_EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences( //
				PM_PREFERENCES, Context.MODE_PRIVATE );
		if ( settings != null ) {
			if ( settings.contains( PM_STATUS ) ) {
				result = PlaylistStatus.valueOf( settings.getString( PM_STATUS,
						PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, not the field, so any component with a context can
	 * call them without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before this returns and before
	 * any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences settings = getSharedPreferences( //
				PM_PREFERENCES, Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( PM_STATUS, playlistStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PM_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(PM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is under way, a loader still reading or writing is marked CANCELLED; a
		// save is left to finish. A pending or running expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			if ( this.playlistStore != null &&
					( this.playlistStore.isReading() || this.playlistStore.isWriting() ) )
			this.playlistStore
					.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( this.playlistExpander != null &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) ) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		// A service restarted by the system may deliver a null intent; there is nothing to do
		// then.
		if (intent == null) {
		    return;
		}
		action = intent.getAction();
		if ( PM_ACTION_LOAD.equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( PM_EXTRA_FILENAME );
			// An explicit value of 0 or less turns off the staleness check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra( PM_EXTRA_MAX_AGE_MILLISECS,  // One day
					86400000L );
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			} else {
				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
				// A cancel can land during the load, so the flag and both workers are checked and
				// even a playlist that did load is discarded as CANCELLED_LOADING.
				if ( ! cancelled && ( playlistStore == null || !playlistStore.isCancelled() )
						&& ( playlistExpander == null || !playlistExpander.isCancelled() ) ) {
					if ( playlist != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction(PM_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast
						// goes out, in case other threads start acting on it
						setCurrentPlaylist(playlist);
						broadcast.putExtra(PM_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, plus a failed load that
						// leaves the status at LOADING; the STATUS extra tells them apart.
						Intent broadcast = new Intent();
						broadcast.setAction(PM_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PM_EXTRA_STATUS, status.name());
						broadcast.putExtra(PM_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}

		} else if (PM_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist; without one the result is
			// ERROR_EXPANDING with no playlist id.
			Playlist unexpanded = getCurrentPlaylist();
			String unexpandedId = null;
			if (unexpanded != null) {
				unexpandedId = unexpanded.id;
				// Each of the four ids must name a string-array resource; a missing extra gives 0,
				// which getStringArray rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(
						PM_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						PM_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						PM_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(PM_EXTRA_FILENAME);
				// Needs the extra set true and a filename that is not empty; a null filename
				// passes this test and then fails in savePlaylist as ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent
							.getBooleanExtra(
								PM_EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id, name, annotation, info, category and image of
						// the unexpanded playlist and adds tracks built from the four arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(
								unexpanded.id,
								unexpanded.name);
						String[] fileNames = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						this.playlistExpander
								.annotation = unexpanded.annotation;
						this.playlistExpander
								.info = unexpanded.info;
						this.playlistExpander
								.category = unexpanded.category;
						this.playlistExpander
								.image = unexpanded.image;
						playlist = this.playlistExpander.addTracks(fileNames, titles,
								descriptions,
								trackTypes).build();
					}
				}
				// Checked before the result, so a cancel during addTracks or build wins even when
				// a playlist was built.
				if (this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				} else if (playlist != null) {
					// EXPANDED is set and broadcast before any save; savePlaylist then moves the
					// status to SAVING and on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					Intent broadcast = new Intent();
					broadcast.setAction(PM_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast
					// goes out, in case other threads start acting on it
					setCurrentPlaylist(playlist);
					broadcast.putExtra(PM_EXTRA_PLAYLIST_ID,
							playlist.id);
					sendBroadcast(broadcast);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) { // an early cancel has already been reported above
					// Also reached when getResources returned null, which leaves playlist null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (PM_ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself; with no current playlist the result is
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(PM_EXTRA_FILENAME));
	    } else if ( PM_ACTION_CANCEL.equals( action ) ) {
	    	// Do nothing; cancellation is dealt with via
	    	// onStartCommand().
	    }
	}

	// A cancel request stops any running load or expansion and stops the service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as each intent arrives, before it is queued for
			// onHandleIntent, so a CANCEL reaches a job already in progress.
			if (PM_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore
							.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() with no start id ends the service even with intents still queued, and
				// onDestroy then does its own cancelling.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to super, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
