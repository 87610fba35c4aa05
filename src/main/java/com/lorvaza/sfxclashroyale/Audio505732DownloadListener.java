/*
 * Passes track info fetched for one AudioItem on to its Audio505732 for display. On an error with
 * status code -3 or -1, it keeps the returned HTML in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio505732DownloadListener implements StreamInfoTask2.DownloadListener {
	final AudioItem item;
	final Audio505732 audio;

	Audio505732DownloadListener(final Audio505732 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Keep the failed response only for these status codes
		boolean tryToAnalyzeHtml = (statusCode == -3 || statusCode == -1);
		if (tryToAnalyzeHtml) {
			audio.lastBadHtml = html;
		}
	}

}
