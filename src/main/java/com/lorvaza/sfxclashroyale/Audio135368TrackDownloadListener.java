/*
 * Receives the result of a stream info download for one item. On success the item and its
 * TrackInfo2 go to the activity's showTrackInfo; an error can only change lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135368TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio135368 outer;
	final AudioItem item;
	Audio135368TrackDownloadListener(Audio135368 param1, AudioItem param2)
	{
		super();
		outer = param1;
		item = param2;
	}

	@Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
		switch (i) {
			default:
				break;
			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;
		}
	}
}
