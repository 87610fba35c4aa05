package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio132575 audio;
	
	TrackInfoErrorTask(Audio132575 audio)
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
