/*
 * Removes dialog 3 from the parent and shows a long toast with the unable_to_get_track_info
 * string, leaving the parent's track fields untouched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    TrackInfoErrorTask(Audio136468 parent)
    {
        this.outer = parent;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    final Audio136468 outer;
}
