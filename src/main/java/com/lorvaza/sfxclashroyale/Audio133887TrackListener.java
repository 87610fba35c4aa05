/*
 * Forwards StreamInfoTask2 download callbacks for one item: info goes to the owner's
 * showTrackInfo, and only error types -3 and -1 keep the bad HTML on the owner.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133887TrackListener implements StreamInfoTask2.DownloadListener {
	final Audio133887 owner;
	final AudioItem item;
	
	Audio133887TrackListener(Audio133887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	
	
	@Override
	public final void onError(String badHtml, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		default:
			// Ignore other errors.
		}
		
	}
}
