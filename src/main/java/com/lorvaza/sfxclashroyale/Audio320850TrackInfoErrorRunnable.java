/*
 * Closes dialog 3 and shows a long toast when a track info lookup for an Audio320850 fails.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio320850TrackInfoErrorRunnable 
	implements Runnable
{
	final Audio320850 audio;

	Audio320850TrackInfoErrorRunnable(Audio320850 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
