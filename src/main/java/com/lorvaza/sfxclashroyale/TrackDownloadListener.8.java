/*
 * Passes the outcome of a track download for one item back to the activity. Track info goes to
 * showTrackInfo with that item, and the error response text is kept in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio230800 activity;
    final AudioItem item;

    TrackDownloadListener(Audio230800 audio,
                          AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    /**
     * Any other error code is ignored here, and nothing is shown to the user.
     */
    @Override
    public final void onError(String response, int code) {
        //  Remember the response only for the error codes -3 and -1
        if (code == -3 || code == -1)
            activity.lastBadHtml = response;
    }
}
