/*
 * Shows the info dialog for one item using only the item's own title and description, with the
 * artist, album, year and Shoutcast fields blanked. The loading dialog is removed first, and the
 * activity is marked as showing track info before the dialog opens.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio137666 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio137666 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Loading dialog
		activity.removeDialog(3);
		
		// Tries to clear any existing track info.
		activity.resetTrackInfo();
		activity.updateTrackInfoView();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		
		activity.showingTrackInfo = true;
		// Info dialog
		activity.showDialog(2);
	}
	
}
