/*
 * Sits between the app and Robolectric's record of started services. It creates the player and
 * cache services and registers their binders for the screens' bind intents. It then drains the
 * started-service queue and calls each target's command or handler on the test thread. Binding
 * must come first, because deliver calls into player and cache directly. A single startId counter
 * numbers every command across all services, and one downloader instance is kept so that its state
 * carries over between intents.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services Robolectric leaves idle: each intent the app starts goes to the bound player or
 * cache, to one FileDownloader, or to a new IntentService that handles it at once.
 */
final class AppServices {
  private final Application app = RuntimeEnvironment.getApplication();
  /** The action of every intent handed on, in order (null where it has none). */
  final List<String> started = new ArrayList<>();
  /** The actions handed to IntentServices: the playlist managers, SetRingtoneService, the cache's saver and loader. */
  final List<String> handled = new ArrayList<>();
  AudioService player;
  AudioCacheService cache;
  private FileDownloader downloader;
  private int startId;

  /** A new player, reached by the screens' bind intent. */
  AudioService bindPlayer() {
    player = Robolectric.buildService(AudioService.class).create().get();
    bind(new Intent("com.obtano.straykids.audio.action.START", null, app, AudioService.class), player.onBind(null));
    return player;
  }

  /** A new cache, reached by the screens' bind intent. */
  AudioCacheService bindCache() {
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    return cache;
  }

  private void bind(Intent intent, IBinder binder) {
    // Later bindService calls with this intent receive this binder directly.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
  }

  /** Hands every intent started so far to its service, as the system would, then runs the main looper for 20 ms. */
  void deliver() throws Exception {
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      started.add(next.getAction());
      // The target class is resolved by name so it can be compared and, for an IntentService,
      // built.
      Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
      if (type == AudioService.class) {
        player.onStartCommand(next, 0, ++startId);
      } else if (type == AudioCacheService.class) {
        if (next.getAction() != null) { // Robolectric lists the screens' bind intent too; a bind runs no command
          cache.onStartCommand(next, 0, ++startId);
        }
      } else if (type == FileDownloader.class) {
        // Created once and reused, so a cancel reaches the same downloader that started the
        // download.
        if (downloader == null) {
          downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        downloader.onStartCommand(next, 0, ++startId);
      } else {
        if (next.getAction() != null) {
          handled.add(next.getAction());
        }
        // onHandleIntent is protected, so it is called by reflection on a fresh service for each
        // intent, and the handler runs synchronously instead of on a worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(type, next).create().get(), next);
      }
    }
    // The idle lets broadcasts, posted callbacks and task results queued by the commands run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Delivers at least once, then on until done holds and nothing more is started; fails after 10 s. */
  void until(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    do {
      // The deadline is checked before each round, so a round that starts in time always runs to
      // its end.
      assertTrue("timed out", System.currentTimeMillis() < end);
      deliver();
      // The pause gives AsyncTask background threads time to finish before the next round.
      Thread.sleep(5);
    } while (!done.getAsBoolean() || shadowOf(app).peekNextStartedService() != null);
  }
}
