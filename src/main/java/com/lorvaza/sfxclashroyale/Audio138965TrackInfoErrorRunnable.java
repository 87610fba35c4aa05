/*
 * Failure runnable for Audio138965: dialog 3 is removed, then the unable_to_get_track_info toast
 * is shown for the long duration.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138965TrackInfoErrorRunnable implements Runnable {

	final Audio138965 owner;

	Audio138965TrackInfoErrorRunnable(final Audio138965 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
