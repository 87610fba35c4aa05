/*
 * Failure path for an Audio434360 track info lookup; infoTask, pendingItem and the track fields
 * are left as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio434360TrackInfoErrorRunnable implements Runnable {
	final Audio434360 audio;
	
	Audio434360TrackInfoErrorRunnable(Audio434360 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Closes dialog 3 and shows an error toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
