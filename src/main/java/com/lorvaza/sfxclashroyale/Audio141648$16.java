package com.lorvaza.sfxclashroyale;

/**
 * Fills the track info fields from item and trackinfo, then shows dialog 2.
 */
final class Audio141648$16 implements TrackInfoListener
{
    final Audio141648 outer;
    final AudioItem item;


    Audio141648$16(final Audio141648 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {

        // The wait dialog is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio141648.access$4600(outer);

        outer.trackTitle = item.title;
        // A null trackinfo still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio141648.access$4400(outer);

        // Set before showDialog(2) so the flag is already true when the dialog is built.
        outer.showingTrackInfo = true;
        Audio141648.access$4800(outer);
        outer.showDialog(2);

    }

}
