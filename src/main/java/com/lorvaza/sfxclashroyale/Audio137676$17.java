package com.lorvaza.sfxclashroyale;

final class Audio137676$17 implements Runnable {

	final Audio137676 owner;
	final AudioItem val$ai;
	
	Audio137676$17(Audio137676 audio137676, AudioItem audioitem) {
		owner = audio137676;
		val$ai = audioitem;
	}

	@Override
	public final void run() {
		// This is the same as the TrackInfoListener path with no info. Here access$4800 runs
		// before the fields are filled rather than after.
		owner.removeDialog(3);
		Audio137676.access$4600(owner);
		Audio137676.access$4800(owner);
		owner.trackInfoTitle = val$ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$ai.description;
		Audio137676.access$4400(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
