/*
 * Passes StreamInfoTask2 results for one item back to the owning activity. A track info result
 * goes to showTrackInfo with the stored item, and a failure keeps the page HTML only for two
 * failure types.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Allows tracking of completion/failure and reception of additional state.
 */
final class Audio159733TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    Audio159733TrackDownloadListener(Audio159733 audio159733, AudioItem audioItem) {
        this.owner = audio159733;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String pageHtml, int failureType) {
        // Only failure types -3 and -1 keep the page HTML on the owner; other failures discard it.
        if (failureType == -3 || failureType == -1) {
            // A later matching failure overwrites the stored HTML.
            this.owner.lastBadHtml = pageHtml;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.audioItem, trackInfo);
    }

    final AudioItem audioItem;
    final Audio159733 owner;
}
