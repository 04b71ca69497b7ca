/*
 * Runnable that closes dialog 3, clears the pending lookup and item, fills the track-info fields
 * from the item's title and description only, with artist, album, year and shoutcast blank, then
 * shows dialog 2.
 */
package com.obtano.straykids;

final class Audio285108NoInfoTask implements Runnable {

    Audio285108NoInfoTask( Audio285108 that, AudioItem item ) {
        this.that = that;
        this.item = item;
    }

    @Override public final void run() {
        that.removeDialog( 3 );
        that.lookupTask = null;
        that.trackInfoItem = null;
        that.trackInfoTitle = item.title;
        that.trackInfoArtist = "";
        that.trackInfoAlbum = "";
        that.trackInfoYear = "";
        that.trackInfoShoutcast = "";
        that.trackInfoDescription = item.description;
        that.trackInfoScrollY = 0;
        that.showingTrackInfo = true;
        that.showDialog( 2 );
    }

    final Audio285108 that;
    final AudioItem item;
}
