/*
 * Handles a finished TrackInfo lookup for one item on Audio138952. onTrackInfo drops dialog 3,
 * nulls infoTask and copies the item's title and description plus the result's artist, album and
 * year into the owner. It then clears pendingItem and opens dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138952TrackInfoListener implements TrackInfoListener
{
	
	Audio138952TrackInfoListener(Audio138952 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty instead of null.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Shoutcast is blanked on every call, regardless of the result.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are filled in before the scroll reset and showDialog(2).
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // pendingItem is cleared only after all fields are written, just before the dialog is
        // shown.
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
    
	final Audio138952 owner;
	
	final AudioItem item;
}
