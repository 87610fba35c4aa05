/*
 * Connects a track-info download to its owner: loaded info is passed on to
 * Audio136469.showTrackInfo for this item.
 */
package com.lorvaza.sfxclashroyale;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio136469 owner;
    final AudioItem item;
    TrackDownloadListener(Audio136469 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    final public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        Audio136469.showTrackInfo(owner, item, trackInfo);
    }
    
    @Override
    final public void onError(String html, int errorCode) {
        // Keep the html only for these error codes
        switch (errorCode) {
            case -3:
            case -1:
				owner.lastBadHtml = html;
		}
    }
}
