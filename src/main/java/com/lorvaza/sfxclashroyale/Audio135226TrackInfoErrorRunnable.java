/*
 * Runnable for a failed track-info lookup: it closes the owner's dialog 3 and shows a long toast
 * saying the info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio135226TrackInfoErrorRunnable implements Runnable {
	final Audio135226 owner;

	Audio135226TrackInfoErrorRunnable(Audio135226 audio) {
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed and dialog 2 is not shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
