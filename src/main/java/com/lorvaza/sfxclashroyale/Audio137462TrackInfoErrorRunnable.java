/*
 * Failure path for an Audio137462 track-info lookup. The activity both owns dialog 3 and supplies
 * the Context from which the toast reads its string resource.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast. It must run on the UI thread, since Toast needs a
 * Looper thread.
 */
final class Audio137462TrackInfoErrorRunnable implements Runnable
	{

	    Audio137462TrackInfoErrorRunnable(final Audio137462 activity)
	    {
	        this.activity = activity;
	    }



	    @Override
	    public final void run()
	    {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }



	    final Audio137462 activity;
	}
