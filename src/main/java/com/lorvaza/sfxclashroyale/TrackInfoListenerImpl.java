/*
 * Receives a track-info lookup result for one item, closes dialog 3, clears metadataTask and
 * pendingTrackItem, fills the track-info fields on audio and shows dialog 2, taking artist, album
 * and year from the result.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoListenerImpl implements TrackInfoListener {
  final Audio137664 audio;
  final AudioItem item;

  TrackInfoListenerImpl(Audio137664 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackItem = null;
    audio.showDialog(2);
  }
}
