/*
 * Drives the Audio285108 screen under Robolectric, with the player and cache services bound for
 * real through AppServices, and checks what the user sees against the services' state. Each test
 * opens the screen as the dashboard does, then acts through clicks, toolbar options and
 * context-menu picks, and pumps the work those start. The shared `handled` list records the
 * playlist manager's actions in order, so tests clear it before a step to see only what that step
 * caused. Static state such as the current playlist, the shadows' metadata and the saved playlist
 * file can outlive a screen, so setUp resets what the assertions depend on.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtano.straykids.CacheItem.CacheItemState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInHost;

/** The Audio285108 screen from the dashboard's tap onward, on real player and cache services. */
@RunWith(RobolectricTestRunner.class)
public class Audio285108Test {
  /**
   * Prefix of the playlist manager's actions; the expected `handled` strings join it to a suffix,
   * e.g. PM + "LOAD".
   */
  private static final String PM = "com.obtano.straykids.Audio285108.PlaylistManager.action.";
  /**
   * Also serves as the cache key and the metadata source key, so the same string ties the row, the
   * cache entry and the shadow tags together.
   */
  private static final String REMOTE = StandInHost.url("/audio/audio285108.wav");
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  /** Rows of the expanded list: the feed's three episodes, then the asset, the remote file and the live stream. */
  private static final int ASSET = 3, REMOTE_ROW = 4, LIVE = 5;
  /** Context menu groups: ringtone 1, notification 2, alarm 3, share 4, track info 6, play 14, ... */
  private static final int SHARE = 4, INFO = 6, PLAY = 14;

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppServices services = new AppServices();
  /**
   * The same list object as the services', so entries recorded by the services appear here without
   * copying.
   */
  private final List<String> handled = services.handled;
  private AudioService audio;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Started before anything opens because the first open fetches the feed from this host; the
    // refresh test stops it and starts it again.
    StandInHost.start();
    // The current playlist is static and would carry over from an earlier test, so the first open
    // would then not begin with LOAD as the tests expect.
    Audio285108_PlaylistManager.setCurrentPlaylist(null);
    // AsyncTasks then run at once on the calling thread, so their results are in place when a pump
    // or click returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Every source reports a 60 000 ms duration and a 10 ms preparation delay, which is why tests
    // wait for isPlaying and why a seek to 2000 ms lands inside the track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    // Every descriptor (the bundled asset's) reads as the source "asset".
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    audio = services.bindPlayer();
    cache = services.bindCache();
  }

  /** Taps the screen's item on the dashboard, starts the screen with the intent the tap sends and runs what it starts. */
  private ActivityController<Audio285108> open() throws Exception {
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
    grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    ActivityController<Audio285108> screen =
        Robolectric.buildActivity(Audio285108.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    // Without this pump, the LOAD and EXPAND the screen starts would still be pending when the
    // caller asserts on the list.
    pump();
    return screen;
  }

  /** Runs what the app has started until nothing more is. */
  private void pump() throws Exception {
    services.until(() -> true);
  }

  private static void idleFor(long ms) {
    // Moves the paused main looper's clock forward, so delayed posts such as the elapsed-time
    // blink and the playback position advance.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static RecyclerView list(Audio285108 screen) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Raw ints read as MeasureSpecs of mode UNSPECIFIED; laying out a 4000-pixel-tall list gives
    // all six rows a view holder, since findViewHolderForAdapterPosition returns null for unlaid
    // rows.
    list.measure(1000, 4000);
    list.layout(0, 0, 1000, 4000);
    return list;
  }

  private static AudioItem item(Audio285108 screen, int position) {
    return ((AudioListAdapter) list(screen).getAdapter()).getItem(position);
  }

  private static String row(Audio285108 screen, int position) {
    return text(list(screen).findViewHolderForAdapterPosition(position).itemView, R.id.audio_row_title);
  }

  /** The text of a view, or null while it is hidden. */
  private static String text(View root, int id) {
    TextView view = (TextView) root.findViewById(id);
    // Both INVISIBLE and GONE give null, so assertNull on a field means only that it is not
    // visible.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** A field of the track-info dialog on screen. */
  private static String info(int id) {
    // Always the newest dialog, which is why a dialog is closed and removed before the next
    // lookup.
    return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
  }

  private static boolean shown(Audio285108 screen, int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(Audio285108 screen, int id) throws Exception {
    screen.findViewById(id).performClick();
    pump();
  }

  private static MenuItem option(Audio285108 screen, int id) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  /** Chooses an item of the options menu (the toolbar's). */
  private static void choose(Audio285108 screen, int id) {
    ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
  }

  /** Builds row n's context menu as a long press does (the screen's entries, then the list's) and picks the entry of that group. */
  private static void pick(Audio285108 screen, int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // createContextMenu walks up the view's parents, so the activity's registered entries are
    // added before the list's own.
    list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Matches on group, not item id; the first entry of that group wins.
      if (menu.getItem(i).getGroupId() == group) {
        // Dispatches straight to the activity, so the test does not depend on how the menu routes
        // selections.
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no entry of group " + group);
  }

  /** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it, so it is removed too. */
  private static void close(Audio285108 screen) {
    answer(DialogInterface.BUTTON_POSITIVE);
    screen.removeDialog(2);
  }

  /** Answers a permission request as the system does. */
  private static void grant(Audio285108 screen, int requestCode) {
    // The special "who" string routes the result to onRequestPermissionsResult; the names and
    // results arrays are parallel, one entry here, granted.
    shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
        new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
  }

  private static void answer(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // The click posts work to the main looper; idling runs it so the dialog's effect is visible on
    // return.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listIsExpandedOnTheFirstStartAndLoadedFromTheSavedFileLater() throws Exception {
    ActivityController<Audio285108> first = open();
    // Three feed episodes plus the asset, the remote file and the live stream give six rows.
    assertEquals(6, list(first.get()).getAdapter().getItemCount());
    assertEquals("audio285108 episode 1", row(first.get(), 0));
    assertEquals("Chime", row(first.get(), ASSET));
    // With no saved file yet, LOAD finds nothing and EXPAND builds the list from the feed.
    assertEquals("[" + PM + "LOAD, " + PM + "EXPAND]", handled.toString());
    // The expansion writes the file that the next start loads from.
    assertTrue(new File(app.getFilesDir(), "Audio285108_playlist.json").exists());
    first.pause().stop().destroy();
    pump();

    handled.clear();
    // The file is kept but the in-memory playlist is cleared, as after the process has ended.
    Audio285108_PlaylistManager.setCurrentPlaylist(null);
    ActivityController<Audio285108> later = open();
    // This time the list comes from the file, so SAVE follows LOAD and no EXPAND is needed.
    assertEquals("[" + PM + "LOAD, " + PM + "SAVE]", handled.toString());
    assertEquals(6, list(later.get()).getAdapter().getItemCount());
    assertEquals("Live Station", row(later.get(), LIVE));

    // Back from another screen, the saved list is loaded again.
    handled.clear();
    later.pause().stop().restart();
    pump();
    // Stopping saves, and the restart loads and saves again.
    assertEquals("[" + PM + "SAVE, " + PM + "LOAD, " + PM + "SAVE]", handled.toString());
  }

  @Test
  public void refreshExpandsAgainWithItsProgressShownWhileItRuns() throws Exception {
    Audio285108 screen = open().get();
    handled.clear();
    // The reference is kept so the action view's expanded state can be read before and after the
    // refresh runs.
    MenuItem refresh = option(screen, R.id.refresh);
    choose(screen, R.id.refresh);
    // Checked before pumping: the progress view is expanded while the expansion is still queued.
    assertTrue(refresh.isActionViewExpanded());
    pump();
    assertEquals("[" + PM + "EXPAND]", handled.toString());
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(6, list(screen).getAdapter().getItemCount());

    // With the feed's host gone the expansion fails: the progress ends, the rows and the saved file stay.
    File saved = new File(app.getFilesDir(), "Audio285108_playlist.json");
    byte[] before = Files.readAllBytes(saved.toPath());
    // start() returns the host, which is stopped at once so the feed cannot be fetched.
    StandInHost.start().stop();
    try {
      choose(screen, R.id.refresh);
      pump();
    } finally {
      // Started again even if the refresh throws, so the rest of the test has a reachable host.
      StandInHost.start();
    }
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(6, list(screen).getAdapter().getItemCount());
    assertEquals("audio285108 episode 1", row(screen, 0));
    // Byte equality shows that the failed expansion did not rewrite the saved list.
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
  }

  /** The visibilities the elapsed time shows over two seconds. */
  private static Set<Integer> blinking(Audio285108 screen) {
    Set<Integer> seen = new HashSet<>();
    // Eight samples at 250 ms cover two seconds; a steady view yields one value, a blinking one
    // two.
    for (int i = 0; i < 8; i++) {
      idleFor(250);
      seen.add(screen.findViewById(R.id.time_current).getVisibility());
    }
    return seen;
  }

  @Test
  public void controlsDriveTheServiceAndFollowItsState() throws Exception {
    ActivityController<Audio285108> controller = open();
    Audio285108 screen = controller.get();
    click(screen, R.id.play);
    // The play click returns before the 10 ms preparation ends, so the test waits for the service.
    services.until(audio::isPlaying);
    assertEquals("audio285108 episode 1", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
    assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    // Only 0, View.VISIBLE, is seen: the time stays lit while playing.
    assertEquals("[0]", blinking(screen).toString());

    click(screen, R.id.pause);
    assertTrue(audio.isPaused());
    assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    // Paused, the time alternates between visible and another visibility.
    assertEquals(2, blinking(screen).size());

    click(screen, R.id.play);
    services.until(audio::isPlaying);
    assertEquals("[0]", blinking(screen).toString());

    click(screen, R.id.next);
    services.until(audio::isPlaying);
    assertEquals("audio285108 episode 2", audio.getNowPlayingText());
    assertEquals("audio285108 episode 2", text(screen.getWindow().getDecorView(), R.id.track_title));
    click(screen, R.id.prev);
    services.until(audio::isPlaying);
    assertEquals("audio285108 episode 1", audio.getNowPlayingText());

    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // fromUser is true, the case in which the listener seeks the player.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2000, audio.getPosition());
    // 2000 ms shows as 0:02.
    assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

    click(screen, R.id.pause);
    controller.pause().stop().destroy();
    // Once the screen is destroyed its timer no longer toggles the view, so one visibility
    // remains.
    assertEquals("a closed screen stops blinking", 1, blinking(screen).size());
  }

  @Test
  public void theMenusStopStopsPlayback() throws Exception {
    Audio285108 screen = open().get();
    pick(screen, ASSET, PLAY);
    services.until(audio::isPlaying);
    assertEquals("Chime", audio.getNowPlayingText());
    choose(screen, R.id.stop);
    pump();
    // The toolbar option stops the player, not just pauses it.
    assertTrue(audio.isStopped());
    assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    // The elapsed time is reset to the start.
    assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
  }

  @Test
  public void whileTheServicePlaysAnotherListOnlyThisListsSelectionMoves() throws Exception {
    Audio285108 screen = open().get();
    // A one-track list of the remote file, distinct from the screen's list.
    Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] {REMOTE},
        new String[] {"Other"}, new String[] {""}, new String[] {"remote"}).build();
    audio.setPlaylist(other);
    // Started through onStartCommand so the player runs the other list without the screen's
    // involvement.
    audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.obtano.straykids.extra.TRACK_INDEX", 0), 0, 1);
    services.until(audio::isPlaying);
    // Its broadcasts are not this screen's.
    assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

    // While another list plays, next moves only this screen's selection, which is why the
    // now-playing text stays "Other".
    click(screen, R.id.next);
    click(screen, R.id.next);
    assertEquals("Other", audio.getNowPlayingText());
    click(screen, R.id.play);
    // isPlaying is already true for the other list, so the wait also requires the playlist to have
    // changed.
    services.until(() -> audio.isPlaying() && audio.getPlaylist() != other);
    // Play switches the player to this list at the selection the two nexts moved to, expected here
    // to be episode 2.
    assertEquals("audio285108 episode 2", audio.getNowPlayingText());
    assertTrue(shown(screen, R.id.pause));
  }

  @Test
  public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
    ActivityController<Audio285108> first = open();
    click(first.get(), R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(first.get(), R.id.indicator_repeat);
    // The repeat indicator's first click sets repeating the current track, per the toast and the
    // mode.
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    // The options menu overrides the indicator's choice with repeating all.
    choose(first.get(), R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    first.pause().stop().destroy();

    Audio285108 later = open().get();
    // The reopened screen shows the modes from before the restart in both its menu and the player.
    assertTrue(option(later, R.id.shuffle_mode_on).isChecked());
    assertTrue(option(later, R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
  }

  @Test
  public void trackInfoShowsAnAssetsAndARemoteFilesTagsAndALiveStreamsStatus() throws Exception {
    // "asset" matches the descriptor transform in setUp, so these tags reach the bundled asset's
    // lookup.
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
    ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    Audio285108 screen = open().get();
    handled.clear();

    pick(screen, ASSET, INFO);
    pump();
    assertEquals("Chime", info(R.id.title_text));
    assertEquals("Bell Choir", info(R.id.artist_text));
    // The asset has no album tag, so the field is hidden.
    assertNull(info(R.id.album_text));
    assertEquals("A bundled tone", info(R.id.description_text));
    close(screen);

    pick(screen, REMOTE_ROW, INFO);
    pump();
    assertEquals("Remote Tone", info(R.id.title_text));
    assertNull(info(R.id.artist_text));
    assertEquals("Tones", info(R.id.album_text));
    assertEquals("2026", info(R.id.year_text));
    close(screen);

    pick(screen, LIVE, INFO);
    pump();
    // (?s) lets the dot match line breaks; the title joins the row's name with the stream's own
    // title.
    assertTrue(info(R.id.title_text), info(R.id.title_text).matches("(?s)Live Station\\s+Stand-in Station - Tone .*"));
    assertTrue(info(R.id.shoutcast_text), info(R.id.shoutcast_text).startsWith("Stream is online"));
    assertNull(info(R.id.artist_text));
    // A lookup leaves the playlist alone: nothing is expanded or saved.
    assertEquals("[]", handled.toString());
  }

  @Test
  public void trackInfoErrorPathsShowWhatIsKnownOrSaySo() throws Exception {
    Audio285108 screen = open().get();
    // An asset that cannot be opened shows the item's own fields.
    item(screen, ASSET).url = "missing.wav";
    pick(screen, ASSET, INFO);
    pump();
    assertEquals("Chime", info(R.id.title_text));
    assertEquals("A bundled tone", info(R.id.description_text));
    assertNull(info(R.id.artist_text));
    close(screen);

    // A live stream whose status cannot be read is remembered as bad and shown without status.
    String dead = "http://localhost:1/live";
    // Nothing listens on port 1 of localhost, so reading the status fails.
    item(screen, LIVE).url = dead;
    pick(screen, LIVE, INFO);
    pump();
    assertEquals("Live Station", info(R.id.title_text));
    assertNull(info(R.id.shoutcast_text));
    assertEquals(dead, screen.lastBadStatusUrl);

    // With no track to describe, the lookup dialog closes with an error.
    screen.showDialog(3);
    pump();
    assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionPaths() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager ops = (AppOpsManager) app.getSystemService(AppOpsManager.class);
    // Write-settings access is errored, so the ringtone path must first ask for it.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    Audio285108 screen = open().get();

    // The ringtone needs the write-settings screen first, then the storage permission.
    pick(screen, ASSET, 1);
    // Accepting the explanation opens the system's write-settings screen for a result.
    answer(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    assertEquals("package:com.obtano.straykids", settings.getDataString());
    // Access is allowed before the result arrives, so the screen sees it granted and goes on to
    // the storage request with code 1.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    // The shadow's grant is what permission checks read; the faked result alone would not change
    // them.
    shadowOf(app).grantPermissions(STORAGE);
    grant(screen, 1);
    pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

    // With both granted, the notification sound is set at once.
    pick(screen, REMOTE_ROW, 2);
    pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

    // The alarm sound asks for storage with a reason first: no sets nothing, yes asks again.
    shadowOf(app).denyPermissions(STORAGE);
    // With the rationale flag set, the screen explains before asking.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(screen, ASSET, 3);
    // Declining ends the flow, so no alarm sound is set.
    answer(DialogInterface.BUTTON_NEGATIVE);
    pump();
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    pick(screen, ASSET, 3);
    answer(DialogInterface.BUTTON_POSITIVE);
    // Accepting the explanation sends the storage request with code 3.
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    grant(screen, 3);
    pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

    // A live stream cannot be set.
    shadowOf(app).grantPermissions(STORAGE);
    pick(screen, LIVE, 2);
    assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    // No service is started for the live row.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void shareSendsTheTextTheScreenBuilds() throws Exception {
    Audio285108 screen = open().get();
    choose(screen, R.id.share);
    // With nothing playing, the text names only the app.
    assertEquals("Listening to " + app.getString(R.string.app_name),
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    pick(screen, REMOTE_ROW, PLAY);
    services.until(audio::isPlaying);
    choose(screen, R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    // While a track plays, the text carries its title and URL.
    assertEquals("Listening to Remote Tone " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

    pick(screen, LIVE, SHARE);
    // A row's own share uses that row's title and URL without playing it.
    assertEquals("Listening to Live Station " + StandInHost.url("/live"),
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadsReachTheCacheServiceAndTheCopyPlays() throws Exception {
    Audio285108 screen = open().get();
    pick(screen, REMOTE_ROW, 12);
    // Waits until the cache reports the remote file as downloaded.
    services.until(() -> cache.getStatus(REMOTE) == CacheItemState.DOWNLOADED);
    File copy = new File(cache.getFilePath(REMOTE));
    // Longer than 44 bytes, the size of a canonical WAV header, so audio data was written too.
    assertTrue(copy.length() > 44);
    // The download does not start playback.
    assertTrue(audio.isStopped());

    pick(screen, REMOTE_ROW, 19);
    services.until(() -> !copy.exists());
    // The copy is gone and the item is no longer marked saved.
    assertFalse(cache.getItem(REMOTE).saved);

    pick(screen, REMOTE_ROW, 11);
    services.until(audio::isPlaying);
    assertTrue(copy.exists());
    // This pick plays the downloaded copy again present on disk, not a stream.
    assertFalse(audio.isStreaming());
    assertEquals("Remote Tone", audio.getNowPlayingText());

    // Back to the start rewinds the player and the stored position.
    idleFor(1000);
    assertTrue(audio.getPosition() > 0);
    // A non-zero stored position, so resetting it to 0 can be checked too.
    cache.setItemValue(REMOTE, 1234);
    pick(screen, REMOTE_ROW, 18);
    // The rewind is posted, so the looper is idled before reading the positions.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, audio.getPosition());
    assertEquals(0, cache.getItem(REMOTE).value);

    // Cancel reaches the downloader of a running download.
    cache.setStatus(REMOTE, CacheItemState.DOWNLOADING);
    pick(screen, REMOTE_ROW, 13);
    // The cancel goes to the downloader as a started service carrying the source URL.
    Intent cancel = shadowOf(app).getNextStartedService();
    assertEquals("com.obtano.straykids.FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(REMOTE, cancel.getStringExtra("com.obtano.straykids.extra.FROM_URI"));
  }

  @Test
  public void cacheStatesFollowThePlayerAndLostCopiesAreUnmarked() throws Exception {
    ActivityController<Audio285108> controller = open();
    String episode = item(controller.get(), 0).url;
    pick(controller.get(), REMOTE_ROW, PLAY);
    services.until(audio::isPlaying);
    // Stale state is planted on an episode that is neither playing nor downloaded.
    cache.setStatus(episode, CacheItemState.PLAYING);
    cache.setItemSaved(episode, true);

    controller.pause().stop().restart();
    pump();
    // The remote row is still playing from the network, so the restart marks it STREAMING.
    assertEquals(CacheItemState.STREAMING, cache.getStatus(REMOTE));
    // The episode is not what the player holds, so it becomes STOPPED and, having no copy, loses
    // its saved mark.
    assertEquals(CacheItemState.STOPPED, cache.getStatus(episode));
    assertFalse(cache.getItem(episode).saved);

    click(controller.get(), R.id.pause);
    controller.pause().stop().restart();
    pump();
    // After a pause, the restart reports the same row as PAUSED.
    assertEquals(CacheItemState.PAUSED, cache.getStatus(REMOTE));
  }
}
