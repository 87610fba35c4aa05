/*
 * Handles a track-info result by copying it into Audio133881's track-info fields, then removes
 * dialog 3, clears trackInfoTask and pendingTrackInfoItem, and shows dialog 2. When info is null,
 * artist, album and year are left blank, and the shoutcast field is always blank.
 */
package com.lorvaza.sfxclashroyale;

final class MetadataLoadedHandler implements TrackInfoListener
{
    final Audio133881 owner;
    final AudioItem item;

    MetadataLoadedHandler( Audio133881 m, AudioItem i )
    {
        this.owner = m;
        this.item = i;
    }

    @Override
    public final void onTrackInfo( TrackInfo info )
    {
        this.owner.removeDialog( 3 );
        this.owner.trackInfoTask = null;

        // The title and description always come from the AudioItem, never from info.
        this.owner.trackInfoTitle = this.item.title;
        if( info != null )
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset only after every field is set.
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog( 2 );
    }
}
