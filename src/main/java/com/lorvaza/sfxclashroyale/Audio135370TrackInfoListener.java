/*
 * Turns TrackInfo metadata for one AudioItem into the track fields of the Audio135370 screen. It
 * closes dialog 3 and clears pendingInfoTask. It then takes title and description from the item,
 * and artist, album and year from any metadata. Finally it clears pendingTrack and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135370TrackInfoListener
implements TrackInfoListener
{
  final Audio135370 activity;
  final AudioItem item;

  Audio135370TrackInfoListener(Audio135370 paramAudio135370, AudioItem paramAudioItem)
  {
    this.activity = paramAudio135370;
    this.item = paramAudioItem;
  }

  /**
   * Null metadata blanks artist, album and year. Shoutcast is always cleared, and title and
   * description come from the item. showingTrackInfo is set after the scroll reset and before
   * dialog 2 opens.
   */
  public final void onTrackInfo(TrackInfo paramTrackMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoTask = null;
    // The title always comes from the item, even when metadata is present, because only artist,
    // album and year are copied from the metadata.
    this.activity.trackTitle = this.item.title;
    if (paramTrackMetadata != null)
    {
      this.activity.trackArtist = paramTrackMetadata.artist;
      this.activity.trackAlbum = paramTrackMetadata.album;
      this.activity.trackYear = paramTrackMetadata.year;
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
    this.activity.pendingTrack = null;
    this.activity.showDialog(2);
  }
}
