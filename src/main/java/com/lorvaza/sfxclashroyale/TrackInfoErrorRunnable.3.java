/*
 * Closes dialog 3 on the owner and shows a long toast saying the track details could not be
 * fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio135212 owner;

	TrackInfoErrorRunnable(Audio135212 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
