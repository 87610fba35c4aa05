/*
 * Routes a StreamInfoTask2 outcome for one AudioItem back to its Audio141683. A TrackInfo2 result
 * goes to showTrackInfo with the captured item, and a failure may leave its message in
 * lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Stream info listener bound to one AudioItem of the Audio141683 instance.
 */
final class Audio141683TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
    final Audio141683 owner;
    final AudioItem item;
    
    Audio141683TrackDownloadListener(Audio141683 mc, AudioItem ai)
    {
        super();
        owner = mc;
        item = ai;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        // Uses the item captured at construction.
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String message, int errorType)
    {
        // Only error types -3 and -1 keep their message in lastBadHtml; all other types are
        // ignored.
        if ((errorType == -3) || (errorType == -1))
        {
            owner.lastBadHtml = message;
        }
    }
}
