/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track information could
 * not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio137670 outer;
	
	TrackInfoErrorTask(Audio137670 audio)
	{
		outer = audio;
	}
		
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
						Toast.LENGTH_LONG).show();
	}
	
}
