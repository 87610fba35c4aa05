package com.lorvaza.sfxclashroyale;

// Show track info for tracks that have no track info
final class ShowTrackInfoTask implements
		Runnable {
    
	/**
	 * Runnable for items without track info. It shows only the title and description and empties
	 * the other fields.
	 */
	ShowTrackInfoTask(Audio136470 activity,
			final AudioItem selectedItem) {
		this.activity = activity;
        item = selectedItem;
    }

	@Override
	final public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Unlike TrackInfoResultListener, the adapter is updated before the fields change and
		// before showingTrackInfo becomes true.
		activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio136470 activity;
    final AudioItem item;
}
