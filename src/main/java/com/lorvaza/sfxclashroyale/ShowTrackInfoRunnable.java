/*
 * Shows track info for an AudioItem in Audio132577 using only the item's own title and
 * description, blanking the artist, album, year and shoutcast fields, then removes dialog 3 and
 * shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Audio132577 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio132577 paramAudio132577, AudioItem audioitem1)
    {
        audio = paramAudio132577;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio132577.access$4600(audio);
        Audio132577.access$4800(audio);
        // Every track-info field is set before showDialog(2) runs.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio132577.access$4400(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
