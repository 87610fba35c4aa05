/*
 * Runnable that closes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	TrackInfoFailureTask(Audio136470 activity) {
		this.activity = activity;
	}

	@Override
	final public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
		        R.string.unable_to_get_track_info, 
		        Toast.LENGTH_LONG
		        ).show();
	}

	final Audio136470 activity;
}
