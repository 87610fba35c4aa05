/*
 * Runnable for a failed track info lookup: it reports the failure as a toast and leaves the
 * activity's track fields and pending lookup state as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No track info dialog is opened.
 */
final class Audio132574TrackInfoErrorRunnable implements Runnable {
    final Audio132574 audio;

    Audio132574TrackInfoErrorRunnable(Audio132574 soundEditor) {
        this.audio = soundEditor;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
