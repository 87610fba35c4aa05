/*
 * Download listener that hands received track info for its AudioItem to fnApplyTrackInfo and keeps
 * the message string of some errors in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class AudioTrackListener implements StreamInfoTask2.DownloadListener
{
   final Audio136472 outer;
    final AudioItem item;

    AudioTrackListener(Audio136472 activity, AudioItem ai)
    {
        outer = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti)
    {
        outer.fnApplyTrackInfo(item, ti);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message; any other code is ignored.
        switch(i)
        {
            case -3: 
            case -1: 
                outer.lastBadHtml = s;
                break;
        }
    }
}
