/*
 * Download callback for one AudioItem on the Audio135370 screen. The item is captured at
 * construction so the success path can pair it with the downloaded TrackInfo2. The error path
 * needs no item and writes only lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135370TrackDownloadListener
implements StreamInfoTask2.DownloadListener
{
  final Audio135370 activity;
  final AudioItem item;

  Audio135370TrackDownloadListener(Audio135370 paramAudio135370, AudioItem paramAudioItem)
  {
    this.activity = paramAudio135370;
    this.item = paramAudioItem;
  }

  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  /**
   * On success, the info dialog is shown for this item with the downloaded track.
   */
  public final void onTrackInfo(TrackInfo2 paramDownloadedTrack)
  {
    this.activity.showTrackInfoDialog(this.item, paramDownloadedTrack);
  }
}
