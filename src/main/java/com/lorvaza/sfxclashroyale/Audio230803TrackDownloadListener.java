/*
 * Callbacks from a StreamInfoTask2 download, bound to one Audio230803 and the AudioItem the
 * download was started for. A result goes to showTrackInfo together with that item, and error text
 * is kept on the activity only for certain codes.
 */
package com.lorvaza.sfxclashroyale;

final class Audio230803TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio230803 audio;
    final AudioItem item;

    Audio230803TrackDownloadListener(Audio230803 audio230803, AudioItem audioitem) {
    	audio = audio230803;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        audio.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only codes -3 and -1 are recorded; any other code is ignored and leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String s, int i) {
        if(i != -3 && i != -1) {
            return;
        }
        audio.lastBadHtml = s;
    }
}
