package com.lorvaza.sfxclashroyale;

final class ShowTrackRunnable implements Runnable {
    final Audio150535 outer;
    final AudioItem item;

    ShowTrackRunnable(Audio150535 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetInfoFields();
        outer.prepareInfoDialog();
        // The fields are filled after prepareInfoDialog, and updateInfoViews then pushes them to
        // the views.
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;
        outer.updateInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
