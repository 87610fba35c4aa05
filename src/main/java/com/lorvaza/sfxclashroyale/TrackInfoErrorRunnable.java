/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio133222 activity;

	TrackInfoErrorRunnable(final Audio133222 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				       R.string.unable_to_get_track_info, 
					   Toast.LENGTH_LONG).show();
	}

}
