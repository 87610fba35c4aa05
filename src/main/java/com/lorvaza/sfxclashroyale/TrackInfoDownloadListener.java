/*
 * Forwards track-info download results to the activity: fetched info is shown for the stored item,
 * and some error payloads are kept.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener
  implements StreamInfoTask2.DownloadListener
{
  final Audio136466 activity;
  final AudioItem item;

  TrackInfoDownloadListener(Audio136466 paramAudio136463, AudioItem paramAudioItem)
  {
    this.activity = paramAudio136463;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the string; other error codes are ignored.
    if ((paramInt != -1) && (paramInt != -3))
      return;
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo)
  {
    this.activity.showTrackInfo(this.item, paramTrackInfo);
  }
}
