/*
 * Keeps one Audio505740 and the AudioItem a StreamInfoTask2 download was started for, so every
 * callback is tied to that pair.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Forwards downloaded results to showTrackInfo. Only response codes -3 and -1 record the URL in
 * lastBad7Html; other codes are ignored.
 */
final class Audio505740TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio505740 outer;
	final AudioItem item;
	
	Audio505740TrackDownloadListener(Audio505740 activity, AudioItem item)
	{
		outer=activity;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 results)
	{
		// The item is passed so the result is shown for the right track.
		outer.showTrackInfo(item, results);
	}
	
	@Override
	public final void onError(String currentURL, int responseCode)
	{
		switch (responseCode)
		{
			case -3:
			case -1:
				// A kept value replaces any earlier lastBad7Html.
				outer.lastBad7Html=currentURL;
				break;
			default:
				return;
		}
	}
	
}
