/*
 * Bridges StreamInfoTask2's callbacks to one activity: a successful result is passed, together
 * with the item captured at construction, to the activity's onTrackInfoLoaded.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Callback for one item. Error codes -1 and -3 keep the response in lastBadHtml, and other codes
 * are ignored.
 */
final class Audio132523TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio132523 owner;
	final AudioItem item;
	
	Audio132523TrackDownloadListener(Audio132523 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		owner.onTrackInfoLoaded(item, trackinfo);
	}

	@Override
	public final void onError(String response, int setType) {
        // Example: onError(text, -1) stores text, replacing any earlier lastBadHtml; onError(text,
        // -2) leaves it unchanged.
        switch (setType) {
        	case -1:
                owner.lastBadHtml = response;
                break;
            case -3:
            	owner.lastBadHtml = response;
                break;
            default:
                break;
        }
	}
}
