/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

	final Audio141655 activity;

	TrackInfoErrorRunnable(Audio141655 audio141655) {
		this.activity = audio141655;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
