/*
 * Listener for a StreamInfoTask2 download started for one Audio141681 item. Success calls
 * showTrackInfo with the stored item a and the TrackInfo2, and some failures keep their response
 * text in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Hands the stream info for the item captured at construction back to the activity.
 */
final class Audio141681TrackDownloadListener
  implements StreamInfoTask2.DownloadListener
{
  final Audio141681 owner;
  final AudioItem a;

  Audio141681TrackDownloadListener(Audio141681 activity, AudioItem item)
  {
    owner = activity;
    a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 streamInfo)
  {
    owner.showTrackInfo(a, streamInfo);
  }
  
  @Override
  public final void onError(String response, int code)
  {
    // Only these error codes keep the response text
    if ((code == -3) || (code == -1)) {
      // Any other error code is dropped.
      owner.lastBadHtml = response;
    }
  }
}
