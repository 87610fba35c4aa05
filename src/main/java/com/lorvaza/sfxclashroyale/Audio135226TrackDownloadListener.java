/*
 * Forwards a stream-info result for one item to the owner's showTrackInfo. On error codes -3 or -1
 * it records the returned HTML in the owner's lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Keeps the item the request was made for, so the result is tied to that item.
 */
final class Audio135226TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio135226 owner;
	final AudioItem item;
	
	Audio135226TrackDownloadListener(Audio135226 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 song)
	{
		// The item captured at construction goes with the result, not whatever the owner holds
		// now.
		owner.showTrackInfo(item, song);
	}

	@Override
	public final void onError(String rawHtml, int errorCode)
	{
		// Only codes -3 and -1 keep the raw HTML on the owner; any other code is ignored.
		switch (errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = rawHtml;
            break;
        default:
            break;
        }
    }
}
