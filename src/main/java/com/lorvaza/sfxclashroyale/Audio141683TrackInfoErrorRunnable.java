/*
 * Failure path for an Audio141683 track-info request: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track fields untouched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141683TrackInfoErrorRunnable implements Runnable
{
    final Audio141683 owner;
    
    Audio141683TrackInfoErrorRunnable(Audio141683 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
