/*
 * Callback for a TrackInfo lookup on one AudioItem. It copies the item's title and description,
 * plus any artist, album and year from the result, into the Audio565160 owner's track fields, then
 * swaps dialog 3 for dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565160TrackInfoListener implements TrackInfoListener {
         Audio565160 owner;
         AudioItem item;

        Audio565160TrackInfoListener(Audio565160 audio565160, AudioItem audioItem) {
            this.owner = audio565160;
            this.item = audioItem;
        }

        /**
         * Dialog 3 is removed and dialog 2 shown even when trackInfo is null.
         */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            // The task reference is dropped from the owner before any field is set.
            this.owner.trackInfoTask = null;

            this.owner.trackTitle = this.item.title;

            // Without info, artist, album and year are set to empty strings so values from an
            // earlier track don't carry over.
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackYear = trackInfo.year;
            } else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackYear = "";
            }

            // This path never fills trackShoutcast, so it is blanked on both branches.
            this.owner.trackShoutcast = "";

            this.owner.trackDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            // pendingItem is cleared only after the fields are written, whereas the show-info
            // runnable clears it first.
            this.owner.pendingItem = null;
            this.owner.showDialog(2);
        }
    }
