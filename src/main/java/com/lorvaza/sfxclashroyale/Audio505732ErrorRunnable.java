/*
 * Closes dialog 3 on the given Audio505732 and shows a long toast saying track info could not be
 * obtained.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio505732ErrorRunnable implements Runnable {
	final Audio505732 audio;

	Audio505732ErrorRunnable(final Audio505732 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
