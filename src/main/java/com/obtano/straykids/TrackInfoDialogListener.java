/*
 * Takes a track-info lookup result and fills the Audio285100 track-info fields, then opens dialog
 * 2 to show them. Title and description always come from the AudioItem given at construction;
 * artist, album and year come from the result, or become empty when it is null. The Shoutcast
 * field is always cleared and the scroll position reset to the top.
 */
package com.obtano.straykids;

final class TrackInfoDialogListener implements TrackInfoListener
{
   final Audio285100 audio;
   final AudioItem item;

   TrackInfoDialogListener(Audio285100 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // Dialog 3 is removed first and the pending lookup cleared. Every field is then set, so none
      // from the previous track remains.
      this.audio.removeDialog(3);

      this.audio.trackInfoTask = null;
      this.audio.trackInfoItem = null;

      this.audio.trackInfoTitle = this.item.title;
      if (info != null)
      {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      }
      else
      {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;

      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
