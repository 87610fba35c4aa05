/*
 * Routes StreamInfoTask2 callbacks for a single item to Audio138979: onTrackInfo passes the
 * TrackInfo2 with that item to showTrackInfo, and onError may record the text in lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Passes stream info for one item to the activity.
 */
final class Audio138979TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio138979 activity;

	final AudioItem item;

	Audio138979TrackDownloadListener(Audio138979 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message. Other codes are ignored.
		switch (i)
		{
		// -3 falls through to -1, so both codes store the message.
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		}
	}
}
