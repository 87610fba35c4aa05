package com.lorvaza.sfxclashroyale;

final class Audio138973TrackDownloadListener implements StreamInfoTask2.DownloadListener {   // Code generated for event callback inner classes.
	final Audio138973 this$0;
	final AudioItem val$item;

	Audio138973TrackDownloadListener(Audio138973 actasong, AudioItem audioitem) {
		this$0 = actasong;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		this$0.showTrackInfo(val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the message in lastErrorHtml; any other code is ignored.
		if (i == -3)
		{
			this$0.lastErrorHtml = s;
		} else if (i == -1)
		{
			this$0.lastErrorHtml = s;
		}
	}
}
