/*
 * Forwards a StreamInfoTask2 result, with the item captured at construction, to the activity's
 * onTrackInfoLoaded.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133884TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
  
  final Audio133884 audio;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo2)
  {
    audio.onTrackInfoLoaded(audioItem, trackInfo2);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 record the text. Every other error code is dropped.
    if (i != -3 && i != -1)
	  return;
	// Example: code -1 stores s, replacing any earlier lastBadHtml; code -2 has already returned
	// above.
	audio.lastBadHtml = s;
  }

  Audio133884TrackDownloadListener(Audio133884 a, AudioItem audioItem2)
  {
    audio = a;
    audioItem = audioItem2;
  }
}
