/*
 * Receives the result of a track-info lookup for one item, clears the pending lookup and item on
 * the Audio285108, fills its track-info fields and shows dialog 2.
 */
package com.obtano.straykids;

final class Audio285108TrackInfoHandler implements TrackInfoListener {

    Audio285108TrackInfoHandler( Audio285108 that, AudioItem item ) {
        this.that = that;
        this.item = item;
    }

    @Override public final void onTrackInfo( TrackInfo trackInfo ) {
        that.removeDialog( 3 );
        that.lookupTask = null;
        that.trackInfoItem = null;
        that.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if ( trackInfo != null ) {
            that.trackInfoArtist = trackInfo.artist;
            that.trackInfoAlbum = trackInfo.album;
            that.trackInfoYear = trackInfo.year;
        } else {
            that.trackInfoArtist = "";
            that.trackInfoAlbum = "";
            that.trackInfoYear = "";
        }
        that.trackInfoShoutcast = "";
        that.trackInfoDescription = item.description;
        that.trackInfoScrollY = 0;
        that.showingTrackInfo = true;
        that.showDialog( 2 );
    }

    final Audio285108 that;
    final AudioItem item;
}
