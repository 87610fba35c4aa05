/*
 * Fills the activity's track-info fields from an AudioItem alone, with no metadata, and moves from
 * dialog 3 to dialog 2. The task and the pending item are cleared first, so nothing stays marked
 * as outstanding.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135368ShowInfoRunnable implements Runnable {
	final Audio135368 outer;
	final AudioItem item;
	Audio135368ShowInfoRunnable(Audio135368 param1, AudioItem param2)
	{
		super();
		outer = param1;
		item = param2;
	}
	/**
	 * Like the callback path, but with no track info: only the title and description come from
	 * item.
	 */
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
