package com.lorvaza.sfxclashroyale;

/**
 * Listener for one item's stream info lookup. It passes results back to outer.
 */
final class StreamInfoCallback implements StreamInfoTask2.DownloadListener {

    @Override
    public final void onError(String html, int httpStatusCode) {
        // Only these two codes store the text. Any other code leaves outer.lastHtml unchanged.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            // keep the returned text on the activity
            outer.lastHtml = html;
        }
    }

    /**
     * Receive the result of the background stream info lookup
     */
    @Override
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        outer.onTrackInfoLoaded(item, streamInfo);
    }

    final AudioItem item;

    final Audio135217 outer;

    StreamInfoCallback(Audio135217 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
