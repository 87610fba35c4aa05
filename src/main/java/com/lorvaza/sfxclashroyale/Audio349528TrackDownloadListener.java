/*
 * Callbacks from a StreamInfoTask2 download, bound to one Audio349528 and the AudioItem it was
 * started for. Results go to showTrackInfo with that item, and some error messages are kept on the
 * activity.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Stream info callbacks for one item. Success shows that item's track info.
 */
final class Audio349528TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio349528 audio;
    final AudioItem item;

    Audio349528TrackDownloadListener(Audio349528 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml; other codes are ignored.
        if ((code == -3) || (code == -1))
            audio.lastHtml = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }
}
