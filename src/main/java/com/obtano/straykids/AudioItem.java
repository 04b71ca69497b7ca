/*
 * Carries a track's address, kind and tags between the playlist, the service and the screens, and
 * across processes as a Parcelable. It has two notions of equality. matches tells whether two
 * items are the same track, and areSame tells whether any field shown about it differs.
 */
package com.obtano.straykids;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name (relative to Playlist.folder), a file path or
 * a URL; it is also the key of the track in the cache.
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of source, parsed from the word of the track_types array: asset, remote, live or
   * feed. A feed entry is turned into its episodes by PlaylistExpander.addTracks.
   */
  public enum SourceType {
    ASSET, REMOTE, LIVE, FEED;

    public boolean isLiveStream() {
      return this == LIVE;
    }

    /** Unknown or missing words count as a remote file. */
    static SourceType parse(String word) {
      for (SourceType type : values()) {
        if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
          return type;
        }
      }
      return REMOTE;
    }
  }

  /**
   * A single shared instance, which matches compares against by identity.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.REMOTE);

  public String url;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public SourceType source;

  /**
   * artist, album and year start null, because the constructor does not set them.
   */
  public AudioItem(String url, String title, String description, SourceType source) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return source == SourceType.ASSET;
  }

  /**
   * Only remote files go through the download cache. Assets, live streams and feeds never do.
   */
  public boolean isCacheable() {
    return source == SourceType.REMOTE;
  }

  /** A remote file or a live stream has an address that others can open. */
  public boolean isShareable() {
    return source == SourceType.REMOTE || source == SourceType.LIVE;
  }

  /** The same track: the same url and kind. The empty item matches nothing. */
  public boolean matches(AudioItem other) {
    // For example, "a.mp3" as an ASSET and "a.mp3" as a REMOTE item do not match. The null check
    // on url comes before equals.
    return other != null && this != EMPTY && other != EMPTY && source == other.source
        && url != null && url.equals(other.url);
  }

  /** Null-safe equality of every field. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls are equal here, while a single null is not.
    if (a == b) {
      return true;
    }
    return a != null && b != null && a.source == b.source && same(a.url, b.url) && same(a.title, b.title)
        && same(a.description, b.description) && same(a.artist, b.artist) && same(a.album, b.album)
        && same(a.year, b.year);
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // createFromParcel reads the fields in exactly this order, so the two sequences must change
    // together.
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(source.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // source is read last, after the tags, to match the write order.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.source = SourceType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
