/*
 * Forwards a StreamInfoTask2 result, with the item captured at construction, to the activity's
 * showTrackInfo.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133220TrackDownloadListener
    implements StreamInfoTask2.DownloadListener
{

	 Audio133220TrackDownloadListener(Audio133220 audio133220, AudioItem audioitem)
    {
        outer = audio133220;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 datum)
    {
        outer.showTrackInfo(item, datum);
    }

    @Override
    public final void onError(String lastBadHtml, int i)
    {
        // Codes -3 and -1 store the error text in currentTrackUrl, replacing its value; every
        // other code returns without a change.
        switch(i)
        {
        default:
            return;

		case -3:
        case -1:
        	outer.currentTrackUrl = lastBadHtml;
        	break;
       }
    }
    final Audio133220 outer;
    final AudioItem item;
}
