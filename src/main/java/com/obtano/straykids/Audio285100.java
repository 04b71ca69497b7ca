/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * per-track cache state from a bound AudioCacheService. onCreate builds the playlist from resource
 * arrays, or asks Audio285100_PlaylistManager to load or expand it. That result returns as a
 * broadcast to PlaylistManagerReceiver, which installs the playlist and hands it to the service.
 * onStart binds both services and registers the receivers, and onStop undoes them. Shuffle and
 * repeat modes live in shared preferences and are mirrored into the local and service playlists.
 * Setting a sound passes through a write-settings step, a storage-permission step and
 * SetRingtoneService, with pendingRequestCode and pendingTrackIndex carried across the callbacks.
 */
package com.obtano.straykids;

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

public class Audio285100 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" feature is
     * enabled.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    /**
     * -1 means not yet resolved, and onCreate then fills it from AppUtils.getThemeColor. It is
     * also passed to AppUtils.getAppName when building the fallback share text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private View trackInfoView;
    /**
     * A live stream whose URL equals this value is not fetched again for track info (see
     * isNewStatusUrl). It is saved and restored under the "LastBad7Html" key. The volatile
     * modifier makes a write from one thread visible to readers on another.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
     * it, and onCreate uses it to choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. onPrepareDialog hides any section whose
     * string is null or empty, and every one of them round-trips through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch is pending. It is saved with
     * the state, so a recreated screen treats it as restoring track info. It is cleared when the
     * fetch finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared against
     * the no_track string when playback stops.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarting marks a
     * bindService call whose connection has not arrived yet. onStart checks both so the player
     * service is not bound twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with playback. It is started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * True when the track list comes from Audio285100_PlaylistManager instead of being built
     * directly. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or player-service connection starts track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should be shown but the refresh menu item does not exist yet.
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist sets it.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It may be replaced by the manager's broadcasts, or by the
     * service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private AudioCache.Listener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound-setting
     * request in progress; -1 in both means none. Keeping them in fields lets them survive the
     * round trips through the system permission and settings screens.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries and their handlers. Each one both hides its entry in
     * onCreateTrackContextMenu and blocks the matching action in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides whether onCreateOptionsMenu pins the toolbar share action or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by each blink tick. A tick that finds it true shows the label and then sets it
     * false, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    // Toggles the elapsed time label on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Refreshes the seek bar and elapsed label from the service position, then reposts itself one
     * second later, but only while the service reports playing. Once playback stops, the chain
     * ends on its own. updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public Audio285100() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls and the list, restores the saved fields, then picks the playlist source.
     * The order matters: the restored flags must be in place before the playlist branch, because
     * they decide the reload age and whether the refresh action is needed.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio285100_activity_title);
        // The music controls come from a ViewStub, so the buttons below are looked up only after
        // inflation. Each lookup is null-checked because a layout may omit any control.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // later; the other buttons only need their click listener.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Unlike the controls, the recycler view is used without a null check here and in several
        // handlers, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }
        // restoringTrackInfo becomes true when the track info dialog was showing or a fetch was
        // pending. It decides the playlist reload age below.
        boolean restoringTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStatusUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Reapplying the saved status text puts the previous title back before the service
            // connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new load is started, and its
        // broadcast will deliver the playlist. On a fresh start the expandability flags are
        // computed here; after recreation they come from the bundle. The refresh progress is shown
        // only for an expansion.
        if (Audio285100_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio285100_track_types, R.array.Audio285100_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio285100_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise an expandable playlist is loaded from its saved file through the manager,
            // and a fixed playlist is built here from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio285100_track_types, R.array.Audio285100_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age goes out as the MAX_AGE_MILLISECS extra. 86400000 ms is 24 hours, and 0
                // is used when track info is showing or being fetched.
                long maxAge = 0;
                if (!(this.showingTrackInfo || restoringTrackInfo)) {
                    maxAge = 86400000L;
                }
                refreshPlaylistFile(maxAge);
            } else {
                // Built from the four parallel resource arrays with the stored shuffle and repeat
                // modes. expandPlaylist uses the same name and settings. refreshTrackList then
                // attaches the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio285100/playlist_771517_702461_285100";
                expander = expander.loadResources(this, R.array.Audio285100_track_files, R.array.Audio285100_track_titles, R.array.Audio285100_track_descriptions, R.array.Audio285100_track_types);
                expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.initBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's primary color; onToolbarSwatchReady may later
        // pass a real title color.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, an indeterminate progress shown while
     * metadata loads. The framework caches a created dialog, so the text in dialog 2 is filled in
     * onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later state save does not reopen
                // the dialog on recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio285100.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio285100.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and drops trackInfoItem, so
                        // onSaveInstanceState no longer records a pending fetch. removeDialog
                        // discards the cached progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Pins or removes the share action, and keeps the refresh item only when needRefreshAction is
     * set. The refresh item is stored in refreshMenuItem so showRefreshAction can expand it. A
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending metadata fetch and drops the item and service references.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // A blink left running by a pause would keep ticking on the closed screen's views.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Handles refresh, stop, the current-track toast, shuffle, repeat and share. Shuffle items
     * apply their change but report unhandled, so the superclass sees them too. Repeat items fall
     * through to the superclass only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshTrackList can scroll back to it.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            // When the service holds a track, the share text comes from the service: its
            // now-playing text, unless that is empty or no_track, plus the item URL when the item
            // is shareable. Otherwise the local playlist's current item is formatted. An empty
            // result falls back to the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground, so
     * refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show. Dialog 3 starts the metadata
     * fetch for trackInfoItem and picks the task by source: live streams go to a remote task,
     * assets to an asset task, and other items to a local task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections follows one rule. A non-empty string shows its heading,
        // divider and text, and an empty or null string hides all three. A missing title is the
        // exception: it falls back to track_has_no_title instead of being hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the dialog has
                        // laid out its content. ScrollView clamps scrollTo to its content height,
                        // which is zero before layout.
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
                    if (descriptionText != null) {

                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no item, the error is shown through a posted runnable, as the asset failure
            // path also does.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URL equals lastBadStatusUrl is not fetched again. The
                    // info dialog is shown straight away with empty stream info instead.
                    if (isNewStatusUrl(item.url)) {
                        RemoteMetadataTask task = new RemoteMetadataTask(new TrackResultListener(this, item));
                        // Each task is stored in trackInfoTask before it starts, so the progress
                        // dialog's cancel handler can reach it.
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    TrackInfoListener metadataListener = new TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3". A null
                            // or empty folder leaves the url as is.
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // The title-and-description dialog is posted rather than run
                            // inline. That way it opens after onPrepareDialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            handler.post(new TrackInfoRunnable(this, item));
                        }
                    } else {
                        LocalMetadataTask localMetadataTask = new LocalMetadataTask(metadataListener);
                        trackInfoTask = localMetadataTask;
                        localMetadataTask.execute(item.url);
                    }
                }
            } else {
                handler.post(new ShowTrackErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. A repeat mode with no matching entry
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem checkedItem = subMenu.findItem(
                        repeatMode == Playlist.RepeatMode.OFF ?
                                R.id.repeat_mode_off :
                                repeatMode == Playlist.RepeatMode.ONE_TRACK
                                        ? R.id.repeat_mode_single :
                                        repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                                                R.id.repeat_mode_all :
                                                R.id.repeat_mode_off);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, re-syncs with the manager's last status. EXPANDED re-runs the
     * expansion, SAVED reloads the file with a 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio285100_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylistFile(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * retainingConfig is set during a configuration-change retain and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. trackInfoItem is written only while a fetch is
     * pending. The scroll offset is read from the open dialog, so it is refreshed only while the
     * info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent, binds the cache service and registers the
     * three receivers. Each step is skipped if already done, so a repeated onStart does not bind
     * or register twice. updateSeekBar then shows what it can before the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set before bindService, so another onStart in the gap before
        // onServiceConnected does not bind again.
        if (!(this.serviceBound || serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("com.obtano.straykids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.straykids.broadcast.STATE_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtano.straykids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.straykids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtano.straykids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters the receivers.
     * trackTitleView and seekBar are nulled so the next updateSeekBar looks them up again and
     * reloads the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio285100_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // A binding still in progress is unbound too, since bindService has already been called
        // for it.
        if (this.serviceBound || serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio285100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The title color is applied either
     * way, and -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(titleColor);
    }

    /**
     * The primary color tints play, pause, prev, next and the text labels. The shuffle and repeat
     * indicators get the secondary color, which is derived from the primary through the toolbar
     * theme and which the icon updaters use for the off state. Primary must be settled first
     * because secondary is computed from it. Without a toolbar theme attribute, secondary equals
     * primary.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeRes));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed and
     * a request is pending, the flow continues to the storage step; if not, the pending request is
     * dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                        break;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from requestStoragePermissionAndSave. On a grant,
     * the stored track is set as ringtone, notification or alarm sound; on a denial or an empty
     * result nothing is set. The pending values are cleared afterwards for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A track menu item carries the track position as its item id and the action as its group id.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and 19
     * deletes the cached file. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int n = menuItem.getItemId();
        boolean handled;
        if (n != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    // Without write-settings access the user is sent through
                    // requestSettingsPermission first, and onActivityResult resumes with the
                    // storage step.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(1, n);
                            break;
                        }
                        requestSettingsPermission(1, n);
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(2, n);
                            break;
                        }
                        requestSettingsPermission(2, n);
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(3, n);
                            break;
                        }
                        requestSettingsPermission(3, n);
                    }
                    break;
                case 4:
                    if (allowShare) {
                        if (playlist != null) {
                            // An unknown position gives a null item, which shows a toast instead
                            // of sharing.
                            audioItem = playlist.getItem(n);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(n);
                        // Only cacheable, non-live items are downloaded. The bound service is used
                        // when present; otherwise a DOWNLOAD intent starts it. The last download
                        // argument matches the AUTOPLAY extra: true here and false for group 12.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtano.straykids.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(n);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                                break;
                            }
                            intent = new Intent("com.obtano.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.straykids.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obtano.straykids.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playItemAt(n);
                    break;
                case 15:
                    this.playItemAt(n);
                    break;
                case 16:
                    // Pause and stop act only on the service's current track of this same
                    // playlist; any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                        audioService.errorCount = 0;
                        audioService.setQueueCurrent(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart works in two ways. For the current track, the service seeks to 0 and
                    // the cache value resets to 0. For another track, only the cache value resets,
                    // which needs the cache service. The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setQueueCurrent(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemValue(playlist.getUri(n), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemValue(playlist.getUri(n), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service if there is one, or
                            // else through a DELETE intent that starts it.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.url);
                                break;
                            }
                            intent = new Intent("com.obtano.straykids.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.straykids.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The request code and track index are stored first, because permission callbacks and the
     * rationale dialog read them back from the fields. Codes 1, 2 and 3 become TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. The pending values are cleared once saving is attempted or
     * the dialog is declined.
     */
    private void requestStoragePermissionAndSave(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // This storage check comes after the write-settings check, so both permissions are in
        // place before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale's OK asks the system with the stored code, and the
                                // answer arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio285100.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // When the permission is already granted, the sound is set at once. A code outside 1
            // to 3 sets nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Request code 3 maps to TYPE_ALARM.
                case 3:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * soundType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (see getSoundLabel).
     * Setting a sound requires mounted external storage and a valid, non-live track. A ringtone
     * additionally requires telephony. The work itself runs in SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // The checks run in this order and stop at the first failure, each with its own toast. For
        // example, on a device reporting PHONE_TYPE_NONE, a valid non-live track can become the
        // notification or alarm sound, but a ringtone request ends at the telephony toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
                    // actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obtano.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obtano.straykids.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        String soundLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundLabel;
    }

    /**
     * Before API level 23 (M), writing system settings needs no runtime grant, so this returns
     * true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system screen that grants
     * write-settings access to this package, with request code 50, so onActivityResult resumes the
     * flow. The cancel button, the back key or a tap outside clears the pending values.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.obtano.straykids");
                        intent.setData(uri);
                        Audio285100.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissal by the back key or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the manager service to load the playlist file. PlaylistManagerReceiver handles the
     * manager's loaded, not-loaded and error broadcasts.
     */
    private void refreshPlaylistFile(long maxAgeMS) {
        Intent intent = new Intent("com.obtano.straykids.Audio285100.PlaylistManager.action.LOAD", null, this, Audio285100_PlaylistManager.class);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285100_playlist.json");
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not through the
     * intent, and it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obtano.straykids.Audio285100.PlaylistManager.action.SAVE", null, this, Audio285100_PlaylistManager.class);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285100_playlist.json");
        Audio285100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers a fresh expander playlist with the manager; unlike onCreate, it is built without
     * loadResources. The four resource array IDs travel in the intent. SAVE_AFTER_EXPANDING asks
     * for the result to be written under the same file name that refreshPlaylistFile loads. The
     * refresh progress stays up until the expanded or error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obtano.straykids.Audio285100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio285100_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio285100/playlist_771517_702461_285100";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio285100_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio285100_track_files);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio285100_track_titles);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio285100_track_descriptions);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio285100_track_types);
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.FILENAME", "Audio285100_playlist.json");
        intent.putExtra("com.obtano.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * If the menu has not been created yet, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;

    }

    /**
     * Attaches an adapter on the first call and afterwards swaps the playlist into it. It then
     * scrolls to the index saved by saveListPosition, or 0 if none was saved. A pending autoplay
     * starts track 0 only when the service is stopped, or paused on a different playlist, so this
     * playlist's own paused track is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio285100));
            } else {
                AudioListAdapter audioPlaylistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioPlaylistAdapter != null) {
                    audioPlaylistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playItemAt(0);
                }
                pendingAutoPlay = false;
            }
        }

    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF. A stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's playback state and current index. commit writes synchronously,
     * so the values are stored before the screen moves on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not audio is playing. The state
     * receiver and several controls check it before acting.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up on each call because onStop drops it. The bar is disabled unless the
     * service holds this playlist. Otherwise its max is the track duration and its progress the
     * current position, where -1 means none and shows 0:00. The title is reloaded only after
     * trackTitleView was dropped by onStop or playItemAt. The progress chain starts if playing,
     * and the play/pause pair is updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService == null || !this.isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks only while this playlist is loaded in the service, but the elapsed
                // label follows the drag either way. Progress changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the label up once and keeps it; the blink timer and the state receiver use the same
     * field.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }

    /**
     * Prev and next go to the service when it holds this playlist; otherwise they only move the
     * local cursor and redraw the list. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF. Shuffle toggles between SEQUENTIAL and SHUFFLE. Both show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and asks for its current index,
                        // or for 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obtano.straykids.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Without the service, next uses a MANUAL advance on the local playlist,
                        // and the adapter redraws to show the moved cursor.
                        playlist.next(Playlist.PlaylistAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists it under
     * REPEAT_MODE and shows msg when it is non-empty. Menu callers pass null, so they get no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. It also shuffles the service's playlist,
     * except when that list already has the same order as the local one. Turning shuffle off only
     * records the mode and reorders nothing. The mode is then persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlistToChange;
        if (this.audioService != null) {
            playlistToChange = this.audioService.getPlaylist();
        } else {
            playlistToChange = null;
        }
        if (playlistToChange != null) {
            playlistToChange.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    (this.playlist == null || !playlistToChange.hasSameOrder(this.playlist))) {
                playlistToChange.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.obtano.straykids.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint. Any other mode resets the
     * drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the primary
     * tint; OFF and anything else use the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so rapid toggles replace its text instead of queueing separate
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so audio from another playlist still shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On connect, the service is taken from the binder, the controls are refreshed, and the blink
     * starts if playback is paused. The playlists are then reconciled. An empty service gets this
     * playlist. If both hold the same playlist, this screen and its adapter adopt the service's
     * instance so both work on one object. A different playlist is left in the service. A pending
     * autoplay and the mode icons follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setQueueCurrent(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setQueueCurrent(false);
                    AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingAutoPlay) {
                    playItemAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the flag is cleared; audioService still points at the old service.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Moves the cursor, then starts playback only if the adapter has an item at n and a service is
     * known. trackTitleView is dropped so the next updateSeekBar reloads the title. Without a
     * binding, the play intent is also used to bind, and updateSeekBar waits for
     * onServiceConnected.
     */
    private void playItemAt(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(n);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setQueueCurrent(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", n);
            this.startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            this.playItemAt(position);
        }

    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back.
     * Track info is offered only when the item exists, and the ringtone entry also requires
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On connect, the cache is switched to this screen's own file before CacheStateTask starts, so
     * the pass reads the switched cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio285100_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio285100.this;
            cacheStateTask.execute();
        }

        // The flag and cacheListener are cleared, but cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the title, then artist, album and year in parentheses joined by commas, skipping
     * empty parts, then the URL if the item is shareable. For example, title Blue with no artist
     * and album Sky gives "Blue (Sky)". Without a title, only the URL is used. The result is
     * wrapped in the listening_to string even when it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }

                    text += ")";
                }

                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True only with a cache service and a non-empty URI whose mapped file path exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A URL counts as new when it is non-null and differs from lastBadStatusUrl. A null URL is
     * never new.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && (!url.equals(lastBadStatusUrl));
    }

    /**
     * Clears the pending fetch at once, then does the UI work in a runnable on the handler, which
     * was created with the activity and so posts to the main thread. The runnable removes the
     * progress dialog, fills the fields for dialog 2, and calls showDialog(2) so onPrepareDialog
     * displays them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // Stream status is used only for a real result; null or the StreamInfo.empty()
                // instance itself, compared by reference, gives just the item title. A non-empty
                // song title is appended after a blank line. A serverStatus of 0 means offline,
                // and anything else means online.
                if (info != null
                        && info != StreamInfo.empty()) {
                    String delimiter = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + delimiter + delimiter
                                + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = (info.serverStatus != 0 ?
                            getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + delimiter +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with the stored modes and hand it to the service; LOADED also saves it,
     * while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from the
     * resource arrays. Among errors, only ERROR_EXPANDING is acted on, by hiding the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. It is true when the service has no playlist or holds the
                // same one.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio285100_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // With the new list in the service, the seek bar is refreshed, and the blink
                    // resumes if the service is paused on it.
                    updateSeekBar();
                    if (audioService != null && (isPlaylistPlaying()) && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio285100.this.expandPlaylist();
            } else if ("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio285100_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtano.straykids.Audio285100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.obtano.straykids.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
     * Called after the playlist field has been set to updatedPlaylist. If the service's list does
     * not match it and is not the same playlist, the service keeps its own list. Otherwise the
     * current index is carried over, the service's playback state is copied, and the new list is
     * handed to the service with its error count reset.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(updatedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URL. For example, if it is found at 2, the new list's
                    // index becomes 2. If neither search finds it, -1 fails isValidIndex and the
                    // index is left as is.
                    int newCurrent = servicePlaylist.getCurrentIndex();
                    if (newCurrent == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newCurrent), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newCurrent = updatedPlaylist.indexOf(current);
                            if (newCurrent == -1) {
                                newCurrent = updatedPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(newCurrent)) {
                        updatedPlaylist.setCurrentIndex(newCurrent);
                    }
                }
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; neither branch takes
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obtano.straykids.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the main thread over every playlist item, bringing cache entries in line with
     * playback, and returns whether any entry changed. activity must be assigned before execute.
     * The loop checks isCancelled between items, so onStop's cancel ends the pass early.
     */
    final class CacheStateTask extends AsyncTask {
        Audio285100 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean saveEnabled = CachePolicy.isSaveEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                boolean saved;
                // With a service, four rules apply. A saved flag is cleared when saving is
                // disabled or the cached file is gone. A QUEUED entry starts downloading when
                // auto-download is on. A PLAYING or STREAMING entry becomes STOPPED unless it is
                // the service's current item of this playlist. That current item gets STREAMING,
                // PLAYING or PAUSED from the service state.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is in the service, the empty item stands in as
                    // current. isCurrentPlaylistItem is only used together with isPlaylistPlaying,
                    // so its value then has no effect.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int pos = 0;
                    while (pos < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentPlaylistItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved && !(saveEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    // For example, an entry left STREAMING while the service now
                                    // plays another playlist is set to STOPPED, and the list is
                                    // redrawn afterwards.
                                    if (!(isPlaylistPlaying && isCurrentPlaylistItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (isPlaylistPlaying && isCurrentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        pos++;
                    }
                } else {
                    // Without a service, only the saved flags are checked.
                    int pos = 0;
                    int count = activity.playlist.size();
                    while (pos < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.hasItem(uri)) {
                                saved = activity.cacheService.getItem(uri).saved;
                                if (saved && !(saveEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                            }
                        }
                        pos++;
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only when the service holds this playlist; broadcasts about any other playlist are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent rawIntent) {
            String intentAction = rawIntent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.obtano.straykids.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = rawIntent.getStringExtra("com.obtano.straykids.extra.STATE");
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // updateSeekBar restarts the one-second progress chain for the new playing
                        // state.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                // Leaving the paused state stops the blink and forces the label
                                // visible, since the blink may have stopped on an invisible tick.
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the new title and resets the bar and the elapsed label
                        // to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Stopping clears the title unless it already shows no_track.
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the rows are rebound with the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obtano.straykids.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION counts as 0.
                        int seekPosition = rawIntent.getIntExtra("com.obtano.straykids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = rawIntent.getStringExtra("com.obtano.straykids.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped, non-empty text is
                    // blanked unless the title already shows no_track; in that case the new text
                    // replaces it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                String noTrackText = getString(R.string.no_track);
                                if (statusText != null && !statusText.equals(noTrackText)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obtano.straykids.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.obtano.straykids.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = rawIntent.getStringExtra("com.obtano.straykids.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText, which onSaveInstanceState persists and the stop handling
     * compares against no_track. It then shows the text if the title view can be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
