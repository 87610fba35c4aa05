/*
 * Passes stream track info for one item to the outer Audio137665's onTrackInfo; on error it only
 * stores the details in lastErrorHtml, and any other code is ignored.
 */
package com.lorvaza.sfxclashroyale;

final class StreamTrackListener implements StreamInfoTask2.DownloadListener {

	final Audio137665 outer;
	final AudioItem item;
	
	
	StreamTrackListener(Audio137665 base, AudioItem item) {
	    outer = base;
	    this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		outer.onTrackInfo(item, info);
    }
  
  @Override
  public final void onError(String errorDetails, int httpResponseCode) {

	// Only error codes -3 and -1 keep the error details.
	if ((httpResponseCode == -3) ||
	        (httpResponseCode == -1)) {
	    outer.lastErrorHtml = errorDetails;
	}
  }
}
