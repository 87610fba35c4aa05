package com.lorvaza.sfxclashroyale;

final class Audio136471TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio136471 this$0;

    final AudioItem val$item;

    Audio136471TrackDownloadListener(Audio136471 audio136471, AudioItem audioitem) {
        this$0 = audio136471;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    /**
     * Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
