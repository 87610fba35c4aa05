/*
 * Forwards a StreamInfoTask2 result, with the item captured at construction, to the activity's
 * showTrackInfo; failed downloads arrive at onError.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133882TrackDownloadListener
        implements StreamInfoTask2.DownloadListener {
    final Audio133882 owner;
    final AudioItem item;

    Audio133882TrackDownloadListener(Audio133882 audio133882, AudioItem audioitem) {
        owner = audio133882;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in the owner's lastBadHtml; any other
        // code is ignored.
        switch (errorCode) {
            default:
                return;

            // Example: code -3 falls through to -1 and replaces lastBadHtml; code -2 hits default
            // and returns.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
