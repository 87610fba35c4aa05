/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio136469 owner;
    
    TrackInfoErrorRunnable(Audio136469 owner) {
        this.owner = owner;
    }
    
    @Override
    final public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
