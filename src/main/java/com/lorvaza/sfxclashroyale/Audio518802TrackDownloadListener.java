/*
 * Bridges a StreamInfoTask2 fetch back to the outer activity for the item the fetch was started
 * for. A result is passed to showTrackInfo, and error codes -1 and -3 record the message in
 * lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio518802TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio518802 outer;

    /**
     * The item the fetch was started for. It travels with the result to showTrackInfo.
     */
    final AudioItem item;

    Audio518802TrackDownloadListener(Audio518802 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Passes the result, together with the item it was requested for, to the activity.
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message in lastBadHtml. All other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
