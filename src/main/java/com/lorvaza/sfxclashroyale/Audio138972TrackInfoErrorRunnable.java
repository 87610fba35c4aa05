/*
 * Error runnable for Audio138972: removes dialog 3 and shows the unable_to_get_track_info toast;
 * no track field changes and dialog 2 is not shown.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138972TrackInfoErrorRunnable implements Runnable {
	final Audio138972 activity;
	
	Audio138972TrackInfoErrorRunnable(Audio138972 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 before the long failure toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
