/*
 * Receives the outcome of a StreamInfoTask2 lookup for one item and hands it to the owner
 * activity. Resolved info goes to showTrackInfo together with the item captured at construction. A
 * failure with code -3 or -1 stores the returned data in the owner's lastBadHtml, and every other
 * code is dropped.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Passes StreamInfoTask2 results for one item to its owner activity.
 */
final class Audio135381TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    private final Audio135381 owner;
    private final AudioItem item;

    Audio135381TrackDownloadListener(final Audio135381 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the resolved info for the item this listener was created with.
     */
    @Override
    public final void onTrackInfo(final TrackInfo2 resolvedInfo) {
        owner.showTrackInfo(item, resolvedInfo);
    }

    @Override
    public final void onError(final String badData, final int errorCode) {
        // only error codes -3 and -1 keep the returned data
        if (errorCode == -3
                || errorCode == -1) {
            // Any other error code leaves lastBadHtml holding its earlier value.
            owner.lastBadHtml = badData;
        }
    }
}
