/*
 * Handles StreamInfoTask2 download callbacks for one AudioItem. Track info is passed to the
 * activity's showTrackInfo along with that item, and error codes -3 and -1 store the returned html
 * in lastHtml.
 */
package com.lorvaza.sfxclashroyale;

final class TrackDownloadListener implements
        StreamInfoTask2.DownloadListener {

    final Audio230802 outer;
    private final AudioItem item;

    TrackDownloadListener(Audio230802 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStreamError(String html, int code) {
        // Codes -2 and all others do nothing.
        switch(code) {
            case -3:
            case -1:
                this.outer.lastHtml = html;
            case -2:
            default:
        }
    }
}
