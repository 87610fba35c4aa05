/*
 * Forwards track info for one AudioItem to Audio132567.showTrackInfo; on error codes -3 or -1 it
 * records the failing url in lastBadHtml, and other codes are ignored.
 */
package com.lorvaza.sfxclashroyale;

final class TrackListenerAdapter implements StreamInfoTask2.DownloadListener {

    final Audio132567        owner;
    final AudioItem          item;

    TrackListenerAdapter(Audio132567 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int msg) {
        switch (msg) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
        }
    }
}
