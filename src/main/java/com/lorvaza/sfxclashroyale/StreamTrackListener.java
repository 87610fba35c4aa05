/*
 * Passes download callbacks for one audio item to the owner: track details are shown for that
 * item, and certain error texts are kept.
 */
package com.lorvaza.sfxclashroyale;

final class StreamTrackListener implements StreamInfoTask2.DownloadListener {
	final Audio135212 owner;
	final AudioItem item;

	StreamTrackListener(Audio135212 audio, AudioItem item_) {
		owner = audio;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only these two error codes keep the error text
		if ((errorCode == -3) || (errorCode == -1)) {
			// Each such error replaces any text kept from an earlier one.
			owner.lastBadHtml = error;
		}
	}
}
