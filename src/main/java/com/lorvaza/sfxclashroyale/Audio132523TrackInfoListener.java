/*
 * Receives the TrackInfo result for one item and fills the activity's track fields from both:
 * title and description from the item, artist, album and year from the result.
 */
package com.lorvaza.sfxclashroyale;

final class Audio132523TrackInfoListener implements TrackInfoListener {
	final Audio132523 owner;
	final AudioItem item;
	
	Audio132523TrackInfoListener(Audio132523 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
    /**
     * Dialog 3 is removed before dialog 2 is shown. Without a result, artist, album and year fall
     * back to empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // Clearing pendingTask here and pendingTrackInfoItem below marks that no lookup is in
        // progress any more.
        owner.pendingTask = null;
        owner.trackTitle = item.title;
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is blank on this path whatever the result holds.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
