package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio565161TrackInfoErrorRunnable implements Runnable {
	final com.lorvaza.sfxclashroyale.Audio565161 this$0;

	Audio565161TrackInfoErrorRunnable(com.lorvaza.sfxclashroyale.Audio565161 arg1) {
		this.this$0 = arg1;
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
