/*
 * Forwards downloaded track info to the activity; on error codes -3 or -1 it keeps the returned
 * HTML in lastBadHtml, and other errors are ignored.
 */
package com.lorvaza.sfxclashroyale;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio136465 audio;
	final AudioItem item;

	TrackDownloadListener(final Audio136465 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3 ||
			errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
