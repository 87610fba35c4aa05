package com.lorvaza.sfxclashroyale;

/**
 * Receives downloaded track info, and stores the message of certain download errors.
 */
final class DownloadTrackListener implements StreamInfoTask2.DownloadListener {
    final Audio320854 m;
    final AudioItem ai;

    DownloadTrackListener(Audio320854 m, AudioItem ai) {
        this.m = m;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        m.showDownloadedTrackInfo(ai, ti);
    }

    @Override
    public final void onError(String error, int errtype) {
        // Only error types -3 and -1 store their message in downloadError; all other types are
        // ignored.
        switch(errtype) {
            case -3: // fall through
            case -1: {
                m.downloadError = error;
                break;
            }
        }
    }

}
