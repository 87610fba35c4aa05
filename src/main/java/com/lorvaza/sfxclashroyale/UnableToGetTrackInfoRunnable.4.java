/*
 * Removes dialog 3 on Audio505735 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio505735 audio;
	
	UnableToGetTrackInfoRunnable(Audio505735 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
