/*
 * Swaps the progress dialog 3 for the track-info dialog 2 on the activity. It writes the item's
 * fields into the activity's shared track-info state before calling showDialog, so the dialog's
 * preparation reads this item.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so
 * earlier values are cleared.
 */
final class Audio136466ShowTrackInfoRunnable
  implements Runnable
{
  final Audio136466 activity;
  final AudioItem item;

  Audio136466ShowTrackInfoRunnable(Audio136466 paramAudio136463, AudioItem paramAudioItem)
  {
    this.activity = paramAudio136463;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Both are cleared so the activity no longer treats a lookup as running for this item.
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
