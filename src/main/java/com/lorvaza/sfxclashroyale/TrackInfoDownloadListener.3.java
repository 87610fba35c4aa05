/*
 * Listener for a stream-info lookup on one item: a result is passed to audio.onTrackInfo together
 * with the item, and errors only ever update lastErrorHtml.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
  final Audio137664 audio;
  final AudioItem item;

  TrackInfoDownloadListener(Audio137664 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(TrackInfo2 streamInfo) {
    audio.onTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String data, int responseCode) {
    // only error codes -3 and -1 keep the returned data
    switch (responseCode) {
      case -3:
      case -1:
        audio.lastErrorHtml = data;
        return;
      default:
        return;
    }
  }
}
