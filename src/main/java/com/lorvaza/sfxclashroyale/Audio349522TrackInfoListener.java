/*
 * Completes a TrackInfo lookup for one Audio349522 item. infoTask is cleared, and the shared
 * trackInfo fields take the title and description from the item and the artist, album and year
 * from the result. Then trackInfoItem is cleared and dialog 2 opens.
 */
package com.lorvaza.sfxclashroyale;

final class Audio349522TrackInfoListener implements TrackInfoListener
{

    Audio349522TrackInfoListener(final Audio349522 owner, final AudioItem audioItem1)
    {
        this.owner = owner;
        audioItem = audioItem1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year become empty strings so no stale values from
        // an earlier item remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, so an earlier value never shows.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // The scroll position restarts at zero for this item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Refreshes only after the fields are filled and showingTrackInfo is set.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio349522 owner;
    final AudioItem audioItem;
}
