/*
 * Runnable holding one activity and one item; run closes dialog 3, clears pendingTask and
 * pendingItem, and shows dialog 2 built from the item without fetched details.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133884ShowInfoRunnable
  implements Runnable
{
  
 final Audio133884 audio;
 final AudioItem audioItem;

  @Override
  public final void run()
  {
    // Fills dialog 2 from the item alone. Metadata is blanked so values from an earlier track do
    // not remain.
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackTitle = audioItem.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = audioItem.description;
	// Scroll offset reset so the dialog opens at the top.
	audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio133884ShowInfoRunnable(Audio133884 a, AudioItem audioItem2)
  {
    audio = a;
    audioItem = audioItem2;
  }
}
