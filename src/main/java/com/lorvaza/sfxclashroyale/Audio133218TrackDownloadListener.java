/*
 * Bridges StreamInfoTask2's callbacks for one item: a result goes with that item to the activity's
 * showTrackInfo, and some errors keep their html on the activity.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133218TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio133218   activity;
    final AudioItem      item;
    
    Audio133218TrackDownloadListener(final Audio133218 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 record the returned html on the activity; all other codes are
        // ignored.
        if (errorCode != -3 && errorCode != -1) {
            // Example: code -2 returns here and lastBadHtml keeps its earlier value.
            return;
        }
        this.activity.lastBadHtml = html;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
}
