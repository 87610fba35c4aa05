/*
 * Runnable that closes dialog 3 on the owning Audio137672 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio137672 owner;

	TrackInfoErrorTask(Audio137672 audioplayer) {
	    super();
	    owner = audioplayer;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
         Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
