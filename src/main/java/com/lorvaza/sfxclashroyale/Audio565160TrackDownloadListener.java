/*
 * Listener handed to StreamInfoTask2 that ties one AudioItem to a download result. Success is
 * forwarded with that item to the owner's showTrackInfo, and a failure may record the returned
 * text on the owner.
 */
package com.lorvaza.sfxclashroyale;

final class Audio565160TrackDownloadListener implements StreamInfoTask2.DownloadListener {
         Audio565160 owner;
         AudioItem item;

        /**
         * The item given here is the one every later callback reports for, so one listener serves
         * one item.
         */
        Audio565160TrackDownloadListener(Audio565160 audio565160, AudioItem audioItem) {
            this.owner = audio565160;
            this.item = audioItem;
        }

        /**
         * Passes the downloaded info to the owner together with the item this listener was created
         * for.
         */
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public void onError(String stream, int response) {
            // For responses -3 and -1 the returned text is kept on the owner as lastBadHtml; all
            // other responses are ignored.
            switch (response) {
                case -3:
                case -1: {
                    this.owner.lastBadHtml = stream;
                    break;
                }
            }
        }
    }
