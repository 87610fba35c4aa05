package com.lorvaza.sfxclashroyale;

/**
 * Callback for StreamInfoTask2 that displays obtained track metadata and keeps the returned HTML for some failure codes.
 */
final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    Audio138986 activity;
    AudioItem audioItem;

    TrackInfoDownloadListener(Audio138986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoDownloaded(TrackInfo2 info) {
         Audio138986.showTrackInfo(activity, audioItem, info);
    }

    @Override
    public final void onDownloadFailed(String html, int failReason) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves the previously stored
        // lastBadHtml as it was.
        switch (failReason) {
            case -3:
            case -1:
                // save the HTML source for investigation
                activity.lastBadHtml = html;
                break;
            default:
        }
    }

}
