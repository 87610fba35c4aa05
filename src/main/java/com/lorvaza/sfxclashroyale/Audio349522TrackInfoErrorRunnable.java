/*
 * Failure path of an Audio349522 track info lookup: it removes dialog 3 and shows a long toast,
 * with the activity as the Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio349522TrackInfoErrorRunnable implements Runnable
{

    Audio349522TrackInfoErrorRunnable(final Audio349522 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio349522 owner;
}
