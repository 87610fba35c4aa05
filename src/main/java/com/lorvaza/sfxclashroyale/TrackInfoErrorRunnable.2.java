/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; the owner's
 * track-info fields are not changed.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio133881 owner;

    TrackInfoErrorRunnable( Audio133881 m )
    {
        this.owner = m;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog( 3 );

        Toast.makeText(
            this.owner,
            com.lorvaza.sfxclashroyale.R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG )
            .show();
    }
}
