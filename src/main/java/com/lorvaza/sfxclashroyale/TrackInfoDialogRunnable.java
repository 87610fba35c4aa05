/*
 * Runnable that closes dialog 3, clears the pending lookup and fills the track-info fields on
 * audio from the item's title and description alone, blanking artist, album, year and shoutcast,
 * then shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDialogRunnable implements Runnable {
  final Audio137664 audio;
  final AudioItem item;

  TrackInfoDialogRunnable(Audio137664 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
