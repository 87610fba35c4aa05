/*
 * Routes a StreamInfoTask2 result for one captured item to the Audio137676 owner: onTrackInfo
 * forwards the TrackInfo2 to showTrackInfo, and onError may record the returned HTML.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137676TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio137676 owner;
	final AudioItem ai;
	
	Audio137676TrackDownloadListener(Audio137676 audio137676, AudioItem audioitem) {
		owner = audio137676;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		owner.showTrackInfo(ai, ti);
	}

	@Override
	public final void onError(String html, int reponseCode) {
		// Only codes -3 and -1 keep the returned html as lastBadHtml; all other codes are
		// ignored.
		switch (reponseCode) {
		default:
			break;
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
