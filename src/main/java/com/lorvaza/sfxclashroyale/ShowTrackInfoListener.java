package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoListener
        implements TrackInfoListener
{
   ShowTrackInfoListener(Audio135231 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   final Audio135231 activity;
   final AudioItem item;

   /**
    * Removes dialog 3 and clears the running lookup before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;

      activity.trackTitle = item.title;

      if (trackInfo != null)
      {
         activity.trackArtist = trackInfo.artist;
         activity.trackAlbum = trackInfo.album;
         activity.trackYear = trackInfo.year;
      }
      else
      {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackYear = "";
      }

      activity.trackShoutcast = "";
      activity.trackDescription = item.description;

      activity.trackInfoScrollY = 0;
      // Set before trackInfoItem is cleared, which runs after all fields are filled in.
      activity.showingTrackInfo = true;
      activity.trackInfoItem = null;
      activity.showDialog(2);
   }
}
