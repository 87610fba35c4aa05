package com.lorvaza.sfxclashroyale;

/**
 * Shows the same dialog as TrackInfoListenerAdapter, with only title and description filled in.
 * Here access$4800 runs before the fields are set.
 */
final class ShowTrackDialogTask implements Runnable {

    final Audio138974 audio;
    final AudioItem item;

    ShowTrackDialogTask(Audio138974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio138974.access$4600(audio);
        Audio138974.access$4800(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio138974.access$4400(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
