/*
 * Bridges a StreamInfoTask2 download back to one Audio137674 instance. A TrackInfo2 result goes to
 * showTrackInfo together with the item captured at construction. Some error codes store the
 * returned HTML on the activity's lastBadHtml field.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Delivers track lookup results for one item back to the activity.
 */
final class Audio137674TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio137674 activity;
    /**
     * Fixed at construction, so every callback from this listener refers to the same item.
     */
    final AudioItem item;

    Audio137674TrackDownloadListener(Audio137674 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int errType) {
        // Only error types -3 and -1 keep the HTML; other codes are ignored.
        if (errType == -3 || errType == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
