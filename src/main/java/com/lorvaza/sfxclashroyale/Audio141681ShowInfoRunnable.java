package com.lorvaza.sfxclashroyale;

final class Audio141681ShowInfoRunnable
  implements Runnable
{
  final Audio141681 this$0;
  final AudioItem val$a;

  Audio141681ShowInfoRunnable(Audio141681 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the item's own title and description with every other field blank, then dialog 2.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.gettingInfoItem = null;
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
