/*
 * Keeps ordered AudioItem rows with a cursor, currentIndex, and moves the cursor with next and
 * previous. Those walk either the row order or a shuffled permutation of row positions that
 * inShuffle draws lazily. PlaylistExpander collects rows from resource arrays, fetching and
 * parsing RSS on the calling thread for feed entries, and build copies them into a new Playlist.
 * PlaylistLoader reads and writes one JSON object holding the fields, modes, cursor and tracks.
 * Expander and loader each keep a volatile state that another thread can move to CANCELLED, and
 * their loops check it between steps.
 */
package com.obtano.straykids;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * A list of tracks with a cursor (the current index), a play order for shuffle, and the modes
 * that decide where the cursor moves. Built by PlaylistExpander, stored by PlaylistLoader.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistUpdateMode { AUTOMATIC }

  /** Why the cursor moves: the user asked for it, or the current track came to its end. */
  public enum PlaylistAdvance { MANUAL, END_OF_TRACK }

  public String id;
  public String name;
  public String creator;
  public String annotation;
  public String info;
  public String image;
  public String category;
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * PlaylistLoader does not write this, so a loaded playlist starts Stopped.
   */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  /**
   * Row positions are what currentIndex, order and every index argument refer to.
   */
  private final List<AudioItem> items = new ArrayList<>();
  /** The shuffled play order (positions of items), or null until shuffle() is first called. */
  private List<Integer> order;
  /**
   * -1 means no current track; every write keeps it at -1 or at a valid row.
   */
  private int currentIndex = -1;

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int position) {
    // An out-of-range position, including -1, gives null instead of throwing.
    return isValidIndex(position) ? items.get(position) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int position) {
    // An invalid position clears the cursor: 5 on a three-row list leaves -1.
    currentIndex = isValidIndex(position) ? position : -1;
  }

  public boolean isValidIndex(int position) {
    return position >= 0 && position < items.size();
  }

  public boolean isCurrentIndex(int position) {
    // -1 never counts as current, even when nothing is current.
    return position != -1 && position == currentIndex;
  }

  public String getUri(int position) {
    AudioItem item = getItem(position);
    return item != null ? item.url : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Returns the first row that AudioItem.matches accepts, or -1.
      if (items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUrl(String url) {
    for (int i = 0; i < items.size(); i++) {
      // Rows without a url are skipped, and a null argument matches nothing.
      if (items.get(i).url != null && items.get(i).url.equals(url)) {
        return i;
      }
    }
    return -1;
  }

  /** Draws a new play order; the rows keep their positions. */
  public void shuffle() {
    order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    // Draws a random permutation; the current row stays current, and only its place in the play
    // order changes.
    Collections.shuffle(order);
  }

  /**
   * The end of a track repeats it under ONE_TRACK, and past the last track it wraps under
   * ALL_TRACKS or leaves no current track. A manual move always wraps.
   */
  public void next(PlaylistAdvance reason) {
    // ONE_TRACK holds the cursor only on END_OF_TRACK; a manual next still moves it.
    if (reason == PlaylistAdvance.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
      return;
    }
    // With no current track, orderPosition is -1, so the step is 0, the first track in play order.
    // Shuffled example: with order [2, 0, 1] and row 0 current, the order position is 1, so step 2
    // selects row 1.
    int step = orderPosition() + 1;
    if (step >= items.size()) {
      // With three rows in sequence and row 2 current, END_OF_TRACK under OFF yields -1, while
      // ALL_TRACKS or MANUAL yields row 0.
      step = (reason == PlaylistAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
    }
    // The empty check keeps itemAt from reading position 0 of an empty order.
    currentIndex = step == -1 || items.isEmpty() ? -1 : itemAt(step);
  }

  /** Moves one step back in the play order, wrapping from the first to the last. */
  public void previous() {
    // With three rows in sequence, row 0 wraps back to row 2; with no current track (-1) the step
    // is -2, which also wraps to the last row.
    int step = orderPosition() - 1;
    if (step < 0) {
      step = items.size() - 1;
    }
    // An empty list gives step -1, so the emptiness check must come before itemAt.
    currentIndex = items.isEmpty() ? -1 : itemAt(step);
  }

  private boolean inShuffle() {
    // Reshuffles when no order exists yet or its size no longer matches the rows, for example an
    // order of 3 for 4 rows. Since this can replace order, orderPosition and itemAt each call it
    // before reading order.
    if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
      shuffle();
    }
    return shuffleMode == ShuffleMode.SHUFFLE;
  }

  private int orderPosition() {
    // Where the cursor sits in the play order: its index in order when shuffled, otherwise the row
    // itself.
    return inShuffle() && currentIndex != -1 ? order.indexOf(currentIndex) : currentIndex;
  }

  private int itemAt(int step) {
    return inShuffle() ? order.get(step) : step;
  }

  /** The same playlist identity. */
  public boolean isSame(Playlist other) {
    // A null id is never the same as anything, not even this list.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * The same identity, the same tracks and the same current track: a list that differs only in
   * its cursor does not match, so the screens still hand the playing track over to it.
   */
  public boolean matches(Object other) {
    if (other == this) {
      return true;
    }
    // Shuffle and repeat modes, the name and the play order are not compared; hasSameOrder checks
    // the order.
    if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size()
        || ((Playlist) other).currentIndex != currentIndex) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      // Rows are compared pairwise in place, so the same tracks in another order do not match.
      if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean hasSameOrder(Playlist other) {
    // Two lists that were never shuffled (both orders null) count as the same; otherwise the
    // orders must match element by element.
    return other != null && (order == null ? other.order == null : order.equals(other.order));
  }

  /** True when a track type needs expansion in the background (a feed). */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    String[] types = context.getResources().getStringArray(typesRes);
    String[] files = context.getResources().getStringArray(filesRes);
    // Stops at the shorter array; files only bounds the loop, and its values are not read.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.SourceType.parse(types[i]) == AudioItem.SourceType.FEED) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from the four track arrays. addTracks expands each feed entry into its
   * episodes; it blocks on the network and cancel() stops it from another thread.
   */
  public static class PlaylistExpander {
    /**
     * PENDING becomes RUNNING in addTracks, RUNNING ends as DONE or FAILED, and cancel sets
     * CANCELLED from any state.
     */
    private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    private final String id;
    public String name;
    public PlaylistUpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    public String creator;
    public String annotation;
    public String info;
    public String image;
    public String category;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile because cancel writes it from the main thread while addTracks reads it on the
     * worker.
     */
    private volatile State state = State.PENDING;
    /**
     * Holds the feed connection being read, so cancel can break a blocked read from another
     * thread.
     */
    private volatile HttpURLConnection connection;

    public PlaylistExpander(Context context) {
      // The context is not used, and the id stays null.
      this.id = null;
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds the tracks of the four arrays as they are, without network access. */
    public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
        int typesRes) {
      String[] files = context.getResources().getStringArray(filesRes);
      String[] titles = context.getResources().getStringArray(titlesRes);
      String[] descriptions = context.getResources().getStringArray(descriptionsRes);
      String[] types = context.getResources().getStringArray(typesRes);
      // files sets the count; a shorter titles, descriptions or types array yields empty strings
      // through entry, and feed rows are kept unexpanded.
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
            AudioItem.SourceType.parse(entry(types, i))));
      }
      return this;
    }

    /** Adds the tracks, each feed entry replaced by its episodes; an unreadable feed fails the expansion. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Only a PENDING expander starts; after DONE, FAILED or CANCELLED the loop below never runs,
      // so a second call adds nothing.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      // The state is checked for each row, so a cancel takes effect between rows.
      for (int i = 0; i < files.length && state == State.RUNNING; i++) {
        AudioItem.SourceType type = AudioItem.SourceType.parse(entry(types, i));
        if (type != AudioItem.SourceType.FEED) {
          items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
          continue;
        }
        try {
          // A feed cut short by a cancel still adds the episodes parsed before it.
          items.addAll(readFeed(files[i]));
        } catch (IOException | XmlPullParserException e) {
          e.printStackTrace();
          // FAILED is set only from RUNNING, so the IOException that cancel's disconnect causes
          // leaves the state CANCELLED.
          state = state == State.RUNNING ? State.FAILED : state;
        }
      }
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return this;
    }

    private static String entry(String[] array, int i) {
      // A null or too-short array gives "" rather than throwing.
      return array != null && i < array.length ? array[i] : "";
    }

    /** Reads an RSS feed: each item with an enclosure becomes a remote track. */
    private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
      List<AudioItem> episodes = new ArrayList<>();
      // Stored before any read, so cancel can reach it.
      connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream()) {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        String album = null;
        AudioItem episode = null;
        // Also stops as soon as the state leaves RUNNING.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
            event = parser.next()) {
          if (event == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            if ("item".equals(tag)) {
              episode = new AudioItem(null, "", "", AudioItem.SourceType.REMOTE);
              episode.album = album;
            } else if ("enclosure".equals(tag) && episode != null) {
              episode.url = parser.getAttributeValue(null, "url");
            } else if ("title".equals(tag) && episode == null && album == null) {
              // nextText returns the element's text and leaves the parser on its end tag.
              album = parser.nextText();
            } else if (episode != null && ("title".equals(tag) || "description".equals(tag)
                || "author".equals(tag) || "pubDate".equals(tag))) {
              String text = parser.nextText().trim();
              if ("title".equals(tag)) {
                episode.title = text;
              } else if ("description".equals(tag)) {
                episode.description = text;
              } else if ("author".equals(tag)) {
                episode.artist = text;
              } else {
                String[] words = text.split(" ");
                // Takes the fourth space-separated word, which is the year in the "day, dd Mon
                // yyyy hh:mm:ss zone" form; a shorter text gives "".
                episode.year = words.length > 3 ? words[3] : "";
              }
            }
          } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
            // An item without an enclosure url is dropped.
            if (episode.url != null) {
              episodes.add(episode);
            }
            episode = null;
          }
        }
      } finally {
        connection.disconnect();
      }
      return episodes;
    }

    /** Without an id from the constructor, the name is the playlist's id; a failed expansion builds none. */
    public Playlist build() {
      // Only FAILED returns null; a CANCELLED or PENDING expander still builds, with whatever
      // tracks it has.
      if (state == State.FAILED) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = id != null ? id : name;
      playlist.name = name;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.creator = creator;
      playlist.annotation = annotation;
      playlist.info = info;
      playlist.image = image;
      playlist.category = category;
      // The new playlist gets its own list holding the same AudioItem objects, with no current
      // track (-1) and no shuffle order yet.
      playlist.items.addAll(items);
      return playlist;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /** Called from the main thread: stops addTracks and breaks off a feed being read. */
    public void cancel() {
      // The state is set before the disconnect, so the read that then fails finds CANCELLED and
      // the loop ends. The field is copied to a local because it may change meanwhile.
      state = State.CANCELLED;
      HttpURLConnection open = connection;
      if (open != null) {
        open.disconnect();
      }
    }
  }

  /** Reads and writes a playlist as a JSON file in the app's files folder. */
  public static class PlaylistLoader {
    public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

    /**
     * Public and volatile, so another thread can set CANCELLED, which load, save and fromJson
     * check.
     */
    public volatile LoadState state = LoadState.IDLE;
    /** The time the file was saved, in epoch ms. */
    public long lastModified;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context context, String fileName) throws IOException {
      state = LoadState.READING;
      File file = new File(context.getFilesDir(), fileName);
      if (!file.exists()) {
        state = LoadState.FAILED;
        throw new FileNotFoundException(file.getPath());
      }
      // Set before parsing, so it changes even if the load then fails.
      lastModified = file.lastModified();
      String text;
      try (Scanner scanner = new Scanner(file, "UTF-8")) {
        // "\\A" matches only at the start of input, so the whole file comes back as one token; an
        // empty file gives "", which JSONObject rejects.
        text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
      }
      try {
        Playlist read = fromJson(new JSONObject(text));
        // A load cancelled during parsing discards the result: the previous playlist stays, and
        // the state stays CANCELLED.
        if (state != LoadState.CANCELLED) {
          playlist = read;
          state = LoadState.DONE;
        }
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }

    public void save(Context context, String fileName) throws IOException {
      state = LoadState.WRITING;
      try (OutputStreamWriter out = new OutputStreamWriter(
          new FileOutputStream(new File(context.getFilesDir(), fileName)), StandardCharsets.UTF_8)) {
        // The whole file is replaced by one JSON object.
        out.write(toJson(playlist).toString());
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
      if (state != LoadState.CANCELLED) {
        state = LoadState.DONE;
      }
    }

    /**
     * The context is unused; returns the playlist passed in or last loaded, or null before either.
     */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    public boolean isReading() {
      return state == LoadState.READING;
    }

    public boolean isWriting() {
      return state == LoadState.WRITING;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      String[] values = {playlist.id, playlist.name, playlist.creator, playlist.annotation, playlist.info,
          playlist.image, playlist.category, playlist.folder};
      for (int i = 0; i < KEYS.length; i++) {
        // putOpt skips nulls, so a null field is simply absent and reads back as null through
        // optString.
        json.putOpt(KEYS[i], values[i]);
      }
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("shuffleMode", playlist.shuffleMode.name());
      // The cursor is saved, but not the shuffled order or the playback state; a loaded shuffled
      // list draws a new order on its next move.
      json.put("currentIndex", playlist.currentIndex);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : playlist.items) {
        JSONObject track = new JSONObject();
        // Must stay in the same order as TRACK_KEYS; source is required, while the other fields
        // may be null.
        String[] fields = {item.url, item.title, item.description, item.artist, item.album, item.year,
            item.source.name()};
        for (int i = 0; i < TRACK_KEYS.length; i++) {
          track.putOpt(TRACK_KEYS[i], fields[i]);
        }
        tracks.put(track);
      }
      json.put("tracks", tracks);
      return json;
    }

    private Playlist fromJson(JSONObject json) throws JSONException {
      Playlist read = new Playlist();
      read.id = json.optString(KEYS[0], null);
      read.name = json.optString(KEYS[1], null);
      read.creator = json.optString(KEYS[2], null);
      read.annotation = json.optString(KEYS[3], null);
      read.info = json.optString(KEYS[4], null);
      read.image = json.optString(KEYS[5], null);
      read.category = json.optString(KEYS[6], null);
      read.folder = json.optString(KEYS[7], null);
      // getString throws JSONException when a key is missing, and load turns that into an
      // IOException.
      read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      JSONArray tracks = json.getJSONArray("tracks");
      // Stops adding tracks once cancelled; load then discards the partial result.
      for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
        JSONObject track = tracks.getJSONObject(i);
        AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
            track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("source")));
        item.artist = track.optString("artist", null);
        item.album = track.optString("album", null);
        item.year = track.optString("year", null);
        read.items.add(item);
      }
      // Must follow the track loop, since setCurrentIndex checks against the rows already added;
      // an index past them becomes -1.
      read.setCurrentIndex(json.getInt("currentIndex"));
      return read;
    }

    /**
     * Positions must match the values array in toJson and the indices read in fromJson.
     */
    private static final String[] KEYS = {"id", "name", "creator", "annotation", "info", "image", "category",
        "folder"};
    private static final String[] TRACK_KEYS = {"url", "title", "description", "artist", "album", "year",
        "source"};
  }
}
