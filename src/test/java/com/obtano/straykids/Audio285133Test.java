/*
 * Drives the Audio285133 screen end to end under Robolectric, reached the way a user reaches it.
 * Each test first builds the dashboard, clicks its third grid cell and keeps the intent that click
 * starts. It then opens the screen with that intent through open(), which waits until the list
 * holds every entry of TITLES and the bound AudioService has a playlist. AppServices supplies the
 * bound player and cache and records the actions of started services in started, which the tests
 * read to tell a load from an expansion. Rows are reached through row(), which lays the list out
 * first, and context-menu entries are reached through pick(). services.until waits on a condition
 * while the screen's background work runs.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInHost;

/** The Audio285133 screen from the dashboard's tap onward, on the real services and the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class Audio285133Test {
  /**
   * Action prefix of the playlist manager's service intents; the tests append LOAD or EXPAND and
   * compare the result with the actions recorded in started.
   */
  private static final String MANAGER = "com.obtano.straykids.Audio285133.PlaylistManager.action.";
  /**
   * URL of the "Remote Tone" row at position 4, used as the key for its metadata and its cache
   * entry.
   */
  private static final String REMOTE = StandInHost.url("/audio/audio285133_remote.wav");
  /**
   * Expected row titles in list order. Its length is the row count open() waits for, and the
   * indexes match the rows the tests use: 3 is the bundled chime, 4 the remote file and 5 the live
   * station.
   */
  private static final String[] TITLES = {"audio285133 episode 1", "audio285133 episode 2", "audio285133 episode 3",
      "Chime", "Remote Tone", "Live Station"};

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppServices services = new AppServices();
  /**
   * The same list object that AppServices fills, so clearing it here also clears what the services
   * record.
   */
  private final List<String> started = services.started;
  private AudioService player;
  private AudioCacheService cache;
  /**
   * Intent the dashboard starts, reused by every open() so each screen starts exactly as it does
   * from the dashboard.
   */
  private Intent tap;
  private ActivityController<Audio285133> controller;
  private Audio285133 screen;

  /**
   * The order matters: the host must be serving before anything fetches, and the shadow hooks must
   * be in place before any player or retriever opens a source.
   */
  @Before
  public void setUp() throws Exception {
    StandInHost.start();
    // Every source gets a 5000 ms duration, which is why the seek bar's maximum is 5000 in the
    // controls test.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
    // Every asset file descriptor becomes the data source "asset", so metadata registered under
    // "asset" reaches the bundled chime.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    player = services.bindPlayer();
    cache = services.bindCache();
    // Clears the static current playlist so that a list left by an earlier test cannot skip the
    // first-start path.
    Audio285133_PlaylistManager.setCurrentPlaylist(null);
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
    // Adapter position 2 is the dashboard cell that leads to this screen; the click's intent is
    // taken without starting the screen.
    grid.findViewHolderForAdapterPosition(2).itemView.performClick();
    tap = shadowOf(dashboard).getNextStartedActivity();
  }

  /** Starts the screen with the dashboard's intent and waits for its list and its player. */
  private void open() throws Exception {
    controller = Robolectric.buildActivity(Audio285133.class, tap).setup();
    screen = controller.get();
    // Both conditions are needed, because the rows and the service's playlist arrive on separate
    // paths.
    services.until(() -> rows() == TITLES.length && player.getPlaylist() != null);
  }

  private int rows() {
    // Returns 0 while the adapter is unset, so open() can keep waiting before the list exists.
    return screen.recyclerView.getAdapter() == null ? 0 : screen.recyclerView.getAdapter().getItemCount();
  }

  private View row(int position) {
    RecyclerView list = screen.recyclerView;
    // Robolectric lays nothing out by itself, and without a measure and layout pass
    // findViewHolderForAdapterPosition returns null; the fixed 480 by 4000 size binds holders for
    // the positions the tests use.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** Builds a row's context menu as a long press does and picks its entry of that group. */
  private void pick(int position, int group) {
    // Builds the menu through the row's own createContextMenu, so it holds only the entries the
    // screen adds for that row. The first item with the given group id is handed to the screen; if
    // the group is absent, the AssertionError names both the group and the row.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("no group " + group + " for row " + position);
  }

  @Test
  public void listIsExpandedOnTheFirstStartAndLoadedFromTheSavedFileLater() throws Exception {
    open();
    assertEquals(MANAGER + "LOAD", started.get(0));
    assertTrue(started.contains(MANAGER + "EXPAND"));
    for (int i = 0; i < TITLES.length; i++) {
      assertEquals(TITLES[i], text(row(i), R.id.audio_row_title));
    }

    controller.pause().stop().destroy();
    // Lets pending work from the closed screen finish before started is cleared, so its actions
    // cannot leak into the second open's record.
    services.until(() -> true);
    started.clear();
    open();
    assertEquals(MANAGER + "LOAD", started.get(0));
    assertFalse(started.contains(MANAGER + "EXPAND"));
    assertEquals("Live Station", text(row(5), R.id.audio_row_title));
  }

  @Test
  public void refreshExpandsAgainWithItsProgressOnTheRefreshItem() throws Exception {
    open();
    MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    assertEquals(MANAGER + "EXPAND", shadowOf(app).peekNextStartedService().getAction());
    services.until(() -> !refresh.isActionViewExpanded());
    assertEquals(TITLES.length, rows());

    // With the feed's host gone the expansion fails: the progress ends, and the rows, the playing
    // row's mark and the saved file stay. With the host back a refresh works again.
    row(1).performClick();
    services.until(player::isPlaying);
    // Playlist file in the app's files directory, compared byte for byte before and after the
    // failed refresh.
    File saved = new File(app.getFilesDir(), "Audio285133_playlist.json");
    byte[] before = Files.readAllBytes(saved.toPath());
    // start() returns the running host and stop() takes it down, so the refresh below cannot reach
    // the feed; the finally block restarts the host so the last refresh and any later tests can
    // reach it.
    StandInHost.start().stop();
    try {
      shadowOf(screen).clickMenuItem(R.id.refresh);
      services.until(() -> !refresh.isActionViewExpanded());
    } finally {
      StandInHost.start();
    }
    assertEquals(TITLES.length, rows());
    assertEquals(TITLES[1], text(row(1), R.id.audio_row_title));
    assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_state).getVisibility());
    // A failed expansion must leave the saved file exactly as it was.
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    shadowOf(screen).clickMenuItem(R.id.refresh);
    services.until(() -> !refresh.isActionViewExpanded());
    assertEquals(TITLES.length, rows());
  }

  @Test
  public void controlsDriveTheServiceAndFollowIt() throws Exception {
    open();
    View play = screen.findViewById(R.id.play);
    View pause = screen.findViewById(R.id.pause);
    row(3).performClick();
    services.until(player::isPlaying);
    assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals(View.GONE, play.getVisibility());
    assertEquals(View.VISIBLE, pause.getVisibility());

    pause.performClick();
    services.until(player::isPaused);
    assertEquals(View.VISIBLE, play.getVisibility());
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
    // Advancing the main looper by 500 ms must flip the elapsed time's visibility while paused;
    // after play resumes it must be visible again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue("the paused time blinks", time.getVisibility() != before);
    play.performClick();
    services.until(player::isPlaying);
    assertEquals(View.VISIBLE, time.getVisibility());

    screen.findViewById(R.id.next).performClick();
    // Next moves from "Chime" at row 3 to "Remote Tone" at row 4, and previous moves back to
    // "Chime".
    services.until(() -> "Remote Tone".equals(text(screen.getWindow().getDecorView(), R.id.track_title)));
    screen.findViewById(R.id.prev).performClick();
    services.until(() -> "Chime".equals(text(screen.getWindow().getDecorView(), R.id.track_title)) && player.isPlaying());

    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(5000, bar.getMax());
    // Calls the seek bar's listener with fromUser true, as a drag does; idling lets the seek reach
    // the service, and 2000 ms then shows as "0:02".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2000, player.getPosition());
    assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

    pause.performClick();
    services.until(player::isPaused);
    // After the screen is destroyed, two 500 ms ticks must leave the time view's visibility
    // unchanged, so the blink must end with the screen.
    controller.pause().stop().destroy();
    int closed = time.getVisibility();
    for (int tick = 0; tick < 2; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals("a closed screen stops blinking", closed, time.getVisibility());
    }
  }

  @Test
  public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
    open();
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

    controller.pause().stop().destroy();
    services.until(() -> true);
    open();
    Menu menu = screen.toolbar.getMenu();
    // Calls onPrepareOptionsMenu directly, because the check marks are set there from the restored
    // modes and the toolbar menu is not re-prepared by itself.
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
  }

  /** Picks Track info on a row and waits for the info dialog to show a title that starts so. */
  private Dialog info(int position, String title) throws Exception {
    screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
    // Group 6 is the Track info entry; the dialog is filled in asynchronously, so the wait below
    // checks the title as well as the dialog.
    pick(position, 6);
    // Compares with startsWith because a station's title is followed by more text, as the live
    // station case shows.
    services.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
        && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith(title));
    return ShadowDialog.getLatestDialog();
  }

  private static String shown(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // Returns null for a field that is hidden, so the tests can tell a hidden field from a visible
    // empty one.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void trackInfoShowsAnAssetsAndARemoteFilesTagsAndAStreamsStatus() throws Exception {
    // Metadata is registered under the data source each row opens: "asset" for the bundled chime,
    // through the descriptor transform in setUp, and REMOTE for the remote file.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Maker");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    open();
    Dialog dialog = info(3, "Chime");
    assertEquals("Bell Maker", shown(dialog, R.id.artist_text));
    assertEquals("A short bundled chime", shown(dialog, R.id.description_text));
    assertEquals("Tones", shown(info(4, "Remote Tone"), R.id.album_text));
    // The live station's title continues with the station's own name and tone line. Its status
    // field must start with the online text, and its artist field must stay hidden.
    dialog = info(5, "Live Station\n\nStand-in Station - Tone ");
    assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
    assertEquals(null, shown(dialog, R.id.artist_text));
  }

  @Test
  public void trackInfoErrorPaths() throws Exception {
    open();
    // Changes item URLs in place through the adapter, so the next info request for that row uses
    // the broken source.
    AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
    // An asset that cannot be opened shows the title and description alone.
    adapter.getItem(3).url = "missing.wav";
    Dialog dialog = info(3, "Chime");
    assertEquals("A short bundled chime", shown(dialog, R.id.description_text));
    assertEquals(null, shown(dialog, R.id.artist_text));
    // A station whose status page cannot be read is remembered, and shows its title alone.
    String dead = "http://localhost:1/live";
    adapter.getItem(5).url = dead;
    dialog = info(5, "Live Station");
    assertEquals(null, shown(dialog, R.id.shoutcast_text));
    assertEquals(dead, screen.lastBadStatusUrl);
    // The progress dialog with no track to describe closes with an error.
    screen.showDialog(3);
    services.until(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
  }

  private void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Answers the screen's permission request as the system's permission screen does. */
  private void grant(int requestCode, String permission) {
    // Takes the permission request the screen started for a result, checks its request code,
    // grants the permission, and returns the extras the platform's request-permissions result
    // uses.
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(requestCode, request.requestCode);
    shadowOf(app).grantPermissions(permission);
    shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
  }

  private boolean isDefault(int type) {
    // A non-null actual default URI for the type shows that the screen has set that sound.
    return RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
  }

  @Test
  public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundThroughThePermissionPaths() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    open();
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED on the write-settings app op makes the screen send the user to the system's
    // write-settings screen before anything else.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    // Ringtone: the settings screen grants writing settings, then storage is asked for.
    pick(3, 1);
    confirm();
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The op is allowed before the result returns, because the screen checks the permission again
    // when the settings screen comes back.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    grant(1, storage);
    services.until(() -> isDefault(RingtoneManager.TYPE_RINGTONE));

    // Notification: storage was refused once, so a rationale asks before the request.
    shadowOf(app).denyPermissions(storage);
    // A denied permission with a rationale to show makes the screen confirm first, which is why
    // confirm() comes before grant().
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
    pick(3, 2);
    confirm();
    grant(2, storage);
    services.until(() -> isDefault(RingtoneManager.TYPE_NOTIFICATION));

    // Alarm: with both permissions held, at once.
    pick(3, 3);
    services.until(() -> isDefault(RingtoneManager.TYPE_ALARM));
  }

  private String shared() {
    // Each share starts an ACTION_SEND activity; its EXTRA_TEXT is what the screen built.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shareSendsTheTextTheScreenBuilds() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Audio Player", shared());
    pick(0, 4);
    assertEquals("Listening to audio285133 episode 1 (audio285133 host, audio285133, 2026) "
        + StandInHost.url("/audio/audio285133-1.wav"), shared());
    pick(3, 4);
    assertEquals("Listening to Chime", shared());
    row(5).performClick();
    services.until(player::isPlaying);
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Live Station " + StandInHost.url("/live"), shared());
  }

  @Test
  public void theMenusStopStopsPlayback() throws Exception {
    open();
    row(4).performClick();
    services.until(player::isPlaying);
    shadowOf(screen).clickMenuItem(R.id.stop);
    services.until(player::isStopped);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void downloadAndPlayDownloadCancelDeleteAndBackToTheStartReachTheCache() throws Exception {
    open();
    pick(4, 12);
    services.until(() -> cache.getStatus(REMOTE) == CacheItem.CacheItemState.DOWNLOADED);
    File copy = new File(cache.getFilePath(REMOTE));
    assertTrue(copy.exists() && player.isStopped());
    pick(4, 19);
    services.until(() -> !copy.exists());
    pick(4, 11);
    services.until(() -> player.isPlaying() && copy.exists());
    assertEquals("Remote Tone", player.getNowPlayingText());
    assertFalse(player.isStreaming());
    player.seekTo(3000);
    pick(4, 18);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, player.getPosition());

    // A download that is still running is cancelled.
    CountDownLatch release = new CountDownLatch(1);
    // Port 0 lets the system pick a free port. The handler sends headers and 8192 bytes, then
    // blocks on release, so the download stays DOWNLOADING until the test lets it go.
    HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    slow.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(new byte[8192]);
      exchange.getResponseBody().flush();
      try {
        release.await();
      } catch (InterruptedException ignored) {
      }
      exchange.close();
    });
    slow.start();
    String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
    ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(0).url = url;
    pick(0, 12);
    services.until(() -> cache.getStatus(url) == CacheItem.CacheItemState.DOWNLOADING);
    // Group 13 cancels while the handler is still blocked. Counting down release lets the handler
    // close the exchange, after which the cancelled download settles in CANCELLED.
    pick(0, 13);
    services.until(() -> true);
    release.countDown();
    services.until(() -> cache.getStatus(url) == CacheItem.CacheItemState.CANCELLED);
    slow.stop(0);
  }

  @Test
  public void aLiveStreamOrMissingStorageIsRefusedAsASound() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    open();
    pick(5, 3);
    assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pick(3, 2);
    assertEquals("Shared storage is not available, so the track cannot be set as your notification sound.",
        ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void aNewListKeepsTheServicesPlayingTrackCurrent() throws Exception {
    open();
    row(4).performClick();
    services.until(player::isPlaying);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    Playlist before = player.getPlaylist();
    services.until(() -> player.getPlaylist() != before);
    assertEquals(4, player.getPlaylist().getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, player.getPlaylist().playbackState);
    assertEquals(View.VISIBLE, row(4).findViewById(R.id.audio_row_state).getVisibility());
  }

  @Test
  public void theCacheCheckResetsAGoneCopyAndAStalePlayState() throws Exception {
    open();
    pick(4, 12);
    services.until(() -> cache.getStatus(REMOTE) == CacheItem.CacheItemState.DOWNLOADED);
    assertTrue(new File(cache.getFilePath(REMOTE)).delete());
    cache.setStatus(REMOTE, CacheItem.CacheItemState.PLAYING);
    controller.pause().stop();
    services.until(() -> true);
    controller.restart().start().resume();
    services.until(() -> !cache.getItem(REMOTE).saved);
    assertEquals(CacheItem.CacheItemState.STOPPED, cache.getStatus(REMOTE));
  }
}
