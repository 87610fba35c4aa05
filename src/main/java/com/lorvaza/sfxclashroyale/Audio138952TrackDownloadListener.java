/*
 * Links a StreamInfoTask2 download to Audio138952 and one item: successful info goes to
 * onTrackInfoReady with that item, and errors can store the response text on the owner's
 * lastBad7Html field.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138952TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	
	Audio138952TrackDownloadListener(Audio138952 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        this.owner.onTrackInfoReady(this.item, info);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        // Only codes -3 and -1 store the response on the owner; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
            {
                // These labels have no break, so a case added after this block would need one to
                // avoid falling into it.
                this.owner.lastBad7Html = response;
            }
        }
    }
	final Audio138952 owner;    
	final AudioItem item;
}
