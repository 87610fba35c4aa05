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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
