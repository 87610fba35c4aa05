/*
 * Error outcome for Audio138973: removes dialog 3 and shows the unable_to_get_track_info toast for
 * the long duration, leaving all track info fields unchanged.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138973TrackInfoErrorRunnable implements Runnable { // Code generated for event callback inner classes.
	final Audio138973 owner;

	Audio138973TrackInfoErrorRunnable(Audio138973 actasong) {
		owner = actasong;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes the dialog, then shows the message.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
