/*
 * Runs when a track info lookup fails: it removes the progress dialog and shows a long toast,
 * without opening the info dialog.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is dropped and only a toast appears; dialog 2 is not opened.
 */
final class Audio137667TrackInfoErrorRunnable implements Runnable
{
	final Audio137667  owner;
	
	Audio137667TrackInfoErrorRunnable(final Audio137667 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 shows the loading progress
		owner.removeDialog(3);
		// The owner activity serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
} /* Audio137667TrackInfoErrorRunnable */
