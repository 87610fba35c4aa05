package com.lorvaza.sfxclashroyale;

final class Audio565160$17 implements Runnable {
         Audio565160 owner;
         AudioItem item;

        Audio565160$17(Audio565160 audio565160, AudioItem audioItem) {
            this.owner = audio565160;
            this.item = audioItem;
        }

        /**
         * Shows the same dialog as the track-info path with only title and description filled.
         * Every other field is blanked so earlier values don't remain.
         */
        @Override
        public void run() {
            this.owner.removeDialog(3);
            Audio565160.access$4600(this.owner);
            Audio565160.access$4800(this.owner);

            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackShoutcast = "";

            this.owner.trackDescription = this.item.description;
            Audio565160.access$4400(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
