/*
 * Passes the results of a StreamInfoTask2 download for one AudioItem to the Audio136467 activity:
 * track info is shown through showTrackInfo, and for error codes -3 and -1 the message is stored
 * in lastBadHtml, while other codes are ignored.
 */
package com.lorvaza.sfxclashroyale;

final class ItemDownloadListener implements
    StreamInfoTask2.DownloadListener {

    ItemDownloadListener(Audio136467 activity, AudioItem audioItem) {
        this.audioItem = audioItem;
        this.audioActivity = activity;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        audioActivity.showTrackInfo(audioItem, info);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep the message.
        switch (code) {
            case -3:
            case -1:
                audioActivity.lastBadHtml = message;
                break;
        }
    }

    final Audio136467 audioActivity;
    final AudioItem audioItem;
}
