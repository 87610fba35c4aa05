/*
 * Error runnable for Audio138979: removes dialog 3 and shows the unable_to_get_track_info toast,
 * leaving the track fields unchanged and not opening dialog 2.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138979TrackInfoErrorRunnable
	implements Runnable
{

	final Audio138979 activity;

	/**
	 * Dismisses dialog 3 and shows a long toast instead.
	 */
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio138979TrackInfoErrorRunnable(Audio138979 activity)
	{
		this.activity = activity;
	}
}
