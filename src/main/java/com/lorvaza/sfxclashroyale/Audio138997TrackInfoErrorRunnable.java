/*
 * Runnable for a failed Audio138997 track-info request. It changes no track fields, only the
 * dialog state, and shows a long toast with the unable_to_get_track_info text.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138997TrackInfoErrorRunnable implements Runnable {
	final Audio138997 owner;
	
	Audio138997TrackInfoErrorRunnable(Audio138997 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
        // Removes dialog 3 and shows a toast instead of the details dialog.
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
