/*
 * Serves as the base of the background lookups: each subclass fixes its own input and result
 * types, and readTags provides the tag extraction from a MediaMetadataRetriever that the lookups
 * share.
 */
package com.obtano.straykids;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable lookup of what is known about a track: the live status of a stream or the tags
 * of a file.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags of the retriever's data source; null when it holds none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A source with none of the four tags gives null instead of an empty TrackInfo, so
        // listeners see a single value for absence.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
