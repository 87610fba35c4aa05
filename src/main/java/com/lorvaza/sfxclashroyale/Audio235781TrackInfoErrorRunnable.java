/*
 * Failure path of a track info lookup for an Audio235781. It leaves trackInfoTask and the track
 * fields unchanged and uses the activity as the toast's Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio235781TrackInfoErrorRunnable implements Runnable {
	
	final Audio235781 owner;
	
	Audio235781TrackInfoErrorRunnable(Audio235781 audio235781) {
		owner = audio235781;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast reports that track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
