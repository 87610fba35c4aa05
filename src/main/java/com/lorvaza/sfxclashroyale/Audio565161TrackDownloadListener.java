package com.lorvaza.sfxclashroyale;

final class Audio565161TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final com.lorvaza.sfxclashroyale.Audio565161 this$0;
	final AudioItem val$item;

	Audio565161TrackDownloadListener(com.lorvaza.sfxclashroyale.Audio565161 arg1, AudioItem arg2) {
		this.this$0 = arg1;
		this.val$item = arg2;
	}

	/**
	 * Only error codes -3 and -1 record the URL in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String url, int i) {
		if (i == -3 || i == -1)
			this$0.lastBadHtml = url;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}
}
