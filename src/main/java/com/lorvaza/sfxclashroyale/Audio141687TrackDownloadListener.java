/*
 * Listener holding an Audio141687 and the requested AudioItem. A TrackInfo2 result goes to
 * showTrackInfoDialog with that item, and some failures leave their html in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio141687TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio141687 owner;
    final AudioItem item;

    Audio141687TrackDownloadListener(Audio141687 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        // The item comes from the constructor, not the result.
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                return;
        }
    }
}
