/*
 * Displays an Audio141631's dialog 2 for one AudioItem with no fetched track data. It closes
 * dialog 3, drops trackInfoTask and trackInfoItem, copies the item's title and description, and
 * blanks the other text fields.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Same as the null-info path of the listener, except the pending item is cleared before the fields are
 * filled.
 */
final class Audio141631ShowInfoRunnable implements Runnable {
	final Audio141631 owner;
	final AudioItem item;
	
	Audio141631ShowInfoRunnable(Audio141631 owner, AudioItem paramAudioItem) {
		super();
		this.owner = owner;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is requested.
		this.owner.showingTrackInfo = true;
		
		this.owner.showDialog(2);
	}

}
