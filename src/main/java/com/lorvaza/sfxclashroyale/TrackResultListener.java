/*
 * Passes StreamInfoTask2 download results to Audio150535 for one item.
 */
package com.lorvaza.sfxclashroyale;

final class TrackResultListener implements StreamInfoTask2.DownloadListener {
    final Audio150535 outer;
    final AudioItem item;

    TrackResultListener(Audio150535 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        // A result is shown with the item this listener was created for.
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String statusMessage, final int status) {
        // Only statuses -3 and -1 keep their message, in lastBadHtml. Other errors are ignored.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = statusMessage;
        }
    }
}
