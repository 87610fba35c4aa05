package com.lorvaza.sfxclashroyale;

final class Audio133220$17
    implements Runnable
{

    final Audio133220 outer;
    final AudioItem item;

     Audio133220$17(Audio133220 audio133220, AudioItem audioitem)
    {
        outer = audio133220;
        item = audioitem;
    }

    @Override
    public final void run() 
    {
        outer.removeDialog(3);
        Audio133220.access$4600(outer);
        Audio133220.access$4800(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio133220.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
