/*
 * Links a track-info download for one item back to the activity: a result is handed to the
 * activity to show, and an error may store the returned page text in the activity's lastBadHtml
 * field.
 */
package com.lorvaza.sfxclashroyale;

final class DownloadTrackInfoListener implements StreamInfoTask2.DownloadListener {
	final Audio137666 activity;
	final AudioItem item;
	
	DownloadTrackInfoListener(final Audio137666 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only these two error codes keep the returned text.
		switch (error) {
			case -3 :
			case -1 : {
				activity.lastBadHtml = html;
			}
		}
	}
	
}
