/*
 * Receives StreamInfoTask2 results for one item on an Audio135376 screen. A loaded result goes to
 * onTrackInfoLoaded together with the item it was requested for. An error only records the
 * response text, and only for two codes. The activity therefore never has to work out which item a
 * callback belongs to.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Bound to one audio item, which is handed to the activity along with the track info.
 */
final class Audio135376TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	Audio135376TrackDownloadListener(Audio135376 paramAudio135376, AudioItem paramAudioItem) {
		activity = paramAudio135376;
		audioItem = paramAudioItem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// the response text is only kept for error codes -3 and -1
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Replaces any text stored by an earlier error.
		activity.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.onTrackInfoLoaded(audioItem, trackInfo);
	}

	final AudioItem audioItem;
	final Audio135376 activity;

}
