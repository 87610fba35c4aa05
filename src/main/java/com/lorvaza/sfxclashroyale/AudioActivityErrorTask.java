/*
 * Runnable that removes dialog 3 from the given Audio137452 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable {

    private final Audio137452 outer;
    
    AudioActivityErrorTask(Audio137452 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        final Toast errorToast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        errorToast.show();
    }
}
