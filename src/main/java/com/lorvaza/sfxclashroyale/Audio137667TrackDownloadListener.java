/*
 * Listener bound to one item for a stream info download. A successful result is passed with that
 * item to the owner's onTrackInfoLoaded; an error only touches the owner's lastErrorHtml field.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137667TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio137667  owner;
	final AudioItem    item;
	
	Audio137667TrackDownloadListener(final Audio137667 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		// The item stored at construction tells the owner which entry the result belongs to.
		owner.onTrackInfoLoaded(this.item, trackInfo);
	}
	
	@Override
	public final void onError(final String errorHtml, final int error)
	{
		// Only codes -3 and -1 store the HTML on the owner; any other error code is dropped.
		if ( error == -3
				|| error == -1 )
		{
			owner.lastErrorHtml=errorHtml;
		}
	}
} /* Audio137667TrackDownloadListener */
