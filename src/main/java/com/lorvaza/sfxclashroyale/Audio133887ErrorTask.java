/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133887ErrorTask implements Runnable {
	final Audio133887 owner;
	
	Audio133887ErrorTask(Audio133887 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
