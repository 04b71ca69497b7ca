package com.obtano.straykids;

/**
 * Receives the tags of a track from AssetMetadataTask or LocalMetadataTask, on the main thread.
 */
public interface TrackInfoListener {
    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
