package com.lorvaza.sfxclashroyale;

final class Audio133884$17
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
    Audio133884.access$4600(audio);
    Audio133884.access$4800(audio);
    audio.trackTitle = audioItem.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = audioItem.description;
	Audio133884.access$4400(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio133884$17(Audio133884 a, AudioItem audioItem2)
  {
    audio = a;
    audioItem = audioItem2;
  }
}
