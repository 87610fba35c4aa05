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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio349522 owner;
}
