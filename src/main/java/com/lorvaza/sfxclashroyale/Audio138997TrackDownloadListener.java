/*
 * Bridges a StreamInfoTask2 download for one AudioItem back to its Audio138997. Success hands the
 * captured item and the TrackInfo2 to showTrackInfo, and a failure can store the returned HTML in
 * lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138997TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	/**
	 * Owning activity whose fields and methods receive the result.
	 */
	final Audio138997 owner;
    final AudioItem item;

	Audio138997TrackDownloadListener(Audio138997 audio, AudioItem audioItem) {
		owner = audio;
        item = audioItem;
	}


    /**
     * Passes the loaded track info on to the activity.
     *
     * @param loadedInfo The loaded track info.
     */
    @Override
    public void onTrackInfo(TrackInfo2 loadedInfo) {
        // Hands the item and its loaded info back to the owner.
        owner.showTrackInfo(item, loadedInfo);
    }

    @Override
    public void onError(String htmlString, int statusCode) {
        // Only status codes -3 and -1 record the HTML. Any other code is ignored.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        // Save the last bad html string.
        owner.lastBadHtml = htmlString;
    }
}
