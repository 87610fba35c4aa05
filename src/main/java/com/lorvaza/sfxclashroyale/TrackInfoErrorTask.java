package com.lorvaza.sfxclashroyale;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the progress dialog (3) and reports a failed track info lookup in a long toast. Both
 * screens that post it (Audio132575, Audio133213) build it with themselves as the activity.
 */
final class TrackInfoErrorTask implements Runnable {

	final Activity audio;
	
	TrackInfoErrorTask(Activity audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A Toast must be created on a thread with a Looper.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
