package com.lorvaza.sfxclashroyale;

final class Audio138965ShowInfoRunnable implements Runnable {

	final Audio138965	this$0;
	final AudioItem		val$item;

	Audio138965ShowInfoRunnable(final Audio138965 audio, final AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoLoadTask = null;
		// Reset runs before the fields are filled here, unlike the listener path, which resets
		// after refreshing.
		this$0.pendingInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
