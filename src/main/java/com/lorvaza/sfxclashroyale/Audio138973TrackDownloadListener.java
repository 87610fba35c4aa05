/*
 * Forwards StreamInfoTask2 callbacks for one item to Audio138973: a TrackInfo2 result goes to
 * showTrackInfo with that item, and onError may keep the message in lastErrorHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138973TrackDownloadListener implements StreamInfoTask2.DownloadListener {   // Code generated for event callback inner classes.
	final Audio138973 owner;
	final AudioItem item;

	Audio138973TrackDownloadListener(Audio138973 actasong, AudioItem audioitem) {
		owner = actasong;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		// The item passed is the one captured at construction.
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the message in lastErrorHtml; any other code is ignored.
		if (i == -3)
		{
			owner.lastErrorHtml = s;
		} else if (i == -1)
		{
			owner.lastErrorHtml = s;
		}
	}
}
