/*
 * Tests AudioService against a four-track playlist of remote URLs titled A to D, each registered
 * with a 1000 ms duration and a 10 ms preparation delay in ShadowMediaPlayer. Commands are sent by
 * calling onStartCommand as the screens do, and the main looper is then advanced so the shadow
 * player prepares, plays or reaches the end of a track. Results are read from the service's
 * getters, the playlist's current index and the broadcasts the application has recorded.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String[] URLS = {StandInHost.url("/audio/a.wav"), StandInHost.url("/audio/b.wav"),
      StandInHost.url("/audio/c.wav"), StandInHost.url("/audio/d.wav")};
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    for (String url : URLS) {
      // A 1000 ms duration means the 1100 ms idle in the repeat test passes the end of the track.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 10));
    }
    playlist = new Playlist.PlaylistExpander("list", "List").addTracks(URLS, new String[] {"A", "B", "C", "D"},
        new String[] {"", "", "", ""}, new String[] {"remote", "remote", "remote", "remote"}).build();
    service = Robolectric.buildService(AudioService.class).create().get();
    service.setPlaylist(playlist);
  }

  /** Sends a command as the screens do, then lets the player shadow run for ms. */
  private void send(String action, int trackIndex, long ms) {
    // An explicit intent aimed at the service class, with the action passed from the service's own
    // action getters.
    Intent intent = new Intent(action, null, service, service.getClass());
    // A negative index sends no TRACK_INDEX extra, as used for pause, stop, next and previous.
    if (trackIndex >= 0) {
      intent.putExtra("com.obtano.straykids.extra.TRACK_INDEX", trackIndex);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private List<String> extras(String action, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        // String.valueOf turns enum or number extras into text, so whole lists can be compared as
        // one string.
        values.add(String.valueOf(intent.getExtras().get(extra)));
      }
    }
    return values;
  }

  @Test
  public void playsItemNPreparingThenPlaying() {
    // 50 ms covers the 10 ms preparation delay, so both the Preparing and Playing states are
    // broadcast. A remote URL counts as streaming.
    send(service.getPlayAction(), 2, 50);
    assertEquals("[Preparing, Playing]",
        extras("com.obtano.straykids.broadcast.STATE_CHANGED", "com.obtano.straykids.extra.STATE").toString());
    assertEquals("[C]", extras("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED",
        "com.obtano.straykids.extra.NOW_PLAYING_TEXT").toString());
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying() && service.isStreaming());
  }

  @Test
  public void pauseResumesOnPlayAndStopEnds() {
    // A second play for the same index after a pause must resume at the paused position. Stop must
    // report the position as -1.
    send(service.getPlayAction(), 1, 50);
    send(service.getPauseAction(), -1, 500);
    assertTrue(service.isPaused());
    int pausedAt = service.getPosition();
    send(service.getPlayAction(), 1, 0);
    assertTrue(service.isPlaying());
    assertEquals(pausedAt, service.getPosition());
    send(service.getStopAction(), -1, 0);
    assertTrue(service.isStopped());
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void nextAndPreviousFollowTheOrder() {
    // Next from the last index wraps to A, and previous from A wraps back to D. In shuffle mode,
    // four nexts must visit all four tracks, and a next followed by a previous must return to the
    // same track.
    send(service.getPlayAction(), 3, 50);
    send(service.getNextAction(), -1, 50);
    assertEquals("A", service.getNowPlayingText());
    send(service.getPreviousAction(), -1, 50);
    assertEquals("D", service.getNowPlayingText());

    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    HashSet<Integer> visited = new HashSet<>();
    for (int i = 0; i < URLS.length; i++) {
      send(service.getNextAction(), -1, 50);
      visited.add(playlist.getCurrentIndex());
    }
    assertEquals(URLS.length, visited.size());
    int last = playlist.getCurrentIndex();
    send(service.getNextAction(), -1, 50);
    send(service.getPreviousAction(), -1, 50);
    assertEquals(last, playlist.getCurrentIndex());
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() {
    // Each play is left to run for 1100 ms, past the 1000 ms end. ONE_TRACK replays B, ALL_TRACKS
    // wraps from D to A, and OFF stops after D.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1, 1100);
    assertEquals("B", service.getNowPlayingText());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 3, 1100);
    assertEquals("A", service.getNowPlayingText());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 3, 1100);
    assertTrue(service.isStopped());
  }

  @Test
  public void seekToMovesThePosition() {
    send(service.getPlayAction(), 0, 50);
    // The seek must change the position and broadcast it once with the new value.
    service.seekTo(600);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(600, service.getPosition());
    assertEquals("[600]", extras("com.obtano.straykids.broadcast.POSITION_CHANGED",
        "com.obtano.straykids.extra.SEEK_POSITION").toString());
  }

  @Test
  public void cacheAutoplayStartsTheCachedCopy() throws IOException {
    // Builds a separate cache service and registers an empty file under its generated path as the
    // saved copy of the third URL, with its own media info so the player can open it. Called with
    // false as its last argument, download leaves the player stopped. Called with true, it starts
    // that copy at index 2 as a local, non-streaming play.
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    String path = cache.generatePath(URLS[2]);
    new File(path).getParentFile().mkdirs();
    assertTrue(new File(path).createNewFile());
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 10));
    cache.setItemPath(URLS[2], path);
    cache.setItemSaved(URLS[2], true);

    cache.download(URLS[2], false, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertTrue(service.isStopped());
    cache.download(URLS[2], false, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying() && !service.isStreaming());
  }

  @Test
  public void unplayableSourceEndsInError() {
    String bad = StandInHost.url("/audio/missing.mp3");
    // addException makes opening this source throw. The service must stop, count one error and
    // broadcast a message that names the track's title.
    ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("no such file"));
    service.setPlaylist(new Playlist.PlaylistExpander("bad", "Bad").addTracks(new String[] {bad},
        new String[] {"Missing"}, new String[] {""}, new String[] {"remote"}).build());
    send(service.getPlayAction(), 0, 50);
    assertTrue(service.isStopped());
    assertEquals(1, service.errorCount);
    assertEquals("[Could not play Missing]", extras("com.obtano.straykids.broadcast.ERROR",
        "com.obtano.straykids.extra.ERROR_MESSAGE").toString());
  }
}
