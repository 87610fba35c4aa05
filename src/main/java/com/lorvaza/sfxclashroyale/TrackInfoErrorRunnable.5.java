/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio136465 audio;

	TrackInfoErrorRunnable(final Audio136465 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
