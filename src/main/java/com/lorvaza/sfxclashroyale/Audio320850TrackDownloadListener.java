/*
 * Ties a StreamInfoTask2 download to one Audio320850 and AudioItem. Results are forwarded to
 * showTrackInfo with that item, and error text is kept in lastBadHtml only for some codes.
 */
package com.lorvaza.sfxclashroyale;

// Listener for the track info download of an audio item
final class Audio320850TrackDownloadListener
	implements StreamInfoTask2.DownloadListener
{
	final Audio320850 audio;
	final AudioItem item;

	Audio320850TrackDownloadListener(Audio320850 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 shoutcastTrackInfo)
	{
		// The item is passed along so the result is shown for the item it was requested for.
		audio.showTrackInfo(item, shoutcastTrackInfo);
	}

	@Override
	public final void onError(String badHtml, int statusCode)
	{
		// Only these status codes keep the returned text
		switch (statusCode)
		{
		// Codes -3 and -1 both store the returned text. Any other code leaves the previous
		// lastBadHtml unchanged.
		case -3: 
			audio.lastBadHtml = badHtml;
			break;

		case -1: 
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
