/*
 * Passes a downloaded result for one item on to the activity's showTrackInfo(), and on error keeps
 * the returned html only for error codes -3 and -1.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Receives the result of downloading the track info of an item.
 */
final class TrackLoadCallback
  implements StreamInfoTask2.DownloadListener
{
  final Audio137663 activity;
  final AudioItem item;

  TrackLoadCallback(Audio137663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Any other code leaves lastBadHtml as it was.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = html;
  }
}
