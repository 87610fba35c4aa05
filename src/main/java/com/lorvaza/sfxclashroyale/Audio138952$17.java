package com.lorvaza.sfxclashroyale;

final class Audio138952$17 implements Runnable
{
	
	Audio138952$17(Audio138952 activity, AudioItem audioItem)
	{
		this.owner = activity;		this.item = audioItem;
	}

	@Override
	public final void run()
	{
        // Same flow as the track-info callback, but with no info, so artist, album and year are
        // always empty.
        this.owner.removeDialog(3);
        Audio138952.access$4600(this.owner);
        Audio138952.access$4800(this.owner);
        // Here access$4800 runs before the fields are set, not after access$4400.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio138952.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
	final Audio138952 owner;
	final AudioItem item;
}
