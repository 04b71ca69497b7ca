/*
 * Runnable that, when run, removes dialog 3 from the given Audio285133 and shows a long toast
 * saying track info could not be fetched.
 */
package com.obtano.straykids;

import android.widget.Toast;

final class Audio285133InfoErrorTask implements Runnable {

    Audio285133InfoErrorTask( Audio285133 that ) {
        this.that = that;
    }

    @Override public final void run() {
        that.removeDialog( 3 );
        Toast.makeText( that, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    final Audio285133 that;
}
