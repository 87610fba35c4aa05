/*
 * StreamInfoTask2 listener bound to one AudioItem for an Audio565161 owner. A result is passed
 * with that item to the owner's showTrackInfo, and some errors record the URL.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565161TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final com.lorvaza.sfxclashroyale.Audio565161 owner;
	final AudioItem item;

	Audio565161TrackDownloadListener(com.lorvaza.sfxclashroyale.Audio565161 arg1, AudioItem arg2) {
		this.owner = arg1;
		this.item = arg2;
	}

	/**
	 * Only error codes -3 and -1 record the URL in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String url, int i) {
		if (i == -3 || i == -1)
			owner.lastBadHtml = url;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
}
