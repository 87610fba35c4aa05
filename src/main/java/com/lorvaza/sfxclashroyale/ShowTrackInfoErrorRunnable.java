/*
 * Removes dialog 3 on the outer Audio137665 and shows a long toast saying track info could not be
 * fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio137665 outer;
	
	
	ShowTrackInfoErrorRunnable(Audio137665 base) {
	    outer = base;
	}


	@Override
	public final void run() {
        outer.removeDialog(3);
		
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
