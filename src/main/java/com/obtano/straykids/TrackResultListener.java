package com.obtano.straykids;

/**
 * Passes a stream result for one AudioItem to Audio285100.
 */
final class TrackResultListener implements ListenerHolder.ResultListener
{
   final Audio285100 audio;
   final AudioItem item;

   TrackResultListener(Audio285100 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo info)
   {
      this.audio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onHtml(String url, int code)
   {
      switch (code)
      {
         // Only error codes -3 and -1 record the failing URL in lastBadStatusUrl. All other codes
         // are ignored.
         case -3:
         case -1:
         {
            this.audio.lastBadStatusUrl = url;
            break;
         }
         default:
            break;
      }
   }
}
