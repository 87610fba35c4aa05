/*
 * Carries the Audio141648 instance and the AudioItem whose stream info was requested. A
 * StreamInfoTask2 result reaches showTrackInfo with that item, and a failure can keep its text in
 * lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Listener that passes a track info result back to Audio141648 for the given item.
 */
final class Audio141648TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
    final Audio141648 outer;
    final AudioItem item;


    Audio141648TrackDownloadListener(final Audio141648 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // The item comes from the constructor, not from the result.
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int errCode)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml; other codes are ignored.
        switch(errCode)
        {
            case -1:
            case -3:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

}
