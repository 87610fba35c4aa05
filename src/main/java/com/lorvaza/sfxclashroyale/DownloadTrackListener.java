/*
 * Passes the results of a StreamInfoTask2 track lookup for one AudioItem to the Audio135231
 * activity: track info goes to showTrackInfo, for failure types -3 and -1 the returned HTML is
 * kept in lastBadHtml, and other failure types are ignored.
 */
package com.lorvaza.sfxclashroyale;

final class DownloadTrackListener
        implements StreamInfoTask2.DownloadListener
{
   DownloadTrackListener(Audio135231 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   final Audio135231 activity;
   final AudioItem item;

   @Override
   public final void onTrackInfo(
           TrackInfo2 trackInfo2)
   {
      activity.showTrackInfo(item, trackInfo2);
   }

   @Override
   public final void onError(String html, int failureType)
   {
      // Keep the page for these failure types.
      switch (failureType)
      {
         case -3:
         case -1:
            activity.lastBadHtml = html;
            break;
      }
   }
}
