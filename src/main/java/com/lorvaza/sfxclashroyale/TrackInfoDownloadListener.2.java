/*
 * Passes downloaded track info to the given activity's showTrackInfo for that item, and on a
 * download result of -3 or -1 stores the returned HTML in the activity's lastBadHtml field; every
 * other result is ignored.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener implements
StreamInfoTask2.DownloadListener {

	final com.lorvaza.sfxclashroyale.Audio137209 activity;
	final com.lorvaza.sfxclashroyale.AudioItem item;
	
	TrackInfoDownloadListener(
		final com.lorvaza.sfxclashroyale.Audio137209 audioFinisher,
		final com.lorvaza.sfxclashroyale.AudioItem audioItem) {
	activity = audioFinisher;
	item = audioItem;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// Show track information
		activity.showTrackInfo(item, trackInfo);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onDownloadResult(
			final String html,
			final int result) {
		// Check result
		switch (result) {
		// Both codes share one branch, so each such result overwrites any HTML kept from an
		// earlier one.
		case -3:
		case -1:
			// Keep the HTML for diagnosis
			activity.lastBadHtml = html;
			break;
	
		default:
			// Nothing to do
			break;
		}
	}	
}
