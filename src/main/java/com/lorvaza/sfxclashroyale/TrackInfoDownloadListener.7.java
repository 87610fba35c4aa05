/*
 * Handles stream-info download results for one AudioItem: metadata is passed on to Audio505735
 * with the item, and error HTML is stored only for error codes -3 and -1.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio505735 audio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio505735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo2 metadata) {
		Audio505735.access$2700(audio, item, metadata);
	}
	
	@Override
	public final void onError(String errorHtml, int errorCode) {
		if (errorCode==-3 || errorCode==-1) {
			audio.lastErrorHtml = errorHtml;
		}
	}
}
