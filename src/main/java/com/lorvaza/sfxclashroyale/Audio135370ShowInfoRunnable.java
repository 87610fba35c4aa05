/*
 * Fallback for the Audio135370 screen when no track metadata can be read. The track fields are
 * filled from the AudioItem alone, and dialog 3 gives way to dialog 2. pendingInfoTask and
 * pendingTrack are cleared first, so no request stays marked as running.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135370ShowInfoRunnable
implements Runnable
{
  final Audio135370 activity;
  final AudioItem item;

  Audio135370ShowInfoRunnable(Audio135370 paramAudio135370, AudioItem paramAudioItem)
  {
    this.activity = paramAudio135370;
    this.item = paramAudioItem;
  }

  /**
   * Fallback without metadata. It fills the fields like a null-metadata callback, but clears the
   * pending track before the fields are set.
   */
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoTask = null;
    this.activity.pendingTrack = null;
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
