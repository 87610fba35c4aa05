/*
 * Listener tied to one Audio141631 and AudioItem that forwards a StreamInfoTask2's TrackInfo2
 * result to showTrackInfo together with the captured item.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Only error types -3 and -1 store the message in lastBad7Html; any other type is dropped.
 */
final class Audio141631TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio141631 owner;
	final AudioItem item;
	
	Audio141631TrackDownloadListener(Audio141631 owner, AudioItem paramAudioItem) {
		super();
		this.owner = owner;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// The item passed on is the one captured at construction, not anything taken from the
		// result.
		this.owner.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int errorType) {
		if (errorType == -3 || errorType == -1)
			this.owner.lastBad7Html = message;
	}

}
