/*
 * Tests AudioCacheService as a screen drives it, both by calling onStartCommand directly with
 * DOWNLOAD and DELETE intents that carry FROM_URI and by calling its bound methods. Results are
 * read back through getStatus, the item's fields and the count of each broadcast the service sent
 * through the application. download() waits for a status outside QUEUED and DOWNLOADING before the
 * test asserts on it.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obtano.straykids.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInHost;

/** The download cache as a screen drives it: AudioCacheService's intents and bound API. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String TONE = StandInHost.url("/audio/cache-tone.wav");

  private final AppServices services = new AppServices();
  private Application app;
  private AudioCacheService cache;
  /**
   * Raised before every command, so each start request carries a new id.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    StandInHost.start();
    app = RuntimeEnvironment.getApplication();
    cache = services.bindCache();
  }

  private void command(String action, String fromUri) {
    Intent intent = new Intent("com.obtano.straykids.AudioCache.action." + action);
    // The action and extra names are written out in full here, so a renamed constant in the
    // service shows up as a failing test.
    cache.onStartCommand(intent.putExtra("com.obtano.straykids.extra.FROM_URI", fromUri), 0, ++startId);
  }

  private long sent(String action) {
    // Counts every matching broadcast since the test began, so counts only grow within a test.
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> i.getAction().equals("com.obtano.straykids.AudioCache.broadcast." + action)).count();
  }

  private void download(String fromUri) throws Exception {
    command("DOWNLOAD", fromUri);
    // QUEUED and DOWNLOADING are the only states the wait treats as unfinished.
    services.until(() -> cache.getStatus(fromUri) != CacheItemState.QUEUED
        && cache.getStatus(fromUri) != CacheItemState.DOWNLOADING);
  }

  @Test
  public void downloadLeavesTheFileInTheCacheAndMarksItSaved() throws Exception {
    download(TONE);
    assertEquals(CacheItemState.DOWNLOADED, cache.getStatus(TONE));
    assertTrue(cache.getItem(TONE).saved);
    File file = new File(cache.getFilePath(TONE));
    assertEquals(new File(cache.getCachePath()), file.getParentFile());
    assertTrue(file.length() > 44);
    // Exactly one DOWNLOADED broadcast is sent for a single download.
    assertEquals(1, sent("DOWNLOADED"));
  }

  @Test
  public void secondDownloadAnswersAlreadyInCache() throws Exception {
    download(TONE);
    command("DOWNLOAD", TONE);
    assertEquals(1, sent("ALREADY_IN_CACHE"));
    // A cached URL is answered with ALREADY_IN_CACHE and must start no further service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    download(TONE);
    File file = new File(cache.getFilePath(TONE));
    command("DELETE", TONE);
    services.until(() -> sent("DELETED") == 1);
    assertFalse(file.exists());
    assertFalse(cache.isCached(TONE));
  }

  @Test
  public void cancellingARunningDownloadEndsCancelled() throws Exception {
    // The stand-in's files arrive at once, so this source trickles a long file until it is dropped.
    HttpServer trickling = HttpServer.create(new InetSocketAddress("localhost", 0), 1);
    trickling.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
      exchange.sendResponseHeaders(200, 1000000);
      try (OutputStream body = exchange.getResponseBody()) {
        for (int i = 0; i < 1000; i++) {
          body.write(new byte[1000]);
          body.flush();
          Thread.sleep(10);
        }
      } catch (IOException | InterruptedException dropped) {
        exchange.close();
      }
    });
    trickling.start();
    String slow = "http://localhost:" + trickling.getAddress().getPort() + "/audio/slow.wav";
    try {
      command("DOWNLOAD", slow);
      services.until(() -> cache.getStatus(slow) == CacheItemState.DOWNLOADING);
      // Cancels through the bound method rather than an intent; the partial file must be removed
      // as well.
      cache.cancelDownload(slow);
      services.until(() -> cache.getStatus(slow) != CacheItemState.DOWNLOADING);
      assertEquals(CacheItemState.CANCELLED, cache.getStatus(slow));
      assertFalse(new File(cache.getFilePath(slow)).exists());
    } finally {
      trickling.stop(0);
    }
  }

  @Test
  public void switchCacheSavesTheMapAndANewServiceLoadsItAgain() throws Exception {
    // Each switch loads a map and sends LOADED, and leaving a map saves it and sends SAVED. The
    // second cache starts without the tone, and a freshly bound service switching back to the
    // first map must find the downloaded tone again.
    cache.switchCache("first_cache.dat");
    services.until(() -> sent("LOADED") == 1);
    download(TONE);
    cache.switchCache("second_cache.dat");
    services.until(() -> sent("LOADED") == 2);
    assertEquals(1, sent("SAVED"));
    assertFalse(cache.hasItem(TONE));

    cache = services.bindCache();
    cache.switchCache("first_cache.dat");
    services.until(() -> cache.hasItem(TONE));
    assertTrue(cache.isCached(TONE));
    assertEquals(CacheItemState.DOWNLOADED, cache.getStatus(TONE));
  }

  @Test
  public void htmlOrErrorResponsesEndInError() throws Exception {
    // An HTML page and a missing file must both end in ERROR, each with its own ERROR broadcast,
    // and the missing file must not count as cached.
    String html = StandInHost.url("/7.html");
    String missing = StandInHost.url("/audio/missing.mp3");
    download(html);
    download(missing);
    assertEquals(CacheItemState.ERROR, cache.getStatus(html));
    assertEquals(CacheItemState.ERROR, cache.getStatus(missing));
    assertFalse(cache.isCached(missing));
    assertEquals(2, sent("ERROR"));
  }
}
