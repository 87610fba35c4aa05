package com.lorvaza.sfxclashroyale;

final class Audio565161ShowInfoRunnable implements Runnable {
	final com.lorvaza.sfxclashroyale.Audio565161 this$0;
	final AudioItem val$item;

	Audio565161ShowInfoRunnable(com.lorvaza.sfxclashroyale.Audio565161 arg1, final AudioItem val$item) {
		this.this$0 = arg1;
		this.val$item = val$item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, all looked-up fields cleared.
	 * Here the pending item is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfo = null;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
