/*
 * Handles a TrackInfo result for the Audio141681 item stored as a, filling the shared track fields
 * from the item and the result before dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141681TrackInfoListener
  implements TrackInfoListener
{
  final Audio141681 owner;
  final AudioItem a;

  Audio141681TrackInfoListener(Audio141681 activity, AudioItem item)
  {
    owner = activity;
    a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
    // The task reference is dropped once its result has arrived.
    owner.infoTask = null;
    owner.trackTitle = a.title;
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      // With no track info, these are blanked so values from a previous track are not shown.
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = a.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // gettingInfoItem is cleared only after all fields are written, just before the dialog is
    // requested.
    owner.gettingInfoItem = null;
    owner.showDialog(2);
  }
}
