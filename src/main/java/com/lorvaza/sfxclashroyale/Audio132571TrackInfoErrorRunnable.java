/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, leaving the
 * track fields untouched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio132571TrackInfoErrorRunnable implements Runnable {
	
	Audio132571TrackInfoErrorRunnable(Audio132571 audio132571) {
		owner = audio132571;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio132571 owner;
}
