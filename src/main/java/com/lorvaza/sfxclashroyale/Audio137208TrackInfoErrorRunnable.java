/*
 * Runnable for a failed track-info lookup on Audio137208. The activity is both the owner of dialog
 * 3 and the Context for the toast, so it must run on the UI thread.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio137208TrackInfoErrorRunnable implements Runnable
{
	final Audio137208 outer;

	Audio137208TrackInfoErrorRunnable(Audio137208 audio137208)
	{
		outer = audio137208;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Removes dialog 3 and shows the failure message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
