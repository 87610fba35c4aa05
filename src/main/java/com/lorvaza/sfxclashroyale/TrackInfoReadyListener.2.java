/*
 * Receives the fetched info for one item and copies it, together with the item's title and
 * description, into the activity's track fields, then replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog once the info of an item is available.
 */
final class TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio137663 activity;
  final AudioItem item;

  TrackInfoReadyListener(Audio137663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.activeTask = null;
    this.activity.trackTitle = this.item.title;
    // A null info still opens the dialog, with empty artist, album and year instead of missing
    // values.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
