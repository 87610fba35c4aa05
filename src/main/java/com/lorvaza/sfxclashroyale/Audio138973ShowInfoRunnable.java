package com.lorvaza.sfxclashroyale;

final class Audio138973ShowInfoRunnable implements Runnable { // Code generated for event callback inner classes.
	final Audio138973 this$0;
	final AudioItem val$item;

	Audio138973ShowInfoRunnable(Audio138973 actasong, AudioItem audioitem) {
		this$0 = actasong;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.loadTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
	}
}
