/*
 * Handles the result of a StreamInfoTask2 download for one AudioItem. On success it passes the
 * TrackInfo2 to the owner's showTrackInfo. On error it keeps the returned HTML only for status
 * codes -3 and -1.
 */
package com.lorvaza.sfxclashroyale;

final class TrackLoadListener implements StreamInfoTask2.DownloadListener {
  final Audio137675 owner;
  final AudioItem item;

  TrackLoadListener(final Audio137675 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 ti) {
    owner.showTrackInfo(item, ti);
  }

  @Override
  public final void onError(final String html, final int statusCode) {
    // Every other error code is ignored, and lastBadHtml keeps its previous value.
    if (statusCode == -3 || statusCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
