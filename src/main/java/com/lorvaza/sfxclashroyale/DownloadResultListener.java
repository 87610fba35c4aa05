/*
 * Listens for the results of a StreamInfoTask2 download for one AudioItem and passes track info on
 * to the activity's showTrackInfo. For the two error codes it handles, it keeps the returned page
 * in the activity's lastHtml field.
 */
package com.lorvaza.sfxclashroyale;

final class DownloadResultListener implements
        StreamInfoTask2.DownloadListener {

    /**
     * This constructor saves the surrounding activity and the selected item.
     */
    DownloadResultListener(Audio136470 activity, 
            final AudioItem selectedItem)
    {
        this.activity = activity;
        item = selectedItem;
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
    	activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String htmlPage, int responseCode) {
        // Codes -3 and -1 both store the page, and every other code is ignored.
        if (responseCode == -3) {
            activity.lastHtml = htmlPage;
        } 
        else if (responseCode == -1) {
        	activity.lastHtml = htmlPage;
        	return;
        }
    }
    
    final Audio136470 activity;
    final AudioItem item;
}
