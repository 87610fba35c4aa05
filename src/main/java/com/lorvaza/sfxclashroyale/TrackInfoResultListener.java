/*
 * Takes the TrackInfo for one AudioItem, closes the activity's dialog 3 and clears its
 * trackInfoTask. It then copies the values into the activity's trackInfo fields and opens dialog
 * 2.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoResultListener implements TrackInfoListener 
{

    /**
     * This constructor saves the surrounding activity and the selected item.
     */
    TrackInfoResultListener(Audio136470 activity, 
            final AudioItem selectedItem)
    {
        this.activity = activity;
        item = selectedItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year become empty strings rather than null;
		// title and description always come from the item.
		if (trackInfo != null) {

			activity.trackInfoArtist = trackInfo.artist;

			activity.trackInfoAlbum = trackInfo.album;

			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll position, pendingItem and the showing flag are all set before showDialog(2) is
		// called.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

    final Audio136470 activity;
    final AudioItem item;
}
