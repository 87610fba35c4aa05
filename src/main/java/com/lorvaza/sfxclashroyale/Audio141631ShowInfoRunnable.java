package com.lorvaza.sfxclashroyale;

/**
 * Same as the null-info path of the listener, except the pending item is cleared before the fields are
 * filled.
 */
final class Audio141631ShowInfoRunnable implements Runnable {
	final Audio141631 this$0;
	final AudioItem val$item;
	
	Audio141631ShowInfoRunnable(Audio141631 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}

}
