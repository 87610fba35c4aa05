package com.lorvaza.sfxclashroyale;

/**
 * Only error types -3 and -1 store the message in lastBad7Html; any other type is dropped.
 */
final class Audio141631TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio141631 this$0;
	final AudioItem val$item;
	
	Audio141631TrackDownloadListener(Audio141631 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int errorType) {
		if (errorType == -3 || errorType == -1)
			this.this$0.lastBad7Html = message;
	}

}
