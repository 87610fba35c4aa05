/*
 * Clears any pending track-info lookup on the Audio132575 screen and shows dialog 2 with only the
 * item's title and description, blanking the other fields and resetting the scroll position.
 */
package com.lorvaza.sfxclashroyale;

final class ResetTrackInfoTask implements Runnable {

	final Audio132575 audio;
	final AudioItem item;
	
	ResetTrackInfoTask(Audio132575 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;					
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}	
}
