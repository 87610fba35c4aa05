/*
 * Connects a StreamInfoTask2 download to an Audio230843 and the AudioItem it was started for. Both
 * references are fixed at construction, so every callback reports against that same item.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Shows track info for item once stream info arrives. Only errors -3 and -1 keep the response
 * text; other error codes are ignored.
 */
final class Audio230843TrackDownloadListener
        implements StreamInfoTask2.DownloadListener {
    final Audio230843 outer;
    final AudioItem item;

    Audio230843TrackDownloadListener(Audio230843 audio230843, AudioItem audioitem) {
        outer = audio230843;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Each kept response replaces the previous lastBadHtml.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
