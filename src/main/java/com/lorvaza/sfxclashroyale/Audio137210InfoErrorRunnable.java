package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * reports that the track info could not be fetched
 */
final class Audio137210InfoErrorRunnable implements Runnable {
	/** owning activity. */
	final Audio137210 owner;

	/**
	 * sets owner
	 * @param owner owning activity
	 */
	Audio137210InfoErrorRunnable(final Audio137210 owner) {
		this.owner = owner;
	}

	/**
	 * UI updates for error.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the success paths, so it does not stay shown after the
		// failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
