/*
 * Adapter from StreamInfoTask2's download callbacks to the outer Audio137208, bound to one
 * AudioItem so that a result arriving later is handed to onTrackInfoReady() with the item it
 * belongs to.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Passes the track info for item to the outer Audio137208.
 */
final class Audio137208TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio137208 outer;
	final AudioItem item;

	Audio137208TrackDownloadListener(Audio137208 audio137208, AudioItem audioItem)
	{
		outer = audio137208;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		outer.onTrackInfoReady(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
