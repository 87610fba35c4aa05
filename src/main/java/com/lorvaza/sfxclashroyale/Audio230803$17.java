package com.lorvaza.sfxclashroyale;

final class Audio230803$17 implements Runnable {
    final Audio230803 audio;
    final AudioItem item;

    Audio230803$17(Audio230803 audio230803, AudioItem audioitem) {
    	audio = audio230803;
        item = audioitem;
    }

    /**
     * The same outcome as having no track info, except that access$4800 runs before the fields are
     * filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio230803.access$4600(audio);
        Audio230803.access$4800(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
        Audio230803.access$4400(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
