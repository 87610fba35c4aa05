/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    UnableToGetInfoRunnable(final Audio136467 activity) {
        audioActivity = activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    final Audio136467 audioActivity;
}
