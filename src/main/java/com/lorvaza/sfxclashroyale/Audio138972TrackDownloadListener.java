/*
 * Passes StreamInfoTask2 results for one captured item to Audio138972: onTrackInfo forwards to
 * showTrackInfo, and onError may store the HTML on the activity.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138972TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio138972 activity;
	/**
	 * Captured at construction; every callback reports against this item.
	 */
	final AudioItem item;
	
	Audio138972TrackDownloadListener(Audio138972 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String lastBadHtml, int badHtmlReasonCode) {
		// Only reason codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if (badHtmlReasonCode == -3 || badHtmlReasonCode == -1) {
			activity.lastBadHtml = lastBadHtml;
		}
	}
}
