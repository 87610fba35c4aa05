/*
 * Error path of a track info request, posted as a Runnable. It keeps only the activity, because
 * nothing from the item is shown.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio135368TrackInfoErrorRunnable implements Runnable {
	final Audio135368 outer;
	Audio135368TrackInfoErrorRunnable(Audio135368 param1)
	{
		super();
		outer = param1;
	}
	/**
	 * Removes dialog 3 and shows a long toast instead of the track info.
	 */
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
