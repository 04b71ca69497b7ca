/*
 * Robolectric tests that drive three playlist manager services by calling onHandleIntent with
 * action intents. They read the outcome from the broadcasts the application's shadow records and
 * from each manager's static current playlist. Save and load round-trip a two-track playlist
 * through a file in the app's files directory. Expand replaces a feed entry with the episodes
 * StandInHost lists, and a cancel sent through onStartCommand makes a later expand end with an
 * error.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * All three managers use this one prefix for their extra keys, while action and broadcast names
   * carry each manager's own prefix.
   */
  private static final String EXTRA = "com.obtano.straykids.PlaylistManager.extra.";
  private static final String FILE = "test_playlist.json";
  private final Application app = RuntimeEnvironment.getApplication();

  /** The four track arrays of a screen, served under the ids 1 to 4 (files, titles, descriptions, types). */
  private static final String[][] TRACKS = {
      {"intro.wav", "FEED", StandInHost.url("/live")},
      {"Intro", "Feed", "Live"},
      {"", "", ""},
      {"asset", "feed", "live"}};

  /** The 108 manager reading TRACKS where the screen's R.array ids would be. */
  public static class TrackArraysManager extends Audio285108_PlaylistManager {
    /**
     * Keeps the real assets, metrics and configuration but answers getStringArray from TRACKS,
     * mapping ids 1 to 4 onto rows 0 to 3. Any other id throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Resources getResources() {
      Resources base = super.getResources();
      return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          return TRACKS[id - 1];
        }
      };
    }
  }

  @Before
  public void clearCurrentPlaylists() {
    // The current playlist is set through a static method on each manager class, so without this
    // step a playlist left by one test would be seen by the next.
    Audio285100_PlaylistManager.setCurrentPlaylist(null);
    Audio285108_PlaylistManager.setCurrentPlaylist(null);
    Audio285133_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * Builds a new playlist on every call, so the check after loading compares contents through
   * matches() against an equal but separate instance.
   */
  private static Playlist twoTracks() {
    return new Playlist.PlaylistExpander("list-1", "List").addTracks(
        new String[] {"intro.wav", StandInHost.url("/audio/song.wav")}, new String[] {"Intro", "Song"},
        new String[] {"first", "second"}, new String[] {"asset", "remote"}).build();
  }

  private Intent lastBroadcast(String action) {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Searches from the newest broadcast back, so after two broadcasts of the same action the
    // later one's extras are read. It returns null when no broadcast with that action was sent.
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (action.equals(sent.get(i).getAction())) {
        return sent.get(i);
      }
    }
    return null;
  }

  @Test
  public void saveWritesWhatLoadReadsBack() {
    String prefix = "com.obtano.straykids.Audio285100.PlaylistManager.";
    Audio285100_PlaylistManager manager = Robolectric.buildService(Audio285100_PlaylistManager.class).create().get();
    Audio285100_PlaylistManager.setCurrentPlaylist(twoTracks());
    manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
    assertNotNull(lastBroadcast(prefix + "broadcast.PLAYLIST_SAVED"));

    Audio285100_PlaylistManager.setCurrentPlaylist(null);
    // 86400000 ms is one day, and the file was written moments ago, so it counts as fresh.
    manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    assertEquals(FILE, lastBroadcast(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(Audio285100_PlaylistManager.getCurrentPlaylist().matches(twoTracks()));
  }

  @Test
  public void oldFileIsStaleAndMissingFileNotFound() {
    String prefix = "com.obtano.straykids.Audio285133.PlaylistManager.";
    Audio285133_PlaylistManager manager = Robolectric.buildService(Audio285133_PlaylistManager.class).create().get();
    Audio285133_PlaylistManager.setCurrentPlaylist(twoTracks());
    manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
    // Backdates the file by two days, 172800000 ms. The load that follows carries no
    // MAX_AGE_MILLISECS extra, so the test expects the manager's default age limit to be shorter
    // than that.
    assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));

    manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals("STALE", lastBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    assertEquals("NOT_FOUND", lastBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandTurnsTheFeedEntryIntoItsEpisodesAndSaves() throws Exception {
    StandInHost.start();
    // Replaces the FEED placeholder in the files row with the feed's url, so the manager fetches
    // the feed and expands it into its episodes.
    TRACKS[0][1] = StandInHost.url("/feed/news.xml");
    Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
    placeholder.name = "Audio285108/playlist";
    Audio285108_PlaylistManager.setCurrentPlaylist(placeholder.build());
    TrackArraysManager manager = Robolectric.buildService(TrackArraysManager.class).create().get();

    manager.onHandleIntent(new Intent(Audio285108_PlaylistManager.PM_ACTION_EXPAND)
        .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    // The PLAYLIST_ID reported is the name given to the placeholder before the expand.
    assertEquals("Audio285108/playlist", lastBroadcast(Audio285108_PlaylistManager.PM_PLAYLIST_EXPANDED)
        .getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist expanded = Audio285108_PlaylistManager.getCurrentPlaylist();
    // The five tracks are the asset intro.wav at 0, the feed's three episodes news-1 to news-3 at
    // 1 to 3, and the live entry at 4.
    assertEquals(5, expanded.size());
    assertEquals("intro.wav", expanded.getUri(0));
    assertEquals(StandInHost.url("/audio/news-2.wav"), expanded.getUri(2));
    assertEquals("news episode 2", expanded.getItem(2).title);
    assertTrue(expanded.getItem(4).source.isLiveStream());
    assertNotNull(lastBroadcast(Audio285108_PlaylistManager.PM_PLAYLIST_SAVED));
    assertTrue(new File(app.getFilesDir(), FILE).exists());
  }

  @Test
  public void aCancelBeforeAnExpandEndsItCancelledWithOneError() {
    String prefix = "com.obtano.straykids.Audio285133.PlaylistManager.";
    Audio285133_PlaylistManager manager = Robolectric.buildService(Audio285133_PlaylistManager.class).create().get();
    Audio285133_PlaylistManager.setCurrentPlaylist(twoTracks());
    // The cancel goes in through onStartCommand, not onHandleIntent. The test expects it to take
    // effect before the expand that is handled next, which must then stop at once.
    manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
    manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));

    List<String> errors = new ArrayList<>();
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      if ((prefix + "broadcast.ERROR").equals(sent.getAction())) {
        errors.add(sent.getStringExtra(EXTRA + "STATUS"));
      }
    }
    // The list holds exactly one ERROR broadcast, with status CANCELLED_EXPANDING; any second
    // error would lengthen it and fail the check.
    assertEquals("[CANCELLED_EXPANDING]", errors.toString());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio285133_PlaylistManager.readStatus(manager));
  }
}
