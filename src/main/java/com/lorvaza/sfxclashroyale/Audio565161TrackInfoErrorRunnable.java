/*
 * One-shot Runnable holding only its Audio565161 owner, which also serves as the Context for the
 * toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio565161TrackInfoErrorRunnable implements Runnable {
	final com.lorvaza.sfxclashroyale.Audio565161 owner;

	Audio565161TrackInfoErrorRunnable(com.lorvaza.sfxclashroyale.Audio565161 arg1) {
		this.owner = arg1;
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// LENGTH_LONG keeps the message on screen longer than LENGTH_SHORT.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
