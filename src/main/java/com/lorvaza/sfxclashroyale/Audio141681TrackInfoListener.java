package com.lorvaza.sfxclashroyale;

final class Audio141681TrackInfoListener
  implements TrackInfoListener
{
  final Audio141681 this$0;
  final AudioItem val$a;

  Audio141681TrackInfoListener(Audio141681 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      // With no track info, these are blanked so values from a previous track are not shown.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.gettingInfoItem = null;
    this$0.showDialog(2);
  }
}
