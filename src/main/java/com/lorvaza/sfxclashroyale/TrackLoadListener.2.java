/*
 * Download callback for one AudioItem: a successful result is passed to the owner's showTrackInfo,
 * while an error only records the page text.
 */
package com.lorvaza.sfxclashroyale;

final class TrackLoadListener implements TrackInfoDownloader.DownloadListener {
    final Audio137672 owner;
    final AudioItem item;

    TrackLoadListener(Audio137672 audioplayer, AudioItem audioitem) {
  	  super();
  	  owner = audioplayer;
  	  item = audioitem;
    }
    
	@Override
	public final void onDownloaded(TrackInfo2 trackinfo) {
	    owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only these error codes keep the returned page text
		switch (code) {
		// With any other code nothing is recorded or shown, and lastBadHtml keeps its earlier
		// value.
		case -3: 
		case -1:
		    owner.lastBadHtml = html;
		}
	}
}
