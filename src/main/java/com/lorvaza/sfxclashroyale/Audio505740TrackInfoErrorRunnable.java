/*
 * Failure callback for an Audio505740 track info lookup. The activity is the toast's Context, and
 * trackInfoTask and gettingTrackInfoItem stay as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio505740TrackInfoErrorRunnable implements Runnable
{
	final Audio505740 outer;
	
	Audio505740TrackInfoErrorRunnable(Audio505740 activity)
	{
		outer=activity;
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast. No track fields change.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast t=Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
	
}
