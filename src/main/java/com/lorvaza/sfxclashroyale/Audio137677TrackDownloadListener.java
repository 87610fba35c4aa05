/*
 * Forwards the outcome of a StreamInfoTask2 download to Audio137677 for the item fixed at
 * construction: a TrackInfo2 goes to showTrackInfo, and selected error codes save the HTML to
 * lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Listener for a track info download tied to one item of the outer activity.
 */
final class Audio137677TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio137677 outer;
	final AudioItem item;

	Audio137677TrackDownloadListener(Audio137677 paramAudio137677, AudioItem paramAudioItem) {
		outer = paramAudio137677;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// showTrackInfo receives the captured item, not any later selection.
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int httpCode) {
		// Only codes -3 and -1 record the returned html in lastBadHtml; all other codes are
		// ignored.
		if (httpCode == -3) {
			outer.lastBadHtml = html;
			return;
		} else if (httpCode == -1) {
			outer.lastBadHtml = html;
			return;
		} else {
			return;
		}
	}

}
