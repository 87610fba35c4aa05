/*
 * Runnable that swaps dialog 3 for dialog 2 on an Audio565160 owner, filling the owner's track
 * fields from the held AudioItem rather than from looked-up track data.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565160ShowInfoRunnable implements Runnable {
         Audio565160 owner;
         AudioItem item;

        Audio565160ShowInfoRunnable(Audio565160 audio565160, AudioItem audioItem) {
            this.owner = audio565160;
            this.item = audioItem;
        }

        /**
         * Shows the same dialog as the track-info path with only title and description filled.
         * Every other field is blanked so earlier values don't remain.
         */
        @Override
        public void run() {
            // Dialog 3 is removed and both trackInfoTask and pendingItem are set to null before
            // any track field is written.
            this.owner.removeDialog(3);
            this.owner.trackInfoTask = null;
            this.owner.pendingItem = null;

            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackShoutcast = "";

            this.owner.trackDescription = this.item.description;
            // The scroll offset is reset to 0 so a position from an earlier track is not kept.
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
