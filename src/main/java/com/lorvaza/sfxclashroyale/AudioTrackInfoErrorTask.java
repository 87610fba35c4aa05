/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class AudioTrackInfoErrorTask
    implements Runnable
{
   final Audio136472 outer;

    AudioTrackInfoErrorTask(Audio136472 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
