package com.lorvaza.sfxclashroyale;

final class Audio130308$17 implements Runnable {
	final Audio130308 owner;
	final AudioItem item;
	
	Audio130308$17(Audio130308 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description. Every other track field is
	 * cleared to empty.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio130308.access$4600(owner);
        Audio130308.access$4800(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio130308.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
