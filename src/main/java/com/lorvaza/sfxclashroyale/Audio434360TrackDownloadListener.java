/*
 * Holds one Audio434360 and the AudioItem a StreamInfoTask2 download was started for, so results
 * and errors are always reported against that pair.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Download listener for one AudioItem. It passes the result to showTrackInfo and keeps the response
 * from some errors.
 */
final class Audio434360TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio434360 audio;
	final AudioItem item;
	
	Audio434360TrackDownloadListener(Audio434360 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		// The item goes with the result so it is shown for the right track.
		this.audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only error codes -1 and -3 store the response in lastBadHtml; all other codes are
		// ignored.
		if(errorCode != -3 && errorCode != -1) {
			return;
		} else {
			// A kept response replaces any earlier lastBadHtml value.
			this.audio.lastBadHtml = response;
			return;
		}
	}
}
