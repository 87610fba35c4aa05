/*
 * Failure handler for Audio137677: dialog 3 is removed before the toast, and no track info field
 * changes, so dialog 2 is not opened.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio137677TrackInfoErrorRunnable implements Runnable {
	final Audio137677 outer;

	Audio137677TrackInfoErrorRunnable(Audio137677 paramAudio137677) {
		outer = paramAudio137677;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
