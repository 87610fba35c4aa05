/*
 * Download callbacks for one Audio138958 item: onTrackInfo passes the TrackInfo2 and the captured
 * item to showTrackInfo, while onError may write the page text into lastErrorHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Passes a finished download to the outer object together with the item captured at creation.
 */
final class Audio138958TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio138958 outer;
	final AudioItem item;
	
	Audio138958TrackDownloadListener(Audio138958 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// only these result codes keep the returned page
		switch (resultCode) {
			// Case -3 falls through to -1, so both codes share one assignment.
			case -3:
			// Any other code leaves the earlier lastErrorHtml in place.
			case -1: {
				outer.lastErrorHtml = html;
				break;
			}
		}
	}
}
