/*
 * Shows the track-info dialog with only the item's own title and description: closes dialog 3,
 * clears the pending lookup, blanks artist, album, year and Shoutcast fields, resets scrolling and
 * opens dialog 2.
 */
package com.obtano.straykids;

final class TrackInfoRunnable implements Runnable
{
   final Audio285100 audio;
   final AudioItem item;

   TrackInfoRunnable(Audio285100 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
