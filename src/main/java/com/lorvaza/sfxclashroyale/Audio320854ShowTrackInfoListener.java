/*
 * TrackInfoListener for one Audio320854 item. When a lookup finishes, it removes dialog 3 and
 * clears trackInfoTask and gettingTrackInfoItem. It fills the shared trackInfo fields from the
 * item and the result, then opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio320854ShowTrackInfoListener implements TrackInfoListener {
    final Audio320854 owner;
    final AudioItem item;

    Audio320854ShowTrackInfoListener(Audio320854 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no track info the title and description are still shown, and artist, album and year are
        // left blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not info arrived, so nothing from an earlier
        // track remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position restarts at zero for the new item.
        owner.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2); //show the screen
    }
}
