/*
 * Passes a StreamInfoTask2 download's callbacks on to one Audio133222 activity for one AudioItem.
 * Received track info goes to showTrackInfo, and responses with code -3 or -1 store the requested
 * URL in the activity's lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio133222 activity;
	final AudioItem item;
	
	TrackDownloadListener(final Audio133222 activity, 
					      final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, 
							   trackInfo);
	}
	
	@Override 
	public final void onResponse(final String lastRequestedURL, 
			            final int responseCode) {
		/* only response codes -3 and -1 record the requested URL */
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = lastRequestedURL;
			break;
		default:
			break;
		}
	}
	
}
