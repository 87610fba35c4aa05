package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141631TrackInfoErrorRunnable implements Runnable {
	final Audio141631 this$0;
	
	Audio141631TrackInfoErrorRunnable(Audio141631 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and only shows a long toast; no track info fields change.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
