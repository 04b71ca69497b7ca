/*
 * Shows a fixed audio playlist as a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, while playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio285133_PlaylistManager to load or expand it; the manager answers by broadcast, and
 * PlaylistManagerReceiver swaps the playlist field and hands the new list to the service. onStart
 * binds both services and registers three receivers, and onStop undoes each of these, so every
 * binding and registration lives between onStart and onStop. Service broadcasts update the seek
 * bar, title and buttons only while the service is playing this activity's list. Shuffle and
 * repeat choices are stored in shared preferences and override the modes a loaded list carries.
 * Context menu actions set ringtones, share, show track info through dialogs 2 and 3, and drive
 * cache downloads.
 */
package com.obtano.straykids;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-tap and row-menu listener; refreshList passes this activity
 * as those listeners when it creates the AudioListAdapter, so row taps arrive in onTrackSelected
 * and row menus in onCreateTrackContextMenu.
 */
public class Audio285133 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {

    private static boolean showPlayerControls = true;

    /**
     * Shared by every instance of this activity; it is read only by isParentReachable, which asks
     * it whether the "material" feature is enabled.
     */
    private static AndromoActivity.FeatureChecker featureChecker =
            new AndromoActivity.FeatureChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no theme color yet; onCreate replaces it with AppUtils.getThemeColor only while it
     * is still -1, and the share fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * True from the moment showTrackInfo posts dialog 2 until its OK button or cancel clears it.
     * It is saved across recreation, and onCreate then loads the playlist with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info text; onSaveInstanceState reads it from the live
     * view, and onPrepareDialog scrolls back to it after the dialog is laid out. showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * When a live stream's url equals this value, shouldFetchStatus returns false and the info
     * dialog opens with empty stream info instead of a remote fetch. Being volatile, a write from
     * any thread is seen by the main thread reading it.
     */
    volatile String lastBadStatusUrl;
    /**
     * Track whose info is being fetched for progress dialog 3. It is saved as a parcelable, so
     * after recreation onCreate treats a non-null value as a dialog still in progress;
     * showTrackInfo and dialog cancel clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task for dialog 3, kept so that cancelling the dialog or destroying the
     * activity can cancel it; showTrackInfo nulls it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * under "StatusText" and compared with the no_track string when playback stops, to decide
     * whether the title is blanked.
     */
    private String statusText;

    /**
     * When true, the next service connection or refreshList starts track 0 and then resets the
     * flag; onCreate clears it on every creation.
     */
    private boolean pendingRefresh;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh item stays in the options menu; it is saved across recreation so the
     * menu keeps the same shape.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private AudioCache.Listener pendingConnection;

