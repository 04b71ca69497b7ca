/*
 * Holds a track's tags as plain mutable strings, filled in by TrackInfoTask.readTags.
 */
package com.obtano.straykids;

/**
 * The tags read from a track: title, artist, album and year (each may be null).
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
