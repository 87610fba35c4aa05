/*
 * Runs when a track-info lookup fails: closes dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio135210TrackInfoFailure implements Runnable {
	final Audio135210 activity;
	Audio135210TrackInfoFailure(Audio135210 activity) {this.activity = activity;}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
