/*
 * Forwards a StreamInfoTask2 result, with the item captured at construction, to the activity's
 * showTrackInfo; failed downloads reach onError instead.
 */
package com.lorvaza.sfxclashroyale;

final class Audio132571TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	
	Audio132571TrackDownloadListener(Audio132571 audio132571, AudioItem audioItem) {
		owner = audio132571;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String html, int code) {
		// Codes -1 and -3 keep the returned HTML on the owner. Code -2 and any other code are
		// ignored.
		switch (code) {
		// Example: code -3 falls through to the -1 case, so both store html, replacing any earlier
		// value.
		case -3: 
		case -1: 
			owner.lastBadHtml = html;
			break;

		case -2: 
		default:
			break;
		}
	}
	final Audio132571 owner;
	final AudioItem item;
}
