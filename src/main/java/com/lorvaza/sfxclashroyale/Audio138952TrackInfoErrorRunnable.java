/*
 * On a failed lookup, removes dialog 3 from Audio138952 and shows a long toast; the track info
 * fields and dialog 2 stay untouched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138952TrackInfoErrorRunnable implements Runnable
{

	Audio138952TrackInfoErrorRunnable(Audio138952 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio138952 owner;
}
