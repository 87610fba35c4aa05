/*
 * Carries StreamInfoTask2 callbacks for one item to Audio138965: a TrackInfo2 is forwarded to
 * showTrackInfo with that item, and onError may update lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138965TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio138965 owner;
	final AudioItem item;

	Audio138965TrackDownloadListener(final Audio138965 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackinfo2) {
		// The item passed is the one captured when this listener was built.
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
