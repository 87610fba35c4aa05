/*
 * Passes a download task's callbacks on to the activity: track info is shown for the stored item,
 * and errors only record the response HTML for some status codes.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135210DownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio135210 activity;
	final AudioItem item;
	Audio135210DownloadListener(Audio135210 activity, AudioItem item) {this.activity = activity; this.item = item;}
	@Override
	public final void onTrackInfo(TrackInfo2 info) {activity.showTrackInfo(item, info);}
	@Override
	public final void onError(String html, int statusCode) {
		// Only these failure codes keep the response
		switch (statusCode) {
			// Codes -1 and -3 save the HTML in lastBadHtml; any other code is ignored.
			case -3:
			case -1: activity.lastBadHtml = html;
		}
	}
}
