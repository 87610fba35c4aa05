/*
 * Run when a track-info lookup fails: it closes the loading dialog and shows a long toast saying
 * the info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio137666 activity;
	
	TrackInfoFailedRunnable(final Audio137666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
}
