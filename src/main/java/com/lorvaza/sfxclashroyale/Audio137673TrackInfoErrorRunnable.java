package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio137673TrackInfoErrorRunnable
		implements Runnable {
	final Audio137673 this$0;

        Audio137673TrackInfoErrorRunnable(Audio137673 audio137673) {
        this.this$0 = audio137673;
    }

            @Override
            public final void run() {
                // Removes dialog 3 and shows a long toast in place of the track info dialog.
                // showingTrackInfo is left unchanged.
                this$0.removeDialog(3);
                Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
