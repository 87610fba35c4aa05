package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog once the info of an item is available.
 */
final class TrackInfoReadyListener
  implements TrackInfoListener
{
  final PlayerActivity activity;
  final AudioItem item;

  TrackInfoReadyListener(PlayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info)
  {
    this.activity.removeDialog(3);
    PlayerActivity.access$4600(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info still shows the dialog, with artist, album and year blanked so nothing is kept
    // from an earlier track.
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
    // The Shoutcast field is always cleared for an item.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    PlayerActivity.access$4400(this.activity);
    this.activity.showingTrackInfo = true;
    PlayerActivity.access$4800(this.activity);
    this.activity.showDialog(2);
  }
}