    private AudioService audioService;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * asynchronous write-settings and storage permission steps; -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Default highlight and icon tint until applyThemeColors overwrites them from the toolbar
     * theme or a supplied color.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Cache reconciliation task started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds when either is
     * set, which covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Feature switches for the row context menu; each gates both adding its entry and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so it posts to the main thread; used to change dialogs
     * after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * On connection this stores the service, refreshes the seek bar, restarts the blink if
     * playback is paused, and reconciles which playlist instance the activity and service share.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName className,
                        final IBinder serviceBinder) {
                    // Retrieve the service from the binder
                    audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                    serviceBound = true;

                    updateSeekBar();

                    // Reopening the screen while paused resumes the blinking position, since the
                    // Paused broadcast was sent before this activity was listening.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    if (playlist != null && audioService != null) {
                        final Playlist currentPlaylist = audioService.getPlaylist();

                        // If the service already holds this list, adopt the service's
                        // instance; otherwise hand our list to the service.
                        if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                            if (playlist.isSame(currentPlaylist)) {
                                // Sharing one instance means index and playback state changed by
                                // the service appear directly in the adapter's list.
                                playlist = currentPlaylist;
                                audioService.errorCount = 0;
                                audioService.setQueueCurrent(false);
                                final AudioListAdapter adapter =
                                        (AudioListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount =
                                    0;
                            audioService.setQueueCurrent(false);
                        }

                        // Runs after the reconciliation above, so the service already holds this
                        // list when track 0 is requested.
                        if (pendingRefresh) {
                            playTrack(0);
                            pendingRefresh = false;
                        }
                    }

                    // Icons follow the persisted modes, which getShuffleMode and getRepeatMode
                    // prefer over the service's values.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(
                        final ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * On connection it points the cache service at this activity's cache file, then starts a
     * CacheUpdateTask to bring row cache states up to date.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName className,
                        final IBinder serviceBinder) {
                    // Retrieve the service from the binder
                    audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                    cacheServiceBound = true;

                    // Switching first means the update task started below reads and writes this
                    // activity's cache file, not whichever one the service had open.
                    audioCacheService.switchCache("Audio285133_cache.dat");

                    // A fresh task each time, because an AsyncTask can execute only once; the
                    // activity reference must be set before execute since doInBackground reads the
                    // activity's fields.
                    cacheUpdateTask = new CacheUpdateTask();
                    cacheUpdateTask.activity = Audio285133.this;
                    cacheUpdateTask.execute();
                }

                @Override
                public final void onServiceDisconnected(final ComponentName className) {
                    // Clears the bound flag so the next onStart binds again.
                    cacheServiceBound = false;
                    pendingConnection = null;
                }
            };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the paused
     * position blink. blinkVisible is used only as the blink phase. The timer is started on
     * Paused and stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (Audio285133.this.currentTimeView != null) {
                                if (blinkVisible) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms for as long as the service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            final int position = audioService.getPosition();
                            // A position of -1 means the service has none; the label then reads
                            // 0:00.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying()) {
                                // Posting through the seek bar runs the next tick on the UI
                                // thread.
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Builds share text of the form title (artist, album, year) url, wrapped in the listening_to
     * string. Example: title "A", empty artist, album "B", year "C", shareable url "u" gives "A
     * (B, C) u" inside listening_to. A null track still yields listening_to with an empty
     * argument.
     */
    private String describeTrack(final AudioItem track) {
        String msg = "";

        if (track != null) {
            final String trackTitle = track.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                msg = trackTitle;

                final String trackArtist = track.artist;
                final String trackAlbum = track.album;
                final String trackYear = track.year;

                final boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                final boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                final boolean haveYear = ((trackYear != null) && (trackYear.length() > 0));

                // The parentheses appear only when at least one of artist, album or year is
                // present, and ", " separates only the fields that are present; with only a year,
                // title "A" and year "C" give "A (C)".
                if (haveArtist || haveAlbum || haveYear) {
                    msg += " (";
                    if (haveArtist) {
                        msg += trackArtist;

                        if (haveAlbum) {
                            msg += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            msg += ", " + trackYear;
                        }
                    } else {
                        if (haveAlbum) {
                            msg += trackAlbum;

                            if (haveYear) {
                                msg += ", " + trackYear;
                            }
                        } else {
                            if (haveYear) {
                                msg += trackYear;
                            }
                        }
                    }
                    msg += ")";
                }

                // The url is appended only for shareable tracks, with a space when text already
                // precedes it.
                if (track.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += track.url;
                }
            } else {
                // An untitled track is described by its url alone, without the shareable check
                // applied to titled tracks.
                final String trackUrl = track.url;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    msg = track.url;
                }
            }
        }
        // The assembled text is inserted into the listening_to format string in every case,
        // including when it is empty.
        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    /**
     * trackIndex is forwarded as the first argument of setRingtone. The sound type comes from
     * requestCode: 1 means ringtone, 2 means notification, 3 means alarm, and any other code does
     * nothing.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        // Stored before any asynchronous step, because the dialog listener and
        // onRequestPermissionsResult read these fields instead of the arguments.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int permissionState =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            final boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the platform says a rationale should be shown, the user confirms first; OK then
            // requests the permission using the stored code.
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio285133.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    // The same listener serves both buttons in showConfirmDialog,
                                    // so this branch is the Cancel button and drops the pending
                                    // request.
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system request goes out directly; its answer comes to
                // onRequestPermissionsResult with this same code 1, 2 or 3.
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once with the arguments, and the
            // pending fields are cleared since no callback will follow.
            switch (requestCode) {
                case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio285133_PlaylistManager to load the saved playlist file, passing the caller's age
     * limit: onCreate passes 86400000 ms, or 0 while a dialog is being restored, and onRestart
     * passes 86400000 ms. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.obtano.straykids.Audio285133.PlaylistManager.action.LOAD",
                null,
                Audio285133.this,
                Audio285133_PlaylistManager.class);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME",
                "Audio285133_playlist.json");
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with fetched stream info; clearing the task and item first stops a later recreation
     * from restarting the fetch. The rest is posted to the handler so dialog work runs on the main
     * thread after any current dialog callback returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Remove the progress dialog box
                removeDialog(3);

                final String newline = System.getProperty("line.separator");

                // The empty StreamInfo is compared by reference; null or that instance gives the
                // item title alone and an empty status text, which onPrepareDialog hides.
                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    final String songTitle = streamInfo.getSongTitle();

                    // A known song title follows the item title after two line separators;
                    // example: item "Radio" and song "S" give "Radio", a blank line, then "S".
                    if (songTitle.length() > 0) {
                        trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The status block is built line by line: online or offline from a non-zero
                    // serverStatus, then current and unique listeners, peak, maximum and bitrate,
                    // each on its own line.
                    trackInfoShoutcast = (streamInfo.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }

                // Cleared on every call so fields from a previously shown track do not reappear;
                // onPrepareDialog hides their sections when empty.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                // A newly shown track starts at the top instead of at the previous track's saved
                // scroll offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) creates the dialog through onCreateDialog the first time, and
                // onPrepareDialog fills it on every showing.
                showDialog(2);
            }
        });
    }

    /**
     * SHUFFLE only re-tints with the highlight color and keeps the drawable already shown;
     * SEQUENTIAL and any other mode reset the drawable and use the plain icon color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, redraws the icon,
     * persists the choice and shows msg when non-empty. When both fields hold the same instance,
     * the shuffle below has already reordered it, hasSameOrder is true, and the service list is
     * not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // A service list that already has the same order as ours is left unshuffled, so the two
        // lists stay aligned.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The PLAYLIST_MODE key holds the enum name, which getShuffleMode reads back with valueOf.
        final SharedPreferences preferences =
                getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }

        }

        // Options-menu callers pass null, so no toast appears for menu choices.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the highlight
     * tint, while OFF and any other mode use the plain icon color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeat =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's list, redraws the icon and persists the
     * enum name under REPEAT_MODE; the toast appears only for a non-empty msg.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences =
                getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }

        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One listener handles both buttons, so callers tell OK from Cancel by the which argument;
     * dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The view is looked up on every call because onStop drops the field. The bar is enabled only
     * while the service plays this activity's list; it then gets the duration as maximum, the
     * position, both time labels, a progress chain while playing, a user-seek listener and
     * matching play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached view is missing; playTrack clears
                    // that field so the next update writes the new track's title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    // Position -1 means none is known, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    // Duration -1 likewise shows 0:00 as the total.
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                                // Only touches by the user seek; programmatic setProgress calls
                                // report fromUser false and pass through. The label follows the
                                // drag even when the service is on another list, but only the
                                // current list seeks.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(final SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(final SeekBar seekBar) {}
                        });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, the bar is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list travels through the manager's static current-playlist slot, not through the intent,
     * so it must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("com.obtano.straykids.Audio285133.PlaylistManager.action.SAVE",
                null,
                Audio285133.this,
                Audio285133_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME",
                "Audio285133_playlist.json");
        Audio285133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds a list that matches the one this activity showed
                // before, the index is left as is. Otherwise a list that isSame with neither the
                // old nor the new list belongs to another screen and is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first as the same
                    // item and then by url; example: a played item that moved from position 4 to 2
                    // gets index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the swap,
                // whether or not the index was adjusted.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Pause shows only when the service is playing this activity's list; example: isPlaying true
     * while the service plays another screen's list still shows Play. The buttons are looked up
     * once and cached.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean adjustedIsPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (adjustedIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (adjustedIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file already exists at the path it gives for
     * the url; an empty url counts as not cached.
     */
    private boolean isCachedFileAvailable(final String url) {
        return (audioCacheService != null)
                && (url != null)
                && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Any url except lastBadStatusUrl may be fetched; null is never fetched.
     */
    private boolean shouldFetchStatus(final String url) {
        return ((url != null) && !url.equals(lastBadStatusUrl));
    }

    /**
     * Stores the pending request, then after confirmation opens the system screen that grants this
     * package write-settings access. That screen returns to onActivityResult with code 50, which
     * resumes with the storage permission step.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.obtano.straykids"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        final String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                msg,
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; the Toast is created once with empty text and reused.
     */
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied, so the highlight comes from the toolbar theme's primary
     * color; any other value is used directly. The icon color starts equal to the highlight and is
     * replaced by the theme's secondary color, with the highlight passed as its fallback; then
     * both are applied to the controls.
     */
    private void applyThemeColors(final int customHighlightColor) {
        if (customHighlightColor == -1) {
            final int toolbarThemeResId =
                    ThemeUtils.getAttrResourceId(
                            this,
                            R.attr.toolbar_theme);
            // A layout without the toolbar theme attribute keeps the previous highlightColor.
            if (toolbarThemeResId != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
            }
        } else {
            highlightColor = customHighlightColor;
        }

        // Controls and labels use highlightColor, while the shuffle and repeat indicators use
        // iconColor.
        iconColor = highlightColor;

        final int toolbarThemeResId =
                ThemeUtils.getAttrResourceId(
                        this,
                        R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), highlightColor);
        }

        final ImageView playBut =
                (ImageView) findViewById(R.id.play);
        if (playBut != null) {
            playBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseBut =
                (ImageView) findViewById(R.id.pause);
        if (pauseBut != null) {
            pauseBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }

        final TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }

        final ImageView prevBut =
                (ImageView) findViewById(R.id.prev);
        if (prevBut != null) {
            prevBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextBut =
                (ImageView) findViewById(R.id.next);
        if (nextBut != null) {
            nextBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    /**
     * The ringtone can only be set with external storage mounted, a valid position and a non-live
     * track. The ringtone type is also refused when hasTelephony() is false. The item, its folder
     * and the type are handed to SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        // Every failure path ends in a long toast; only the final branch starts
        // SetRingtoneService.
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            AudioItem track = null;
            if (playlist != null) {
                // An out-of-range position leaves track null, which reports that the selected item
                // could not be found.
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The track, its playlist folder and the RingtoneManager type travel as
                        // extras; the work happens in SetRingtoneService.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the label once and caches it; calls made while the view is missing are dropped.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The track is read from the adapter, not from the list, so without an adapter nothing plays.
     * Before the service connects only the list index moves. Otherwise the service gets this list
     * and a play request for the position, and clearing trackTitleView makes the next seek bar
     * update write the new title.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The index moves even when playback cannot start, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem track =
                (adapter != null ? adapter.getItem(position) : null);

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setQueueCurrent(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio285133.this, audioService.getClass());
            intent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent; the connection
            // callback then calls updateSeekBar itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final String message;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                message = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                message = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                message = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return message;
    }

    /**
     * statusText is updated even when the view is missing, so a saved instance state keeps the
     * last title.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds only the playlist shell here, with the persisted modes and this activity's class
     * name, and places it in the manager's static slot. The track resources go to the manager as
     * array ids, it saves the result, and it answers with PLAYLIST_EXPANDED. Refresh progress
     * shows until the answer arrives.
     */
    private void expandPlaylist() {
        final Intent expandPlaylistIntent = new Intent("com.obtano.straykids.Audio285133.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio285133_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio285133/playlist_771517_702461_285133";
        expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio285133_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio285133_track_files);
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio285133_track_titles);
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio285133_track_descriptions);
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio285133_track_types);
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME",
                "Audio285133_playlist.json");
        expandPlaylistIntent.putExtra("com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its list. The scroll position is
     * restored from this activity's own preferences. A pending refresh plays track 0 when the
     * service is stopped, or paused on another list; a list already paused in the service is left
     * alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio285133));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, separate from the shared file that holds
            // the modes.
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                final boolean playingThisList = playlist.isSame(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Because getString falls back to OFF's name, the result is non-null whenever preferences
     * exist, so the stored choice wins over both the list's and the service's values. The later
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final String defaultRepeatModeName =
                    Playlist.RepeatMode.OFF.name();
            final String repeatModeName =
                    preferences.getString(
                            "REPEAT_MODE",
                            defaultRepeatModeName);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with
     * the list, the service and SEQUENTIAL tried only when preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final String defaultPlaylistModeName =
                    Playlist.ShuffleMode.SEQUENTIAL.name();
            final String playlistModeName =
                    preferences.getString(
                            "PLAYLIST_MODE",
                            defaultPlaylistModeName);
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex =
                        0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        final AudioService.PlaybackState playerState =
                                playlist.playbackState;
                        editor.putString("playerState", playerState.name());

                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, this activity has a list, and the service's list
     * isSame with it; most controls use this to tell this list from another screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSame(audioService.getPlaylist())));
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE, such as on a
     * device without a phone radio, returns false, which hides the ringtone item and refuses the
     * ringtone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager tele =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tele == null)
                || (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
     * showRefreshProgress and replayed when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Clears the remembered request too, so a rebuilt menu does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back; the group
     * id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid positions
     * get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio285133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This is a constant that the base activity uses as the type reported for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is not used; the grant
     * is re-read with canWriteSettings, and when granted the pending request continues to the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1)
                            && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 without a list, after handing this list to the service;
     * pause and stop go straight to the service. Previous and next go to the service only when it
     * plays this list; otherwise they move this list's index and redraw the rows. Shuffle toggles
     * and repeat cycles.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing the list over first makes Play start this list even when the service
                    // was playing another screen's.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio285133.this, audioService.getClass());
                    int trackIndex =
                            ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getPauseAction(), null, Audio285133.this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            final Intent intent =
                                    new Intent(audioService.getStopAction(), null, Audio285133.this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                final Intent intent =
                                        new Intent(audioService.getPreviousAction(), null, Audio285133.this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    // Without playback of this list, previous and next only move
                                    // the highlighted row.
                                    playlist.previous();

                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio285133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    final Intent intent =
                                            new Intent(audioService.getNextAction(), null, Audio285133.this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.PlaylistAdvance.MANUAL);

                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio285133.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                                    // Shuffle has two states, so each press flips between
                                    // SEQUENTIAL and SHUFFLE with a toast.
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        final Playlist.RepeatMode repeatMode = getRepeatMode();

                                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF, with a toast naming each new mode.
                                        switch (repeatMode) {
                                            case OFF: {
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            }

                                            case ONE_TRACK: {
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            }

                                            case ALL_TRACKS: {
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            }

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Every group listed here reports
     * handled even when its checks skip the work; unknown groups and an id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound: if settings are already writable the storage
                // permission step runs, otherwise write access is requested first; both paths end
                // in setRingtone.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem selectedItem =
                                    playlist.getItem(position);

                            if (selectedItem != null) {
                                // describeTrack always returns formatted text, which becomes the
                                // body of a plain-text send intent.
                                String msg = describeTrack(selectedItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(Audio285133.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(position);
                        if (track != null) {
                            // The share and info groups look up the track with getItem directly,
                            // without the isValidIndex check that onCreateTrackContextMenu applies.

                            trackInfoItem = track;
                            // onPrepareDialog for dialog 3 starts the fetch for trackInfoItem, so
                            // the item must be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 11 downloads a cacheable, non-live track with autoplay on, directly
                // through the bound cache service or, when unbound, through a DOWNLOAD intent
                // carrying the same url and autoplay flag.
                case 11: {
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(position);

                        if ((track != null)
                                && track.isCacheable()
                                && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url,
                                        false,
                                        true);
                            } else {
                                final Intent intent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                                intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Group 12 is the same download with autoplay off.
                case 12: {
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(position);
                        if ((track != null)
                                && track.isCacheable()
                                && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url,
                                        false,
                                        false);
                            } else {
                                final Intent intent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                                intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Group 13 cancels a download only while the cache service is bound; there is no
                // intent fallback.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem track =
                                playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row through playTrack.
                case 14: {
                    playTrack(position);
                    break;
                }

                case 15: {
                    playTrack(position);
                    break;
                }

                // Group 16 pauses only when the row is the current track of the list the service
                // is playing.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio285133.this,
                                        audioService.getClass()));
                    }
                    break;
                }

                // Group 17 stops under the same condition as group 16.
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio285133.this,
                                        audioService.getClass()));
                    }
                    break;
                }

                // Group 18 rewinds: the current track of the playing list is sought to 0, and in
                // either case the cache value for the row's uri becomes 0 when the cache service
                // is bound. The rows are redrawn only if one of these happened.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        final boolean forceRefresh;

                        if (playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setQueueCurrent(false);
                            audioService.seekTo(
                                    0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(
                                        playlist.getUri(position),
                                        0);
                            }
                            forceRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                    playlist.getUri(position),
                                    0);
                            forceRefresh = true;
                        } else {
                            forceRefresh = false;
                        }

                        if (forceRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is unbound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.url);
                            } else {
                                final Intent intent = new Intent("com.obtano.straykids.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters here: controls and listeners first, then the recycler and layout manager that
     * refreshList needs, then restored state, which decides the playlist load age. Finally the
     * volume stream, the ad banner, the display rotation and the theme colors are set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio285133_activity_title);

        // The music controls are inflated into the stub; if inflation returns null, the stub is
        // hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            final View stubInflated = controlsStub.inflate();
            if (stubInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev =
                (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next =
                (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs only while no theme color has been set.
        if (themeColor == -1) {
            themeColor =
                    AppUtils.getThemeColor(this);
        }

        boolean showingDialog;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog counts as open when info was being fetched or shown; either one makes the
            // playlist load ignore the saved file's age.
            showingDialog = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            // Restores the title through setTrackTitle, which also updates the view when it
            // exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // one is built here from the resource arrays and shown at once. When the manager is
        // already busy, no new request starts; the flags are computed only on first creation,
        // since restored ones are already set, and progress shows if it is expanding.
        if (!Audio285133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio285133_track_types, R.array.Audio285133_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day
                final long maxAgeMillis = 86400000L;
                // 0 when a dialog is being restored, so the load does not depend on the saved
                // file's age.
                loadPlaylist((!showingTrackInfo && !showingDialog) ? maxAgeMillis : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio285133/playlist_771517_702461_285133";
                expander.loadResources(this,
                        R.array.Audio285133_track_files,
                        R.array.Audio285133_track_titles,
                        R.array.Audio285133_track_descriptions,
                        R.array.Audio285133_track_types);
                expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // Built directly in the main thread, since this list needs no expansion.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio285133_track_types, R.array.Audio285133_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio285133_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout rootLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.initBanner(this, rootLayout);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the highlight from the toolbar theme;
        // onToolbarSwatchReady repeats the call later with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info through an inflated view kept in trackInfoView for
     * onPrepareDialog; both of its exits clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Cancel acts only when a task exists, and then drops the item and
                                // removes the dialog so its next showing is built fresh.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the bar or removed; the refresh item is kept and remembered only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem menuItem =
                    menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a request remembered by showRefreshAction while refreshMenuItem was still
            // null.
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels the metadata fetch, drops the item and the service reference, and stops the blink
     * after the base class has finished destroying.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A blink left running by a pause would keep ticking on the closed screen's views.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Most cases set handled; the shuffle items do not, so after changing the mode they also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            // This screen always answers that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Prefers the service's now-playing text, skipping the no_track placeholder, and adds
            // the url of a shareable item. Without a track in the service, it describes the list's
            // current item. An empty result becomes listening_to with the app name.
            case R.id.share: {
                String shareMsg = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem serviceItem =
                            audioService.getCurrentItem();
                    if ((serviceItem != null) && serviceItem.isShareable()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += serviceItem.url;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem currentTrack = playlist.getCurrentItem();
                    shareMsg = describeTrack(currentTrack);
                }

                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio285133.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat items act only when a list exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expansion, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position on every pause; retainingInstance is reset and set again only if
     * onRetainCustomNonConfigurationInstance runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each of artist, album, year, status and
     * description shows its heading, divider and text only when non-empty. Dialog 3 starts a fetch
     * for trackInfoItem: a remote status fetch for live streams, an asset fetch for packaged
     * files, and a local fetch otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo
                    && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A url recorded in lastBadStatusUrl skips the fetch and opens the dialog with
                    // empty stream info.
                    if (shouldFetchStatus(item.url)) {
                        final ListenerHolder.ResultListener listener = new Audio285133PlaylistCallback(this, item);

                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Both the asset and the local task report to the same TrackInfoListener bound
                    // to this item.
                    final TrackInfoListener listener = new Audio285133TrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;

                        try {
                            final String filename = item.url;
                            final String audioFolder = playlist.folder;
                            // Assets are opened relative to the list folder; example: folder "f"
                            // and url "a.mp3" open "f/a.mp3", while an empty or null folder opens
                            // "a.mp3".
                            final String filePath = (audioFolder != null && !"".equals(audioFolder))
                                    ? audioFolder + "/" + filename
                                    : filename;
                            assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is swapped for the title-and-description info through the
                            // handler rather than directly. This method is still preparing that same
                            // dialog, so the removal has to wait until preparation returns.
                            handler.post(new Audio285133NoInfoTask(this, item));
                        }
                    } else {
                        final LocalMetadataTask task = new LocalMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item to fetch, for example when state was restored without one, the
                // progress dialog is taken down with an error toast on the next main-loop turn
                // instead of spinning forever.
                handler.post(new Audio285133InfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem itemToCheck = menu.findItem(R.id.shuffle_mode);
        if (itemToCheck != null) {
            SubMenu submenu =
                    itemToCheck.getSubMenu();
            if (submenu != null) {
                itemToCheck =
                        submenu.findItem(
                                ((getShuffleMode()
                                        == Playlist.ShuffleMode.SEQUENTIAL)
                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        itemToCheck = menu.findItem(R.id.repeat_mode);
        if (itemToCheck != null) {
            SubMenu submenu =
                    itemToCheck.getSubMenu();
            if (submenu != null) {
                int repeatItem;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItem =
                                R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        repeatItem = R.id.repeat_mode_off;
                        break;
                    }
                }
                itemToCheck = submenu.findItem(repeatItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm for pendingTrackIndex, and act only
     * on a grant in the first result. The pending fields are cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permission[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning to the screen, an expandable list is brought back in line with the manager:
     * an EXPANDED status expands again, and a SAVED status reloads with a one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus playlistStatus = Audio285133_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info scroll offset is read from the live view only while dialog 2 is open; otherwise the
     * last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY =
                        scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and player type 0, and the cache service, unless
     * bound already. Each receiver is registered once and dropped in onStop. updateSeekBar runs at
     * once and again when the service connects, because the service may not be connected yet here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still in progress is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.obtano.straykids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.obtano.straykids.broadcast.STATE_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.obtano.straykids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtano.straykids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache task, unbinds both services and unregisters the receivers. The cached title view and
     * seek bar are dropped so the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio285133_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // The binding flag is included so a bind whose connection never arrived is still released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the text color goes to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {}
    }

    /**
     * Handles the manager's answers: a loaded or expanded list replaces the field and is synced
     * into the service, a missing saved list triggers expansion, and an expansion error hides the
     * refresh progress. PLAYLIST_SAVED is registered but has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is computed from the old playlist field, before the field is replaced a
                // few lines below. Reading it after the swap would compare the service's list with
                // the new list, which answers a different question. It is true when the service
                // holds no list at all, or holds one that isSame as the list this activity showed
                // until now.
                final boolean playingThisList = ((audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));

                // The persisted modes are read before the swap and written onto the loaded list,
                // so the user's choice wins over the modes stored in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio285133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once through the manager's static slot.
                    savePlaylist();

                    // Only when the old flag held does the service receive this list, even if
                    // syncServicePlaylist above left it alone.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // A list loaded while playback is paused starts the blinking position, as the
                    // Paused broadcast may have come before the load.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap for the same reason as in the PLAYLIST_LOADED branch.
                final boolean playingThisList = ((audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio285133_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion is finished, so the refresh progress stops even when no list came
                // back.
                hideRefreshAction();
            } else if ("com.obtano.straykids.Audio285133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING hides the
                // progress, and other statuses change nothing.
                final String status = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Every service broadcast is ignored while the service plays another screen's list, so that
     * list's state never leaks into this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obtano.straykids.broadcast.STATE_CHANGED".equals(action)) {
                final String name =
                        intent.getStringExtra("com.obtano.straykids.extra.STATE");

                // The state extra is an AudioService.PlaybackState name turned back into the enum
                // with valueOf.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // label visible, and resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped track blanks the title unless the no_track placeholder is
                        // showing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows Play and starts the blink on the current time label.
                    case Paused: {
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows redraw after every state change so each row's play state follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtano.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek extra defaults to 0 when missing.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.obtano.straykids.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While stopped, new text is blanked
                // unless no_track is showing; example: when stopped with title "Song" on screen,
                // any incoming text becomes "".
                String nowPlayingText =
                        intent.getStringExtra("com.obtano.straykids.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText != null)
                        && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obtano.straykids.broadcast.ERROR".equals(action)) {
                // Errors replace the title, and statusText then holds the message.
                final String errorMessage =
                        intent.getStringExtra("com.obtano.straykids.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background over the activity's list and returns a Boolean saying whether any
     * cache entry changed; onPostExecute redraws the rows only then. It reads the activity's
     * fields directly through activity, which must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio285133 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean cacheUpdated;

            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                final boolean downloadMediaFiles = CachePolicy.isSaveEnabled();
                final boolean prefetch =
                        CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingThisList =
                            activity.playlist.isSame(activity.audioService.getPlaylist());
                    // With another list playing, playingThisList is already false, which keeps the
                    // current-track branches below off whatever matches returns.
                    final AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Update the state of items that are already in the cache.
                    final int trackCount =
                            activity.playlist.size();
                    cacheUpdated = false;

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.url;
                            final boolean isCurrentTrack = track.matches(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);

                                // A saved mark is cleared when saving is disabled or the file is
                                // missing on disk; it stays only when both hold.
                                if (cacheItem.saved
                                        && !(downloadMediaFiles && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setItemSaved(url,
                                            false);
                                    cacheUpdated = true;
                                }

                                final CacheItem.CacheItemState state = cacheItem.state;
                                // With automatic download on, queued cacheable non-live tracks are
                                // downloaded without autoplay.
                                if (prefetch
                                        && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (track.isCacheable()
                                            && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.url,
                                                false,
                                                false);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING)
                                        || (state == CacheItem.CacheItemState.STREAMING))
                                        && (!playingThisList || !isCurrentTrack)) {
                                    // A playing or streaming mark on any track other than the one
                                    // the service is playing from this list is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its mark unchanged.
                            if (playingThisList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheItemState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheItemState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheItemState.PAUSED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only stale saved marks are cleared; playback
                    // marks are left as they are.
                    final int trackCount = activity.playlist.size();
                    cacheUpdated = false;

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.url;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).saved
                                    && !(downloadMediaFiles && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setItemSaved(url,
                                        false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                cacheUpdated = false;
            }

            return Boolean.valueOf(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object resultObject) {
            final Boolean cacheUpdated = (Boolean) resultObject;
            // A cancelled task or an unchanged cache leaves the rows alone.
            if (!isCancelled() && cacheUpdated && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
