/*
 * Connects a StreamInfoTask2 lookup to one Audio136468 screen. The constructor stores the screen
 * and the item. onTrackInfo passes the result to showTrackInfo for that item, and onError may
 * write the received page text into lastBadHtml. The listener keeps no other state.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Forwards track info for one item to its Audio136468. For error codes -3 and -1 it keeps the page
 * text, and ignores all other codes.
 */
final class Audio136468TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
    Audio136468TrackDownloadListener(Audio136468 parent, AudioItem item)
    {
        this.outer = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, final int errorCode)
    {
        // Only these error codes keep the received page text.
        if (errorCode == -3 ||
                errorCode == -1)
        {
            this.outer.lastBadHtml = html;
        }
    }

    final Audio136468 outer;
    final AudioItem item;
}
