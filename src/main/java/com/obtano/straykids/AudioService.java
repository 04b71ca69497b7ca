/*
 * Plays the playlist's current track on one MediaPlayer at a time. play, or a cache broadcast,
 * chooses an index. startItem then releases the old player, points a new one at the asset, the
 * cached copy or the url, and prepares it asynchronously. onPrepared, onCompletion and onError
 * decide what happens next. Every state change goes through setState, which mirrors the state into
 * the playlist and broadcasts it with the current item. No command does anything until setPlaylist
 * has supplied a playlist.
 */
package com.obtano.straykids;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of the playlist it is handed on android.media.MediaPlayer: a bundled asset, a
 * cached copy, a remote file or a live stream. The screens bind to it, hand it their playlist and
 * send it the actions of its getters; it reports back by broadcast.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Playing, Preparing, Paused, Stopped }

  static final String ACTION_PLAY = "com.obtano.straykids.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.obtano.straykids.audio.action.PAUSE";
  static final String ACTION_STOP = "com.obtano.straykids.audio.action.STOP";
  static final String ACTION_PREVIOUS = "com.obtano.straykids.audio.action.PREVIOUS";
  static final String ACTION_NEXT = "com.obtano.straykids.audio.action.NEXT";
  static final String EXTRA_TRACK_INDEX = "com.obtano.straykids.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.obtano.straykids.extra.PLAYER_TYPE";
  static final String EXTRA_AUTOPLAY = "com.obtano.straykids.extra.AUTOPLAY";
  static final String EXTRA_FROM_URI = "com.obtano.straykids.extra.FROM_URI";

  /** Consecutive tracks that failed to play; the screens clear it before each command. */
  int errorCount;
  private boolean queueCurrent;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  /**
   * True only between onPrepared and the next releasePlayer, and it guards every call that needs a
   * prepared player.
   */
  private boolean prepared;
  /**
   * Set by startItem, and true when the data source is the url itself.
   */
  private boolean streaming;
  private int playerType;
  private PlaybackState state = PlaybackState.Stopped;
  private BroadcastReceiver cacheReceiver;

  /** Starts an item that the cache reports downloaded or already held, when AUTOPLAY asks for it. */
  private class CacheReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Downloads started without AUTOPLAY, or for a URL that is not in the playlist, are ignored.
      if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && playlist != null) {
        int index = playlist.indexOfUrl(intent.getStringExtra(EXTRA_FROM_URI));
        if (index != -1) {
          // Restarts the track even if it is already playing, and startItem then finds the cached
          // copy if its file exists.
          startItem(index);
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter = new IntentFilter("com.obtano.straykids.AudioCache.broadcast.DOWNLOADED");
    filter.addAction("com.obtano.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    cacheReceiver = new CacheReceiver();
    registerReceiver(cacheReceiver, filter);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(cacheReceiver);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent matches no action and does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // A PLAY without the extra keeps the last player type.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
    } else if (ACTION_PAUSE.equals(action)) {
      // Only a playing track pauses. A PAUSE while Preparing is dropped, and onPrepared will still
      // start playback.
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
      // The playlist moves first, then startItem loads whatever index it settled on. NEXT passes
      // MANUAL where onCompletion passes END_OF_TRACK.
      playlist.previous();
      startItem(playlist.getCurrentIndex());
    } else if (ACTION_NEXT.equals(action) && playlist != null) {
      playlist.next(Playlist.PlaylistAdvance.MANUAL);
      startItem(playlist.getCurrentIndex());
    }
    // With START_NOT_STICKY, a service the system kills is not recreated until the next command
    // arrives.
    return START_NOT_STICKY;
  }

  /**
   * Index -1 means the playlist's current track (or the first). A paused track resumes; the
   * track already playing or preparing goes on.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (index == -1) {
      // A negative current index becomes 0, the first track.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    // For example, a PLAY for the track that is already Preparing only updates the current index
    // and returns, so the track is not prepared twice. Once the state is Stopped, the same track
    // is reloaded from scratch.
    if (item != null && item.matches(currentItem) && state != PlaybackState.Stopped) {
      playlist.setCurrentIndex(index);
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    startItem(index);
  }

  private void startItem(int index) {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      stop();
      return;
    }
    // The old player is released before the new one is created, so at most one player exists at a
    // time.
    releasePlayer();
    // The index and currentItem are set before setState, so the STATE_CHANGED broadcast and the
    // playlist's rows name the new track.
    playlist.setCurrentIndex(index);
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String cached = item.isCacheable() ? cachedPath(item.url) : null;
      // Live streams and feeds always stream and assets never do. A remote file streams only when
      // it has no cached copy.
      streaming = !item.isAsset() && cached == null;
      if (item.isAsset()) {
        String folder = playlist.folder;
        // For example, folder "music" and url "a.mp3" open "music/a.mp3", and an empty folder
        // opens plain "a.mp3".
        try (AssetFileDescriptor fd = getAssets().openFd(
            folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)) {
          // MediaPlayer no longer needs the caller's descriptor once setDataSource returns, so
          // try-with-resources may close it straight away.
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
      } else {
        player.setDataSource(cached != null ? cached : item.url);
      }
      setState(PlaybackState.Preparing);
      broadcast(new Intent("com.obtano.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED")
          .putExtra("com.obtano.straykids.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
      broadcast(new Intent("com.obtano.straykids.broadcast.TRACK_CHANGED"));
      // Preparation finishes later, in onPrepared or onError, and nothing plays until then.
      player.prepareAsync();
    } catch (Exception e) {
      e.printStackTrace();
      fail();
    }
  }

  /** The cached copy of a remote file, at the path the cache gives it, or null when there is none. */
  private String cachedPath(String url) {
    // EMPTY works here because generatePath depends only on the url and the static cacheDir.
    File copy = new File(AudioCacheMap.EMPTY.generatePath(url));
    // While cacheDir is still empty, generatePath gives a bare name relative to the working
    // directory, so the length check rules it out.
    return AudioCacheMap.cacheDir.length() > 0 && copy.exists() ? copy.getPath() : null;
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  private void fail() {
    // currentItem is kept, so the message still names the failed track. stop() has already
    // broadcast Stopped by the time ERROR goes out.
    errorCount++;
    stop();
    broadcast(new Intent("com.obtano.straykids.broadcast.ERROR").putExtra("com.obtano.straykids.extra.ERROR_MESSAGE",
        getString(R.string.audio_error_playing, getNowPlayingText())));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    // Cleared on every release, so getPosition, getDuration and seekTo never touch a released or
    // unprepared player.
    prepared = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // A successful prepare ends the run of failures.
    errorCount = 0;
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** The end of a track moves on as the repeat mode says, or stops past the last track. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (playlist != null) {
      playlist.next(Playlist.PlaylistAdvance.END_OF_TRACK);
    }
    // Without a playlist, startItem(-1) finds no item and stops.
    startItem(playlist != null ? playlist.getCurrentIndex() : -1);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and move on to the next track.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The state is mirrored into the playlist, where AudioListAdapter reads it for its rows.
      playlist.playbackState = newState;
    }
    broadcast(new Intent("com.obtano.straykids.broadcast.STATE_CHANGED")
        .putExtra("com.obtano.straykids.extra.STATE", newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType)
        .putExtra("com.obtano.straykids.extra.CURRENT_ITEM", currentItem));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPreparing() {
    return state == PlaybackState.Preparing;
  }

  /** True while the track plays over the network rather than from an asset or the cache. */
  public boolean isStreaming() {
    // The streaming flag outlives stop(), so the player check makes this false once playback has
    // stopped.
    return streaming && player != null;
  }

  public boolean hasTrack() {
    // currentItem survives stop() and fail(), so this stays true once the first track has started.
    return currentItem != null;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    if (currentItem == null) {
      return "";
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
  }

  /** Position in ms, or -1 without a prepared track. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int ms) {
    // Ignored until a track is prepared. The broadcast carries the requested position.
    if (prepared) {
      player.seekTo(ms);
      broadcast(new Intent("com.obtano.straykids.broadcast.POSITION_CHANGED")
          .putExtra("com.obtano.straykids.extra.SEEK_POSITION", ms));
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setQueueCurrent(boolean queueCurrent) {
    this.queueCurrent = queueCurrent;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a playlist, the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
