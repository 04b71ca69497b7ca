/*
 * Parses a stream's status page into listener counts, server status, bitrate and the current song
 * title, or gives null when the page does not fit. EMPTY is a shared blank instance.
 */
package com.obtano.straykids;

import android.text.Html;

/**
 * The status of a live stream as its SHOUTcast-style /7.html page reports it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 0 = offline. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Never null: it is empty until parse sets it.
     */
    private String songTitle = "";

    /** The shared "nothing known" value, compared by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads the status page; null when it does not hold the seven fields. */
    static StreamInfo parse(String html) {
        // HTML is stripped first, and the limit of 7 keeps commas inside the song title, so
        // "3,1,5,32,4,128,Song, Live" gives the title "Song, Live".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count rejects the whole page rather than leaving a half-filled
            // object.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
