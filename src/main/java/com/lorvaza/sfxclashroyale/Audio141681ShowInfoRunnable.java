/*
 * Runnable bound to an Audio141681 and one AudioItem, stored as a. It shows dialog 2 for that item
 * without fetched track data.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141681ShowInfoRunnable
  implements Runnable
{
  final Audio141681 owner;
  final AudioItem a;

  Audio141681ShowInfoRunnable(Audio141681 activity, AudioItem item)
  {
    owner = activity;
    a = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the item's own title and description with every other field blank, then dialog 2.
    owner.removeDialog(3);
    // infoTask and gettingInfoItem are both cleared before the fields are written.
    owner.infoTask = null;
    owner.gettingInfoItem = null;
    owner.trackTitle = a.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = a.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
