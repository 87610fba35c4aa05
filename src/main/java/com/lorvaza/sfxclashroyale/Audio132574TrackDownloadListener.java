/*
 * Passes a StreamInfoTask2 result, with the item captured at construction, to the activity's
 * onTrackInfoReady, and keeps the downloaded text of some failed downloads in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Receives stream info downloads for one AudioItem and passes the result to the editor.
 */
final class Audio132574TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio132574 audio;
    final AudioItem item;

    Audio132574TrackDownloadListener(Audio132574 soundEditor, AudioItem item) {
        this.audio = soundEditor;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.onTrackInfoReady(item, trackInfo);
	}

	@Override
	public final void onError(String downloadedText, int downloadStatus) {
		// Example: status -2 matches no case and falls off the switch, so lastBadHtml keeps its
		// earlier value.
		switch (downloadStatus) {
		    // Only statuses -3 and -1 keep the downloaded text; all other statuses are ignored.
		    case -3:
		    case -1:
				audio.lastBadHtml = downloadedText;		
		    	break;
		}
	}
}
