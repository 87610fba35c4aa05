/*
 * Failure runnable for Audio138975: dialog 3 is removed and a long unable_to_get_track_info toast
 * is shown; the track info fields are left as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138975TrackInfoErrorRunnable implements Runnable {
	Audio138975TrackInfoErrorRunnable(Audio138975 audio138975) {
		audio = audio138975;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio138975 audio;
}
