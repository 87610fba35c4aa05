/*
 * Reports a failed track-info lookup on an Audio135376 screen by replacing the progress dialog
 * with an error toast. Since it changes dialogs and shows a toast, it is meant to be posted to a
 * main-thread handler.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio135376TrackInfoErrorRunnable implements Runnable {
	final Audio135376 activity;

	Audio135376TrackInfoErrorRunnable(Audio135376 paramAudio135376) {
		activity = paramAudio135376;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
