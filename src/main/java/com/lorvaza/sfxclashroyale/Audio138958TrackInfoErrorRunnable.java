/*
 * Error runnable for Audio138958: it takes down dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138958TrackInfoErrorRunnable implements Runnable {

	final Audio138958 outer;

	Audio138958TrackInfoErrorRunnable(Audio138958 outer) {
		this.outer = outer;
	}

	/**
	 * Leaves the info fields alone and never opens the track info dialog.
	 */
	@Override
	public final void run() {
		// dialog 3 is the progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
