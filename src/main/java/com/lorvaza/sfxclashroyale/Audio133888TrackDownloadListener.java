/*
 * Forwards StreamInfoTask2 results for a single item to Audio133888.showTrackInfo, pairing each
 * result with the stored item so the receiver knows which track it describes. Errors never touch a
 * dialog here; at most they leave their message in lastErrorText.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Bound to one AudioItem. Passes that item's track info to the activity.
 */
final class Audio133888TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    Audio133888TrackDownloadListener(Audio133888 audio133888, AudioItem audioItem) {
        this.activity = audio133888;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    /**
     * Returns without acting on any code, including the two that are stored.
     */
    @Override
    public final void onError(String message, int code) {
        // only the codes -3 and -1 keep their message
        switch (code) {
            case -3:
            case -1:
                activity.lastErrorText = message;
                return;
            default:
                return;
        }
    }

    final Audio133888 activity;
    final AudioItem item;
}
