package com.lorvaza.sfxclashroyale;

final class Audio135370$17
implements Runnable
{
  final Audio135370 activity;
  final AudioItem item;

  Audio135370$17(Audio135370 paramAudio135370, AudioItem paramAudioItem)
  {
    this.activity = paramAudio135370;
    this.item = paramAudioItem;
  }

  /**
   * Fallback without metadata. It fills the fields like a null-metadata callback, but hides the
   * refresh progress before the fields are set.
   */
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackFields();
    this.activity.hideRefreshProgress();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackView();
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
