package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog of an item without extra info.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio137663 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio137663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.activeTask = null;
    this.activity.pendingItem = null;
    // These are the same fields as TrackInfoReadyListener with null info, but pendingItem is
    // cleared before they are set instead of after.
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
