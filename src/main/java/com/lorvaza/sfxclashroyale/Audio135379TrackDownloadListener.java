/*
 * Receives StreamInfoTask2 results for one item on an Audio135379 screen. A loaded result goes to
 * outer.showTrackInfo together with the item it was requested for. An error only records the
 * response text, overwriting any earlier value, and leaves the dialogs and the pending lookup
 * state as they are.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Keeps the item so that a loaded track can be passed back to outer together with it.
 */
final class Audio135379TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio135379 outer;
    final AudioItem item;

    Audio135379TrackDownloadListener(Audio135379 audio135379, AudioItem audioitem) {
        super();
        outer = audio135379;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text as lastBadHtml. Other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
