package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138973TrackInfoErrorRunnable implements Runnable { // Code generated for event callback inner classes.
	final Audio138973 this$0;

	Audio138973TrackInfoErrorRunnable(Audio138973 actasong) {
		this$0 = actasong;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes the dialog, then shows the message.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
