package com.obtano.straykids;

/**
 * Passes the stream status for one item to the activity and keeps some of the URLs it receives.
 */
final class Audio285133PlaylistCallback implements ListenerHolder.ResultListener {

    Audio285133PlaylistCallback( Audio285133 that, AudioItem item ) {
        this.that = that;
        this.item = item;
    }

    @Override public final void onResult( StreamInfo result ) {
        that.showTrackInfo( item, result );
    }

    @Override public final void onHtml( String url, int code ) {
        switch ( code ) {
            default: break;
            // Only codes -3 and -1 store the URL; every other code is ignored.
            case -3:
            case -1: {
                that.lastBadStatusUrl = url;
                break;
            }
        }
    }

    final Audio285133 that;
    final AudioItem item;
}
