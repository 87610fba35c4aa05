package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog of an item without extra info.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final PlayerActivity activity;
  final AudioItem item;

  ShowTrackInfoRunnable(PlayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    PlayerActivity.access$4600(this.activity);
    PlayerActivity.access$4800(this.activity);
    // These are the same fields as TrackInfoReadyListener with null info, but access$4800 runs
    // before they are set instead of after.
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    PlayerActivity.access$4400(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
