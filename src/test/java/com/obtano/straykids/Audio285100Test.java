/*
 * Drives the Audio285100 screen end to end under Robolectric. setUp starts the local HTTP host,
 * makes the media player shadow treat every source as 65 s long, binds real player and cache
 * services through AppServices and opens the screen from the dashboard. Each test acts through
 * views, menus or row context menus. It then calls deliver or until, so started services run and
 * the main looper catches up before the test checks service state, views, toasts, dialogs or
 * broadcasts. player and cache are the same instances the screen binds to, so the checks read them
 * directly.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtano.straykids.CacheItem.CacheItemState;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInHost;

/** The Audio285100 screen, opened as the dashboard's first item opens it, with real services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio285100Test {
  /**
   * Served by the local host started in setUp; the remote row and the live row point at these
   * urls.
   */
  private static final String REMOTE = StandInHost.url("/audio/remote285100.wav");
  private static final String LIVE = StandInHost.url("/live");

  private final AppServices services = new AppServices();
  private Application app;
  private AudioService player;
  private AudioCacheService cache;
  private ActivityController<Audio285100> controller;
  private Audio285100 activity;

  @Before
  public void setUp() throws Exception {
    // Started before each test so that the remote track, the live stream and its status page all
    // answer.
    StandInHost.start();
    app = RuntimeEnvironment.getApplication();
    // The player shadow plays any source for 65 s; asset descriptors all read as "asset".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    // Both services are bound before the screen opens, so its bind intents reach these instances.
    player = services.bindPlayer();
    cache = services.bindCache();
    open();
  }

  /** Taps the dashboard's first item and starts the screen with the intent that the tap sends. */
  private void open() throws Exception {
    // setup takes the dashboard through create, start and resume, so its grid has laid-out rows to
    // click.
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    ((RecyclerView) dashboard.findViewById(R.id.dashboard_grid)).findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent tap = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(new ComponentName(app, Audio285100.class), tap.getComponent());
    // Cleared so that a later getNextStartedActivity sees only what the screen itself starts.
    shadowOf(app).clearNextStartedActivities();
    // The screen is built with the exact intent the tap produced, extras included.
    controller = Robolectric.buildActivity(Audio285100.class, tap).setup();
    activity = controller.get();
    // The screen's cache file is loaded before the test goes on.
    services.until(() -> shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> "com.obtano.straykids.AudioCache.broadcast.LOADED".equals(i.getAction())));
  }

  private void writeSettings(int mode) {
    // The mode decides whether the screen sees the write-settings permission, which steers the
    // ringtone flow.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private View row(int position) {
    return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private String text(int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  private boolean shows(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void tap(int id) throws Exception {
    // Every UI action is followed by one delivery round, so the services run whatever the action
    // started.
    activity.findViewById(id).performClick();
    services.deliver();
  }

  private void menu(int id) throws Exception {
    shadowOf(activity).clickMenuItem(id);
    services.deliver();
  }

  /** The row's long-press menu, as the adapter and the screen build it. */
  private MenuItem rowMenu(int position, int group) {
    // Filled by the row's own context-menu listener; the first item in the requested group is
    // returned, or null when that group is absent.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void choose(int position, int group) throws Exception {
    // onContextItemSelected must report the item as handled.
    assertTrue(activity.onContextItemSelected(rowMenu(position, group)));
    services.deliver();
  }

  private void play(int position) throws Exception {
    row(position).performClick();
    // Waits for playback, which needs the start intent delivered and the shadow player prepared.
    services.until(() -> player.isPlaying());
  }

  /** Opens the row's track info and returns the dialog that shows it. */
  private Dialog trackInfo(int position) throws Exception {
    choose(position, 6);
    // Waits until the screen marks the info dialog as shown, because the tags or status arrive
    // from background tasks.
    services.until(() -> activity.showingTrackInfo);
    return ShadowDialog.getLatestDialog();
  }

  private void close(Dialog dialog) throws Exception {
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    services.deliver();
    assertFalse(activity.showingTrackInfo);
    // Robolectric prepares a managed dialog only when it creates it (Android does so on every
    // show), so the info dialog is dropped to be prepared afresh for the next track.
    activity.removeDialog(2);
  }

  @Test
  public void theDashboardTapShowsTheTrackList() throws Exception {
    // Three rows, the bundled asset, the remote file and the live stream, and the player received
    // the same list.
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Bundled Tone", text(row(0), R.id.audio_row_title));
    assertEquals("Remote Tone", text(row(1), R.id.audio_row_title));
    assertEquals("Live Station", text(row(2), R.id.audio_row_title));
    assertEquals(3, player.getPlaylist().size());
  }

  @Test
  public void transportButtonsAndSeekingDriveTheServiceAndTheControlsFollow() throws Exception {
    tap(R.id.play);
    services.until(() -> player.isPlaying());
    assertEquals("Bundled Tone", text(R.id.track_title));
    // The 65000 ms from the shadow's media info is formatted as 1:05.
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shows(R.id.pause) && !shows(R.id.play));
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    assertTrue(seekBar.isEnabled() && seekBar.getMax() == 65000);
    // Reported as a user change, which the screen turns into a seek on the service.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    services.deliver();
    // Allows 100 ms either way for playback advancing during delivery.
    assertEquals(30000, player.getPosition(), 100);
    assertEquals("0:30", text(R.id.time_current));

    tap(R.id.pause);
    assertTrue(player.isPaused() && shows(R.id.play) && !shows(R.id.pause));
    // While paused, two samples 500 ms apart must find the current time in different visibility
    // states.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    boolean first = shows(R.id.time_current);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue("the time blinks while paused", first != shows(R.id.time_current));

    tap(R.id.next);
    services.until(() -> player.isPlaying());
    // Next moves from row 0 to the remote row; previous returns to the asset, whose url is its
    // bare asset name.
    assertEquals(REMOTE, player.getCurrentItem().url);
    assertEquals("Remote Tone", text(R.id.track_title));
    assertTrue(shows(R.id.time_current));
    tap(R.id.prev);
    services.until(() -> player.isPlaying());
    assertEquals("tone285100.wav", player.getCurrentItem().url);

    tap(R.id.pause);
    View time = activity.findViewById(R.id.time_current);
    // After destroy the blinking must stop, so the view keeps the visibility it had when the
    // screen closed.
    controller.pause().stop().destroy();
    int closed = time.getVisibility();
    for (int tick = 0; tick < 2; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals("a closed screen stops blinking", closed, time.getVisibility());
    }
  }

  @Test
  public void rowTapAndRowMenuPlayPauseAndStopTheTrack() throws Exception {
    play(2);
    assertEquals(LIVE, player.getCurrentItem().url);
    assertTrue(player.isStreaming());
    // Groups 16, 15 and 17 pause, resume and stop the playing row, and group 14 on another row
    // switches playback to that track.
    choose(2, 16);
    assertTrue(player.isPaused());
    choose(2, 15);
    services.until(() -> player.isPlaying());
    choose(2, 17);
    assertTrue(player.isStopped());
    choose(0, 14);
    services.until(() -> player.isPlaying());
    assertEquals(0, player.getPlaylist().getCurrentIndex());
  }

  @Test
  public void menuStopStopsPlaybackAndTheControlsFollow() throws Exception {
    play(1);
    // Stop also resets the shown position to 0:00.
    menu(R.id.stop);
    assertTrue(player.isStopped() && shows(R.id.play) && !shows(R.id.pause));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatReachTheServiceAndSurviveARestartOfTheScreen() throws Exception {
    // Each tap shows a toast naming the new state; repeat taps step from the starting mode to
    // ONE_TRACK and then to ALL_TRACKS.
    tap(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    // SHUFFLE and ONE_TRACK, the modes left set here, are the ones the reopened screen must
    // restore.
    menu(R.id.shuffle_mode_on);
    menu(R.id.repeat_mode_single);

    // The screen closes; a new player gets the reopened screen's own list.
    controller.pause().stop().destroy();
    player = services.bindPlayer();
    open();
    // This test set no modes on the new player, so these values come from what the reopened screen
    // restored.
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
  }

  @Test
  public void trackInfoShowsTheTagsOfTheAssetAndTheRemoteFileAndTheLiveStatus() throws Exception {
    // Asset descriptors resolve to the source key "asset" through the transform set in setUp, so
    // the asset's tags are registered under that key, while the remote file is keyed by its url.
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

    Dialog dialog = trackInfo(0);
    assertEquals("Bundled Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Asset Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    assertEquals("2024", text(dialog.getWindow().getDecorView(), R.id.year_text));
    // An absent tag hides its row in the dialog instead of showing it empty.
    assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    close(dialog);

    dialog = trackInfo(1);
    assertEquals("Remote Album", text(dialog.getWindow().getDecorView(), R.id.album_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    close(dialog);

    dialog = trackInfo(2);
    // The live row's status comes from the host's status page, so it must start with the online
    // text and include a maximum of 32 listeners.
    String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
    assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
    assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
    assertEquals("The live station's stream.", text(dialog.getWindow().getDecorView(), R.id.description_text));
  }

  @Test
  public void trackInfoErrorPathsAnswerAsTheHelpersDo() throws Exception {
    // An asset that cannot be opened: the info shows the title and description alone.
    player.getPlaylist().folder = "missing";
    Dialog dialog = trackInfo(0);
    assertEquals("Bundled Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    // The screen holds no pending item once the failed lookup has been shown.
    assertNull(activity.trackInfoItem);
    close(dialog);

    // No item to describe: the progress dialog goes and a toast says so.
    activity.showDialog(3);
    services.deliver();
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // Dialog 3 is removed, not merely hidden.
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void aLiveStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
    // The status fetch for this url fails, and the screen records the url in lastBadStatusUrl.
    String dead = "http://localhost:1/live";
    player.getPlaylist().getItem(2).url = dead;
    close(trackInfo(2));
    assertEquals(dead, activity.lastBadStatusUrl);
    // Asking again for the same url starts no task, yet the dialog still opens after delivery.
    activity.onContextItemSelected(rowMenu(2, 6));
    assertNull("no second fetch", activity.trackInfoTask);
    services.deliver();
    assertTrue(activity.showingTrackInfo);
  }

  @Test
  public void aTrackBecomesTheRingtoneNotificationOrAlarmThroughThePermissionPaths() throws Exception {
    // Mounted external storage is needed for the copy into the shared folders.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Write-settings starts out denied, so the first request has to go through the settings
    // screen.
    writeSettings(AppOpsManager.MODE_ERRORED);
    // Ringtone: the write-settings screen first, then the storage permission.
    choose(0, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    services.deliver();
    // Returning RESULT_OK once the mode is allowed makes the screen go on to request storage with
    // request code 1.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(storage);
    // The grant result is fed in by hand; the screen then starts SetRingtoneService, which deliver
    // runs at once.
    activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    services.deliver();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

    // Both permissions held: the notification sound and the alarm are set at once.
    choose(1, 2);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    choose(0, 3);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

    // A live stream is refused before anything starts.
    choose(2, 3);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void shareFromTheMenuAndTheRowSendsTheScreensText() throws Exception {
    // The menu shares the playing track as its title followed by its url.
    play(1);
    menu(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Remote Tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

    // Present tags go in brackets in the order artist, album, year; a bundled file has no link.
    AudioItem asset = player.getPlaylist().getItem(0);
    asset.artist = "Artist";
    asset.year = "2024";
    // Group 4 shares the chosen row rather than the track that is playing.
    choose(0, 4);
    assertEquals("Listening to Bundled Tone (Artist, 2024)",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadCancelDeleteAndBackToTheStartReachTheCache() throws Exception {
    // Download only: the file lands in the cache while the player stays stopped.
    choose(1, 12);
    services.until(() -> cache.getStatus(REMOTE) == CacheItemState.DOWNLOADED);
    assertTrue(new File(cache.getFilePath(REMOTE)).exists());
    assertTrue(player.isStopped());

    // Deleting removes both the file and the cache's record of it.
    choose(1, 19);
    services.until(() -> !new File(cache.getFilePath(REMOTE)).exists());
    assertFalse(cache.isCached(REMOTE));

    // Download and play: the player starts the track from the cache's copy once it is there.
    choose(1, 11);
    services.until(() -> player.isPlaying());
    assertEquals(REMOTE, player.getCurrentItem().url);
    assertFalse("plays the cached copy", player.isStreaming());

    // Group 18 restarts the current track from the beginning.
    player.seekTo(20000);
    choose(1, 18);
    assertEquals(0, player.getPosition(), 100);

    // Marking the item as downloading makes the cancel entry send a CANCEL intent that carries the
    // url; the intent is read from the queue before deliver could consume it.
    cache.setStatus(REMOTE, CacheItemState.DOWNLOADING);
    activity.onContextItemSelected(rowMenu(1, 13));
    Intent cancel = shadowOf(app).getNextStartedService();
    assertEquals("com.obtano.straykids.FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(REMOTE, cancel.getStringExtra("com.obtano.straykids.extra.FROM_URI"));
  }

  @Test
  public void aStalePlayingMarkInTheCacheIsClearedWhenTheCacheConnects() throws Exception {
    // A PLAYING mark set while the screen is stopped must be reset to STOPPED when restart
    // reconnects to the cache.
    controller.pause().stop();
    cache.setStatus(REMOTE, CacheItemState.PLAYING);
    controller.restart();
    services.until(() -> cache.getStatus(REMOTE) == CacheItemState.STOPPED);
  }

  @Test
  public void broadcastsAboutAnotherPlaylistLeaveTheControlsAlone() throws Exception {
    // A one-track list under a different name, played directly through the service with its play
    // action.
    Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] {REMOTE},
        new String[] {"Elsewhere"}, new String[] {""}, new String[] {"remote"}).build();
    player.setPlaylist(other);
    player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.obtano.straykids.extra.TRACK_INDEX", 0), 0, 1);
    services.until(() -> player.isPlaying());
    // The screen's controls stay in the stopped state and never show the other list's title.
    assertTrue(shows(R.id.play) && !shows(R.id.pause));
    assertFalse(text(R.id.track_title).contains("Elsewhere"));
    // Next only moves this screen's cursor; the player stays on its own list.
    tap(R.id.next);
    assertEquals("Elsewhere", player.getCurrentItem().title);
    assertTrue(player.isPlaying());
  }
}
