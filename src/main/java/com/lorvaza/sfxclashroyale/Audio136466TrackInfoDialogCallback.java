/*
 * Receives the result of a track-info lookup for one item and hands it to the activity. Progress
 * dialog 3 is dropped, and title and description come from the item while artist, album and year
 * come from the result. The shoutcast text is always cleared and the scroll offset restarts at 0
 * before dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the track info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio136466TrackInfoDialogCallback
  implements TrackInfoListener
{
  final Audio136466 activity;
  final AudioItem item;

  Audio136466TrackInfoDialogCallback(Audio136466 paramAudio136463, AudioItem paramAudioItem)
  {
    this.activity = paramAudio136463;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    // The finished task is dropped at once, so nothing later tries to cancel it.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, the fields are blanked so values from an earlier item do not show.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Called only after every field is set, so the view shows this item.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
