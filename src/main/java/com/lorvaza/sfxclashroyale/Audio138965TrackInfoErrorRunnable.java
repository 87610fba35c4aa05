package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138965TrackInfoErrorRunnable implements Runnable {

	final Audio138965 this$0;

	Audio138965TrackInfoErrorRunnable(final Audio138965 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
