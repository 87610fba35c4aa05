package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio132571TrackInfoErrorRunnable implements Runnable {
	
	Audio132571TrackInfoErrorRunnable(Audio132571 audio132571) {
		owner = audio132571;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Audio132571 owner;
}
