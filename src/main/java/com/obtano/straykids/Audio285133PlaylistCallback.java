package com.obtano.straykids;

/**
 * Passes the stream status for one item to the activity and keeps some of the HTML it receives.
 */
final class Audio285133PlaylistCallback implements ListenerHolder.ResultListener {

    Audio285133PlaylistCallback( Audio285133 that, AudioItem item ) {
        this.that = that;
        this.item = item;
    }

    @Override public final void onResult( StreamInfo result ) {
        that.showTrackInfo( item, result );
    }

    @Override public final void onHtml( String html, int type ) {
        switch ( type ) {
            default: break;
            // Only types -3 and -1 store the HTML; every other type is ignored.
            case -3:
            case -1: {
                that.lastBadHtml = html;
                break;
            }
        }
    }

    final Audio285133 that;
    final AudioItem item;
}
