package com.lorvaza.sfxclashroyale;

/**
 * Fills the outer track fields from the loaded info, starts the dialog at its top, then calls
 * showDialog(2).
 */
final class Audio136468TrackInfoLoadedListener implements TrackInfoListener
{
    Audio136468TrackInfoLoadedListener(Audio136468 parent, AudioItem item)
    {
        this.outer = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackTitle = this.item.title;
        // A null result yields empty strings rather than nulls.
        if (trackInfo != null)
        {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else
        {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // Called after every field is set, so the dialog for this track opens scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }


    final Audio136468 outer;
    final AudioItem item;
}
