/*
 * Hands StreamInfoTask2 results for one captured item to Audio138975: a TrackInfo2 goes to
 * showTrackInfo, and onError may save the HTML to lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138975TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	Audio138975TrackDownloadListener(Audio138975 audio138975, AudioItem item) {
		audio = audio138975;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int status) {
    	// Only statuses -1 and -3 keep the returned HTML in lastBadHtml; every other error is
    	// ignored.
    	switch(status) {
    	// Case -1 falls through to -3, so both codes reach the same assignment.
    	case -1: 
    	    	case -3: audio.lastBadHtml = html;
    	          	break;
    	default: break;
    	}
	}

	
	final Audio138975 audio;
	final AudioItem item;
}
