/*
 * Callbacks for one StreamInfoTask2 download run for a given AudioItem of an Audio235781.
 * Successful results go to showTrackInfo together with that item.
 */
package com.lorvaza.sfxclashroyale;

final class Audio235781TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	
	final Audio235781 owner;
	final AudioItem item;
	
	Audio235781TrackDownloadListener(Audio235781 audio235781, AudioItem audioitem) {
		owner = audio235781;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Only results -3 and -1 keep the returned HTML on the owner. All other codes are ignored.
		switch (result) {
		default:
			break;
		case -3: 
		case -1: 
			// A later kept error overwrites an earlier one.
			owner.lastBadHtml = html;
			break;
		}
	}
}
