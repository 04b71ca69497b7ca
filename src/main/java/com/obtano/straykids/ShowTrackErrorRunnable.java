/*
 * When run, closes dialog 3 on the Audio285100 activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.obtano.straykids;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{
   final Audio285100 audio;

   ShowTrackErrorRunnable(Audio285100 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
