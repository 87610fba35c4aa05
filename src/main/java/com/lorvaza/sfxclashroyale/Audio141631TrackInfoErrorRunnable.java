/*
 * Runnable for a failed Audio141631 track-info lookup. It holds only the activity, whose dialog 3
 * it closes before showing the unable_to_get_track_info toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141631TrackInfoErrorRunnable implements Runnable {
	final Audio141631 owner;
	
	Audio141631TrackInfoErrorRunnable(Audio141631 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and only shows a long toast; no track info fields change.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
