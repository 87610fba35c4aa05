/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class ShowInfoErrorRunnable implements Runnable {

    private final Audio135374 outer;
    ShowInfoErrorRunnable(Audio135374 audio) {
        this.outer = audio;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
