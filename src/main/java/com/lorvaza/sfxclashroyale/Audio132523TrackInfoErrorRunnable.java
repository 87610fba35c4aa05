/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, leaving the
 * activity's track fields unchanged.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio132523TrackInfoErrorRunnable implements Runnable {
	final Audio132523 owner;
	
	Audio132523TrackInfoErrorRunnable(Audio132523 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
