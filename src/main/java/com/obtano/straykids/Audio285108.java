/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * player service and a bound cache service. The playlist is built directly from resource arrays,
 * or, when it is expandable, a playlist manager service loads, expands and saves it in the
 * background and reports back by broadcast to PlaylistManagerReceiver. Playback commands go to the
 * player service as intents. AudioServiceReceiver turns the service's broadcasts into seek bar,
 * title, play/pause and blinking time updates. Binding and receiver registration happen in onStart
 * and are undone in onStop, so service references and some cached views are only reliable between
 * those two calls. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * the screen's playlist and the service's playlist.
 */
package com.obtano.straykids;

import android.app.Activity;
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Serves as the click listener for the transport buttons and as the list adapter's listener for
 * track taps and context menus, so every user action on the list or the controls arrives at a
 * method of this activity.
 */
public class Audio285108 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Managed dialog ids used with showDialog and removeDialog: this one shows the collected track
     * details, and the next one shows an indeterminate progress dialog while the details are
     * looked up.
     */
    private static final int TRACK_INFO_DIALOG_ID   = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * Name of the shared preferences file that holds the shuffle mode under "PLAYLIST_MODE" and
     * the repeat mode under "REPEAT_MODE", so the modes outlive this activity.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.obtano.straykids.AudioActivity";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; passed to the playlist manager as
     * the maximum age when a saved playlist is loaded.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to decide
     * whether to retry a pending ringtone change.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Passed to switchCache when the cache service connects, so the cache service uses this file
     * for this screen's entries.
     */
    private static final String CACHE_FILENAME = "Audio285108_cache.dat";

    private static boolean initialized = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * feature is enabled.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

    /**
     * -1 means the theme color has not been read yet; onCreate fills it from
     * AppUtils.getThemeColor, and it is later passed to AppUtils.getAppName for share text.
     */
    int themeIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is replaced whenever the playlist manager reports a load
     * or expansion, and it may be the very same instance the player service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    // Tracks the player service.
    private AudioService audioService;

    // Tracks the cache service.
    private AudioCacheService cacheService;

    private AudioCache.Listener cacheListener;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is requested and is reset only in onStop, so onStart does not issue a second
     * bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the cache service connects and cleared when it disconnects or is unbound in onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound = false;

    // Used to enable the ring tone context menu item.
    private boolean ringtoneMenuEnabled = true;

    // Used to enable the notification sound context menu item.
    private boolean notificationMenuEnabled = true;

    // Used to enable the alarm sound context menu item.
    private boolean alarmMenuEnabled = true;

    // Used to enable the share menu item.
    private boolean shareMenuEnabled = true;

    // Used to enable the share action.
    private boolean shareActionEnabled = true;

    // Used to track whether the current time display is visible.
    private boolean blinkVisible = false;

    // Used to manage enabling and disabling the blinker on the current
    // time display.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up, which setCurrentTimeText does
            // on first use.
            if (currentTimeView != null) {
                // Each tick shows or hides the time and then flips the flag. Starting from false,
                // the first tick hides the time, the second shows it, and so on.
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
     * Vertical scroll offset of the track info dialog; saved with the instance state while the
     * dialog is open and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo and written to and read from the saved
     * state. onPrepareDialog hides a section whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being looked up. A non-null value is saved as a parcelable, and
     * onCreate treats it as a sign that track info was in progress; onPrepareDialog starts the
     * lookup from it.
     */
    AudioItem trackInfoItem;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled; saved across
     * recreation so the dialog's contents can be filled again.
     */
    boolean showingTrackInfo;

    /**
     * The running metadata lookup, if any. It is cancelled in onDestroy or when the progress
     * dialog is cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask lookupTask;

    /**
     * Uri whose live-stream status lookup is skipped by isNewStatusUrl. Being volatile, a write
     * from any thread is seen by the next read. The value is kept in the saved state.
     */
    volatile String lastBadStatusUrl;

    private View trackInfoView;

    private int swatchColor;

    /**
     * Last title passed to setTrackTitle. It is saved so the title returns after recreation and is
     * compared with the no_track text when playback stops.
     */
    private String statusText;

    /**
     * True when the track list is built by the playlist manager rather than directly from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Set when the refresh progress should be shown but the refresh menu item does not exist yet;
     * onCreateOptionsMenu checks it and starts the action view then.
     */
    private boolean progressWhenReady;

    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and refreshMenuItem stays null.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    /**
     * When true, the next service connection or list refresh queues track 0 for playback and then
     * clears the flag. onCreate always starts it at false.
     */
    private boolean pendingRefresh;

    private MenuItem refreshMenuItem;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position waiting for a
     * permission. -1 in either means nothing is pending, and each permission path resets both to
     * -1 when it finishes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the previous toast.
     */
    private Toast toast = null;

    /**
     * Default colors until applyColorScheme replaces them. textColor paints the buttons and time
     * texts, and iconColor paints the inactive shuffle and repeat indicators.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Views looked up lazily with findViewById. seekBar and titleView are set to null in onStop
     * and playTrackAt so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Shows the title of the current track.
    private TextView titleView;

    // Tracks the receiver for intents from the audio service.
    private AudioServiceReceiver audioReceiver;

    // Tracks the receiver for intents from the audio service when
    // setting ringtones.
    private SetRingtoneReceiver ringtoneReceiver;

    // Tracks the receiver for intents from the playlist manager async
    // methods.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created when the cache service connects and cancelled in onStop; it holds its own reference
     * to this activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity. Posted work runs after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    // An instance of the service connection.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Set up UI based on state and position.
            updateSeekBar();

            // A paused service blinks the time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Keep the playlists in sync.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setQueueCurrent(false);
                }

                // A refresh requested before the service connected queues the first track now that
                // there is a service to receive it.
                if (pendingRefresh) {
                    // This queues up the first song to be played.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat mode indicators to
            // the current state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selecting this screen's cache file comes before the sync task starts, because the
            // task reads and updates entries through cacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reads activity state in doInBackground, so its activity field must be set
            // before execute.
            cacheSyncTask.activity = Audio285108.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache service drops the listener and lets onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // This periodically updates the progress text indicator while the app is in the foreground.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops itself: once the service is no longer playing, or onStop has cleared
            // seekBar, nothing is posted again.
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition returns -1 when there is no position. The -1 is still passed to
                // setProgress, which ProgressBar clamps into its range, while the text shows
                // "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // Each run posts the next one, so updates repeat every 1000 ms for as long as
                // playback continues.
                if (audioService.isPlaying()) {
                    // Update again in one second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category string reported to the analytics code of the superclass.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title comes from the same string resource used for the toolbar in onCreate.
        return getString(R.string.Audio285108_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false means the superclass does not apply its custom window color handling to
        // this screen.
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource instead of being fixed in
        // code.
        Resources resources = getResources();
        String [] parents = resources.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        // Navigating up to a parent is offered only when the shared feature checker reports
        // "material" as enabled.
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This screen always shows the toolbar provided by the superclass.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup with interruption keeps AsyncTask from delivering onPostExecute to
        // this destroyed activity.
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }

        // Dropping these references keeps the destroyed screen from holding on to the service or
        // the looked-up item.
        trackInfoItem = null;
        audioService = null;
        // A blink left running by a pause would keep ticking on the closed screen's views.
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio285108_activity_title);

        // With View.NO_ID, the inflated root keeps the id declared in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; if nothing came back, the stub itself is hidden
            // so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields so updatePlayPauseVisibility can toggle them
        // later without another lookup; the null check avoids a second lookup if a field was
        // already set.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat buttons all route to onClick, which tells them apart
        // by view id. Each listener is attached only when the layout contains that button.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; no null check guards it, and setHasFixedSize
        // tells it that item changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Adjust the theme based on what was saved for this app.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeColor(this);
        }

        boolean showingInfo = false;

        // Restores state saved by onSaveInstanceState. Both a showing info dialog and a pending
        // lookup (non-null trackInfoItem) set showingInfo, which later shortens the playlist load
        // age to zero.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;

            // Restores the uri that isNewStatusUrl will skip; the key string must match the one
            // written in onSaveInstanceState.
            lastBadStatusUrl = state.getString("LastBad7Html");

            trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // The title is only restored when one was saved, so a fresh screen keeps the layout's
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh menu flags and expandability come back from the bundle, because
            // onCreateOptionsMenu runs after onCreate and needs them.
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // A new activity never carries a queued refresh over from before recreation.
        pendingRefresh = false;

        // When the playlist manager is idle, this screen decides how to get its list. If the
        // manager is busy loading or expanding, the screen waits for its broadcast instead of
        // starting more work.
        if (!Audio285108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio285108_track_types, R.array.Audio285108_track_files);
            if (playlistExpandable) {
                // The saved playlist may be up to one day old (86,400,000 ms), but while track
                // info was showing or pending the screen asks with a maximum age of 0 instead.
                long maxAge = DEFAULT_MAX_AGE_MILLISECS;
                needRefresh = true;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Create a new playlist from the resources in the
                // strings file.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The builder's name and resource arrays define this playlist. The same name is
                // used in expandPlaylist, so both paths describe the same list.
                builder.name = "Audio285108/playlist_771517_702461_285108";
                // loadResources returns the builder to keep using. Files, titles, descriptions and
                // types come from four parallel resource arrays.
                builder = builder.loadResources(this, R.array.Audio285108_track_files, R.array.Audio285108_track_titles, R.array.Audio285108_track_descriptions, R.array.Audio285108_track_types);
                builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                // New playlists start with the stored shuffle and repeat modes, so the indicators
                // and the list agree from the start.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // The list is filled right away here, since no broadcast will arrive for a
                // playlist built directly from resources.
                refreshTrackList();
            }
        } else {
            // Without saved state there are no restored flags, so expandability is read again and
            // the refresh item is shown only for expandable lists. After recreation the bundle
            // values are kept.
            if (state == null) {
                // Read this again just to see if it was set yet.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio285108_track_types, R.array.Audio285108_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio285108_PlaylistManager.isExpanding(this)) {
                // Show the action in the action bar now in case that status
                // event was posted before we registered for the event.
                showRefreshAction();
            }
        }

        // Let the volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed into the content ad layout found in this screen's layout.
        AdHelper.initBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current rotation; the window manager's default display may be null, in which
        // case the field keeps -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE selects the toolbar theme's primary color in applyColorScheme, so the
        // controls start in theme colors until the toolbar swatch arrives.
        applyColorScheme(Color.WHITE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read fresh on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start. BIND_AUTO_CREATE creates the service if needed,
        // and the START action intent carries player type 0 as an extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.obtano.straykids.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to onServiceConnected, which starts the cache sync task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so registrations never stack up.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.straykids.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obtano.straykids.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obtano.straykids.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obtano.straykids.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.straykids.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obtano.straykids.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // These actions are the manager's replies to the LOAD, EXPAND and SAVE intents sent by
            // loadPlaylist, expandPlaylist and savePlaylist.
            IntentFilter intentFilter = new IntentFilter("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }

        // Looks the seek bar up again after onStop cleared it. Before the service connects the bar
        // is just disabled, and onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is saved through the manager, and only while the manager is
        // not already saving or expanding.
        if (playlistExpandable) {
            // Try to avoid interfering with an active expand operation.
            if (!Audio285108_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Clean up any active sync operation associated with this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unregister from the AudioService.
        if (serviceBound || serviceBinding) {
            // A completed or still pending binding is undone. Both flags are reset so that
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound so the next onStart binds it again and starts a fresh sync.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that updateSeekBar and setTrackTitle look these views up again on return.
        titleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a refresh animation is not restarted by a menu built
        // later unless showRefreshAction is called again.
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share either shows as an always-visible action with the share icon or is removed
        // entirely.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need refreshing. If showRefreshAction ran
        // before this menu existed, progressWhenReady makes the progress view start now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // We might not have access to the refresh item
                // before now.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks "off",
        // and any other mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuGroup = shuffleItem.getSubMenu();
            if (menuGroup != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = menuGroup.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Fix the loop mode in the submenu to match the current mode
        // for the playlist.
        MenuItem loopItem = menu.findItem(R.id.repeat_mode);
        if (loopItem != null) {
            SubMenu menuGroup = loopItem.getSubMenu();
            if (menuGroup != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat submenu defaults to the "off" entry and switches to "single" or "all"
                // for ONE_TRACK and ALL_TRACKS.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = menuGroup.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        switch (id) {
            // This choice only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                // Get the description of what's playing here.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshTrackList
                // can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.stop:
                // Stopping goes through the service's own stop action as a started-service intent.
                // Without a connected service nothing is sent, but the item is still consumed.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                // Menu choices pass a null message, so no toast is shown; the indicator and stored
                // mode still change.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices act and consume the item only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them each time they are shown.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialogInterface, int i) {
                                                  // OK and cancel both clear the flag, so a later
                                                  // recreation does not refill a closed dialog.
                                                  showingTrackInfo = false;
                                              }
                                          }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    showingTrackInfo = false;
                                                }
                                            }
                ).create();
                break;
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item. Removing the dialog
                        // forces a fresh one, and with it a fresh lookup, the next time it is
                        // shown.
                        if (lookupTask != null) {
                            lookupTask.cancel(true);
                            lookupTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation, so both branches
        // rebuild their contents from fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The info dialog is filled only while showingTrackInfo is true and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackText.setText(getString(R.string.track_has_no_title));
                        } else {
                            trackText.setText(trackInfoTitle);
                        }
                    }
                    // Set the display for each component of the info.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together;
                    // the same pattern repeats below for album, year, stream status and
                    // description.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    // Album section, same rules as the artist section above.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    // Year section, same rules.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    // Stream status section, filled only for live streams with status info by
                    // fillTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    // Description section; it also restores the scroll position, since the
                    // description is the part that can be long.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted because the dialog has not been laid out yet
                                // when this runs. The offset is 0 for a new dialog and the saved
                                // value after recreation.
                                scrollView.post(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          scrollView.scrollTo(0, trackInfoScrollY);
                                                      }
                                                  }
                                );
                            }
                        }
                    }
                }
                break;
            case GETTING_INFO_DIALOG_ID:
                // The lookup starts here rather than in onCreateDialog. Each showDialog, and the
                // managed dialog restored after recreation, therefore begins a fresh lookup for
                // trackInfoItem.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live streams are queried only when their uri differs from
                        // lastBadStatusUrl. Otherwise the dialog opens with StreamInfo.empty(),
                        // which leaves the stream section blank.
                        if (isNewStatusUrl(item.url)) {
                            // The task receives the stream url, and its result reaches the screen
                            // through the playlist callback built for this item.
                            RemoteMetadataTask task = new RemoteMetadataTask(new Audio285108PlaylistCallback(this, item));
                            lookupTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Local files and packaged assets share one listener, which receives the
                        // metadata for this item.
                        TrackInfoListener listener = new Audio285108TrackInfoHandler(this, item);

                        // An asset path is the item url alone when the playlist folder is null or
                        // empty, otherwise folder + "/" + url; folder "music" and url "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            lookupTask = task;
                            try {
                                String assetName = item.url;
                                String folderName = playlist.folder;
                                String filePath;
                                if (folderName == null || "".equals(folderName)) {
                                    filePath = assetName;
                                } else {
                                    filePath = folderName + "/" + assetName;
                                }
                                // openFd throws IOException when the path cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // A failed open clears the lookup state so no later result is
                                // expected for this item.
                                e.printStackTrace();
                                lookupTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    // Show what is known about the track without its metadata.
                                    uiHandler.post(new Audio285108NoInfoTask(this, item));
                                }
                            }
                        } else {
                            // Other items are read from their url by the local metadata task.
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            lookupTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With nothing to look up, the dialog is removed and an error shown in a posted
                    // runnable that runs after showDialog has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio285108InfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands this screen's playlist to the service and resets its error count,
            // then asks it to play the playlist's current index, or index 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the list is redrawn, with a message
                // when there is no playlist.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Mark the new selection in the list.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works like previous; a local step is marked as a MANUAL advance.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Mark the new selection in the list.
                    playlist.next(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String modeText = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the
                // toast describes the new mode. An unlisted mode leaves modeText null, so nothing
                // changes.
                switch (repeatMode) {
                    case OFF:
                        modeText = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        modeText = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        modeText = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        break;
                }
                if (modeText != null) {
                    setRepeatMode(repeatMode, modeText);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu entry carries the list position as its item id and the action as its
        // group id, as added in onCreateTrackContextMenu. An id of -1 is not a position and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups Menu.FIRST, FIRST + 1 and FIRST + 2 map to ringtone kinds 1, 2 and 3, which are
        // also used as permission request codes. The remaining groups act on the track at the
        // position.
        switch (item.getGroupId()) {
            case Menu.FIRST: {
                if (ringtoneMenuEnabled) {
                    // If settings can be written, the storage permission step follows directly.
                    // Otherwise the user is first sent to the system settings screen, and
                    // onActivityResult retries with the stored type and position.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 1: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 2: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 3: {
                if (shareMenuEnabled) {
                    String shareText = null;
                    Intent sendIntent = null;
                    AudioItem track = null;

                    // Share uses the tapped row's item, not the one currently playing, and shows
                    // an error message when the playlist or item is missing.
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            shareText = buildNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            //  Use "text/plain" MIME for text data.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case Menu.FIRST + 5: { // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Setting trackInfoItem before showDialog matters: onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        trackInfoItem = track;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case Menu.FIRST + 10: { // download and play content
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is used directly when present; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts the service.
                        if (track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.obtano.straykids.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 11: { // download content for later use
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Same as above but with AUTOPLAY false, so the file is only stored for
                        // later.
                        if (track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.obtano.straykids.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 12: { // cancel downloading item
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            }
            case Menu.FIRST + 13:   // play content
            case Menu.FIRST + 14: { // play content
                // Both play groups start playback at the row's position.
                playTrackAt(position);
                break;
            }
            case Menu.FIRST + 15: { // pause content
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service holds this playlist and the row is its
                    // current track.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case Menu.FIRST + 16: { // stop content
                if (audioService != null && playlist != null) {
                    // Stop has the same guard as pause: this playlist in the service, and this row
                    // as the current track.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case Menu.FIRST + 17: { // reset content
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    // For the playing row, reset seeks the player to 0 and stores 0 as the item's
                    // cache value. Any other row only has its cache value set to 0, and only when
                    // the cache service is bound. The list is redrawn when anything changed.
                    boolean sameList = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (sameList) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        modified = true;
                    }

                    // If there was a change, update the UI.
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 18: { // delete content
                if (playlist != null) {
                    // Deletion goes to the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.url);
                        } else {
                            Intent deleteIntent = new Intent("com.obtano.straykids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obtano.straykids.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Any handled group reports the item as consumed, even when its guards let nothing happen.
        return true;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the action as its group id and the row position as its item id,
        // which onContextItemSelected reads back. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With show false the play button is visible and pause hidden. With show true the pause button
     * appears only when the service is actually holding this screen's playlist.
     */
    private void updatePlayPauseVisibility(boolean show) {
        boolean playlistPlaying = false;
        if (show) {
            playlistPlaying = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // See if this playlist is one that is currently in the media service.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        // Also sets currentTimeView, which the blinker and the state receiver rely on.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Transport buttons, title and time texts get textColor, while the shuffle and repeat
     * indicators get iconColor, which comes from the toolbar theme's secondary color when a
     * toolbar theme is set.
     */
    private void applyColorScheme(int paintColor) {
        // A paint color of -1 means the color comes from the toolbar theme.
        if (paintColor == Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, textColor keeps its previous value.
            if (toolbarThemeAttr != 0) {
                Context context = ThemeUtils.getThemeContext(this, toolbarThemeAttr);
                textColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            textColor = paintColor;
        }

        // Update the default color for icons used in the action bar.
        iconColor = textColor;

        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context context = ThemeUtils.getThemeContext(this, toolbarThemeAttr);
            iconColor = ThemeUtils.getSecondaryColor(context, textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the text views.
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(textColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paintColor) {
        // A swatch of -1 leaves the control bar background alone, but the paint color is applied
        // either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorScheme(paintColor);
    }

    private void showRefreshAction() {
        // Before the menu exists, only the flag is set, and onCreateOptionsMenu expands the action
        // view once the item is found.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Make sure we start the animation once something is ready.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Shows a short message, reusing one toast.
    private void showToast(String text) {
        // Null or empty messages are ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which value it receives;
        // backing out of the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, an expandable list is brought up to date: an EXPANDED status triggers
        // another expansion, and a SAVED status reloads the saved file with the one-day maximum
        // age.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio285108_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible list position and playback state are stored on every pause, so
        // refreshTrackList can scroll back after any kind of return.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A pending lookup item is saved so onCreate knows track info was in progress.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadStatusUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise no scroll key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen retries the pending ringtone change if
        // the right was granted, and otherwise drops it.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    // Remembers the track title so it can be restored after
    // orientation changes, and shows it.
    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the title view is missing, so it can still be saved and
        // restored.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Update the seek bar based on current state and initialize the handler for playable tracks.
    // This method should be called if playback state changes.
    private void updateSeekBar() {
        // Looks the seek bar up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this screen's playlist; otherwise it
            // is disabled and keeps no listener from this call.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the title view was
                    // cleared, which happens in onStop and playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the periodic progress updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                          @Override
                                          public void onStartTrackingTouch(SeekBar seekBar) {
                                          }

                                          @Override
                                          public void onStopTrackingTouch(SeekBar seekBar) {
                                          }

                                          @Override
                                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                              // Only drags by the user seek the player; progress
                                              // set from code is ignored here. The time text
                                              // follows the drag even when this playlist is not in
                                              // the service.
                                              if (fromUser) {
                                                  if (audioService != null) {
                                                      if (isPlaylistPlaying()) {
                                                          audioService.seekTo(progress);
                                                      }
                                                      setCurrentTimeText(TimeFormatter.format(progress));
                                                  }
                                              }
                                          }
                                      }
                );

                // Passing isPlaying means a paused or stopped service shows the play button.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disable the seek bar controls.
                seekBar.setEnabled(false);
            }
        }
    }

    // Save the current position of playback in the current list.
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // position 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the values synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    // Attach the playlist to the list adapter and restore the list position.
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio285108));
            } else {
                AudioListAdapter adapter  = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackPosition, or to row 0 if none was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A queued refresh plays the first track only when the service is still preparing, or
            // is paused on a different playlist; the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index is set first, even when the service is not connected,
            // so the list selection follows the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist, a reset error count, and a play intent with the
            // chosen track index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setQueueCurrent(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing the title view makes updateSeekBar fetch the new track's title.
            titleView = null;

            // Bind, if needed, and then adjust the UI to show the track is playing.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Ann" and album "Live" with no year give "Song (Ann,
        // Live)", and a shareable item adds a space and its url. An item with an empty title uses
        // only its url. The result is always wrapped in the listening_to string.
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            } else {
                String currentUri = item.url;
                if (currentUri != null && currentUri.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // The request is stored first so the permission callbacks can finish it later.
        pendingPermissionType = requestCode;
        pendingPosition = position;
        // Without external storage write permission, the code either explains the request in a
        // dialog first or asks directly. The request code is the ringtone kind, 1 to 3, which
        // onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored kind serves as the request code.
                                    ActivityCompat.requestPermissions(Audio285108.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // With permission already granted, the kind is turned into a RingtoneManager type, and
            // the pending request is cleared.
            switch (requestCode) {
                case 1:
                    setItemAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    // On Android 6 or higher, the user needs to allow the app to
    // write settings before a ringtone can be set.
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored here so onActivityResult can retry once the user returns from the settings
        // screen.
        pendingPermissionType = requestCode;
        pendingPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system write-settings page for this app's package; the
                            // result comes back under WRITE_SETTINGS_REQUEST.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obtano.straykids"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    private void setItemAs(int position, int ringtoneType) {
        // External storage must be mounted. Live streams cannot be set, and a ringtone requires
        // telephony; notification and alarm sounds do not.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                // An out-of-range position yields no item and leads to the could-not-get-item
                // message.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service receives the item, the playlist folder and the
                        // ringtone type; its results go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtano.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API level M this is always true; from M on it asks Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE means no
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the ringtone kinds; a grant sets the item at pendingPosition as that
        // type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file no older than maxAge; the
        // reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.obtano.straykids.Audio285108.PlaylistManager.action.LOAD", null, this, Audio285108_PlaylistManager.class);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285108_playlist.json");
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.obtano.straykids.Audio285108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio285108_PlaylistManager.class);
        // The expansion works on a template playlist set as the manager's current playlist before
        // the intent starts. The resource array ids tell the manager what to expand, and
        // SAVE_AFTER_EXPANDING asks it to write the result to the same file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio285108/playlist_771517_702461_285108";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio285108_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio285108_track_files);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio285108_track_titles);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio285108_track_descriptions);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio285108_track_types);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285108_playlist.json");
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress right away; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obtano.straykids.Audio285108.PlaylistManager.action.SAVE", null, this, Audio285108_PlaylistManager.class);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285108_playlist.json");
        // The playlist to save is handed over through the manager's static current playlist before
        // the SAVE intent is sent.
        Audio285108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The stored name is parsed with valueOf and defaults to OFF when nothing is stored. The
        // fallbacks below apply only if mode is still null afterwards.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Same scheme for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles this screen's playlist immediately.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only if its order differs from this playlist. When
            // both are the same instance it was just shuffled above, so it is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The new mode is stored so getShuffleMode and new playlists pick it up.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat is set through the service's own setter and directly on this screen's playlist,
        // then stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE tints the icon with textColor to show it as active. SEQUENTIAL and any other
            // mode reset the icon and use the dimmer iconColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // textColor; OFF and anything else use the plain icon in iconColor.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Decides whether a live stream's status is fetched remotely; a uri equal to lastBadStatusUrl
     * falls back to the empty info.
     */
    private boolean isNewStatusUrl(String url) {
        // A null url is never new.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    // Fills the track info fields from the item and its live stream status.
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // info is compared by reference with StreamInfo.empty(), so only a non-null object other
        // than that one fills the stream sections.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A known song title is appended after a blank line: item "Radio" with song "Tune"
            // gives "Radio", two line separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Stream status shows online when serverStatus is non-zero, then listener counts,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections stay hidden, while the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the lookup state at once, then posts the dialog work to the UI thread, so callers
        // from a task callback do not touch dialogs directly.
        lookupTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset starts at 0 for new info.
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist replacement) {
        if (audioService != null && replacement != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            // When the service's list neither matches the current playlist nor isSame as the
            // replacement, the service is left untouched. Otherwise the replacement takes the
            // service's playback state and becomes its playlist; a service with no playlist simply
            // receives the replacement.
            if (playingPlaylist != null) {
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSame(replacement)) {
                        return;
                    }
                    // Find the playing item in the new list.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is still the playing item.
                    // Otherwise the playing item is searched for in the replacement, first as an
                    // item and then by url, and -1 means it was not found.
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = replacement.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = replacement.indexOfUrl(playingItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the replacement, including -1, leaves its
                    // current index unchanged.
                    if (replacement.isValidIndex(trackIndex)) {
                        replacement.setCurrentIndex(trackIndex);
                    }
                }
                replacement.playbackState = audioService.getState();
            }
            audioService.setPlaylist(replacement);
            audioService.errorCount = 0;
        }
    }

    private boolean isFileCached(String uri) {
        // Cached means the cache service is bound, the uri is non-empty, and a file exists at the
        // path the cache service gives for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Handles updating the track state whenever the media player that this activity is linked to
     * changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts for other playlists.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.obtano.straykids.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obtano.straykids.extra.STATE");
                // The state arrives as an enum name and is turned back into a PlaybackState with
                // valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, resets the bar and time to zero, and stops
                    // any blink left from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        // The time display holds still while preparing, stopped or playing, and
                        // blinks when paused.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped looks the seek bar up if needed, resets it, shows the play
                        // button, and clears the title unless it already is the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing reads the duration and position again through updateSeekBar,
                        // which also restarts the progress chain.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the time blink, which the other
                        // states stop.
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtano.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position.
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.obtano.straykids.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text indicator.
                String nowPlayingText = intent.getStringExtra("com.obtano.straykids.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Clear out the text since we are not playing anything now.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obtano.straykids.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.obtano.straykids.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.obtano.straykids.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Declared but not registered by this activity's onStart; its handler does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and error actions; receiving them changes
         * nothing on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles notifications for changes to the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = true;
                // Computed before the playlist is replaced. It is true when the service holds no
                // playlist or one that isSame as the old list, and false when the service is
                // missing or holds another list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isServicePlaylist = false;
                }
                // Keep the current UI shuffle and repeat modes on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static current playlist.
                Playlist updatedPlaylist = Audio285108_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    // A service that was playing the old list is given the new one and its error
                    // count reset.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // If this playlist is paused in the service, the time blink starts again,
                    // since the views were rebuilt.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be read, so build the playlist again.
                expandPlaylist();
            } else if ("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load branch, except nothing is saved here, because the expand
                // request already asked the manager to save. The refresh progress is hidden
                // afterwards whether or not a playlist arrived.
                boolean isServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isServicePlaylist = false;
                }
                // Keep the current UI shuffle and repeat modes on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio285108_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hide the status UI
                hideRefreshAction();
            } else if ("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.obtano.straykids.Audio285108.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the refresh progress; other statuses are
                // ignored.
                String statusString = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache state of the playlist items with the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by the cache connection before execute; doInBackground reads the playlist and
         * both services through it.
         */
        Audio285108 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache policies are read once per run.
                boolean saveEnabled = CachePolicy.isSaveEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, playingItem is AudioItem.empty(), so
                    // isPlaying compares each item with an empty item.
                    AudioItem playingItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early if the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlaying = item.matches(playingItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The saved flag is kept only when saving is enabled and the file
                                // is really on disk. Saving being off or the file being missing
                                // clears it.
                                if (cacheItem.saved && !(saveEnabled && activity.isFileCached(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }

                                // QUEUED entries are downloaded when auto-download is on. PLAYING
                                // or STREAMING entries that are not the item the service is
                                // playing from this list are set to STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is enabled,
                                // and never for local or live items.
                                if (autoDownloadEnabled && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if (!isSame || !isPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is playing is marked STREAMING or PLAYING
                            // depending on whether it streams, or PAUSED when paused; a stopped
                            // service marks nothing.
                            if (isSame && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the saved flags are checked, using the same
                    // rule as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved && !(saveEnabled && activity.isFileCached(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for a run that finished, was not cancelled, and changed at
            // least one entry.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
