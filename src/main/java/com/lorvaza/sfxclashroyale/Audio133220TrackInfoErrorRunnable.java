/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, changing no
 * trackInfo fields.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133220TrackInfoErrorRunnable
    implements Runnable
{

	 Audio133220TrackInfoErrorRunnable(Audio133220 audio133220)
    {
        outer = audio133220;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio133220 outer;
}
