/*
 * Error outcome for a track info request: removes dialog 3 from the owner and reports the failure
 * with a long toast, without touching the track info fields.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio137676TrackInfoErrorRunnable implements Runnable {

	final Audio137676 owner;

	Audio137676TrackInfoErrorRunnable(Audio137676 audio137676) {
		owner = audio137676;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
