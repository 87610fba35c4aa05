package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * {@link Runnable} to display error information on main thread
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {

	/** Reference to audio finisher dialog */
	final com.lorvaza.sfxclashroyale.Audio137209 activity;

	/** Constructor */
	TrackInfoErrorRunnable(final com.lorvaza.sfxclashroyale.Audio137209 audioFinisher) {
		activity = audioFinisher;
	}

	/**
	 * Must run on the main thread for Toast and removeDialog.
	 */
	@Override
	public final void run() {
		// No information available about this track
		activity.removeDialog(3);
		// Leaves the activity's track fields as they were and shows no track dialog.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();		
	}
}
