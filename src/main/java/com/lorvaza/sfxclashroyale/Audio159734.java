/*
 * Runs a soundboard screen that lists a playlist of sound clips in a RecyclerView, plays them
 * through a bound playback service, and lets the user turn a clip into a ringtone, notification or
 * alarm sound, share it, or view its track details. The playlist is built at once from resource
 * arrays, unless those arrays make it expandable; then Audio159734_PlaylistManager loads or
 * expands it and answers through local broadcasts that replace the playlist and hand it to the
 * playback service. onStart binds the service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the lifecycle keeps these calls paired. Setting a
 * sound passes two checks in order, the system write-settings grant and then the storage
 * permission, and pendingRequestCode and pendingItemIndex carry the request between those
 * callbacks. Track info is fetched by a background task behind a progress dialog and shown in a
 * second dialog whose text survives recreation through the saved state bundle.
 */
package com.lorvaza.sfxclashroyale;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as the row click and context menu
 * listener for PlaylistAdapter. Many playback changes are sent as start-service intents built from
 * the bound service's action names, so audioService must be non-null before those intents can be
 * built.
 */
public class Audio159734 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Filled by playbackConnection when the bind completes and set to null in onDestroy; it is
     * null between onCreate and the first connection, so code that reads it checks for null first,
     * directly or through isServiceOnPlaylist.
     */
    private AudioService audioService;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. While it is null, the download, queue and delete menu actions start
     * AudioCacheService with an intent instead, and CacheSyncTask does no cache work.
     */
    private AudioCacheService cacheService;
    /**
     * Obtained in onCreate; onStart registers the three receivers and onStop unregisters them
     * through this same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Brings the cache service's per-item states in line with the files on disk, the network and
     * the playback service, then returns whether anything changed so the list can redraw. activity
     * must be assigned before execute, because doInBackground reads its fields without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity whose playlist, cacheService and audioService fields are read from the
         * worker thread.
         */
        Audio159734 activity;

        /**
         * Runs off the UI thread. With a playback service, each item is reconciled and is also
         * marked PLAYING, STREAMING or PAUSED when it is the service's current item. Without one,
         * only the saved and downloaded states are reconciled. The loop checks isCancelled on each
         * step, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Network state is read once per run, so every item in the pass is judged against
                // the same snapshot.
                final boolean isWifi = NetworkState.isWifi();
                final boolean hasNetwork = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // Playing states below are written only when the service is on this same
                    // playlist.
                    final boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playing;
                    if (isPlayingPlaylist) {
                        playing = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // A placeholder item stands in for the current track when the service
                        // plays another playlist, so isSameAs gets a non-null argument.
                        playing = AudioItem.empty();
                    }
                    final int length = this.activity.playlist.size();
                    for (int i = 0; i < length && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlaying = item.isSameAs(playing);
                            // An item the cache service doesn't know skips reconciliation but can
                            // still get a playing state further down.
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A saved item stays saved only on Wi-Fi with its file present.
                                // For example, a saved item seen on mobile data loses its saved
                                // flag, and the pass reports a change.
                                if (cacheItem.saved) {
                                    if (!(isWifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued item is submitted again for download when any network
                                // is available, but not when it is not cacheable or is a live
                                // stream.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isPlaying)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left as it is otherwise.
                            if (isPlayingPlaylist && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no playback service, only the saved and downloaded rules run; PLAYING
                    // and STREAMING markers are left as they are.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (isWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // A saved item on Wi-Fi with its file present needs no
                                        // change and doesn't set the change flag.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemSaved(url, false);
                                }
                                else {
                                    // An unsaved item in any state other than DOWNLOADED needs no
                                    // change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The adapter is redrawn only when the pass changed something and
         * the task wasn't cancelled, so a cancelled sync leaves the list alone.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Builds share text. For example, title "A", details "B", an empty artist and
     * year "C" give "A (B, C)". Empty parts are left out with their comma, and the URL is
     * appended after a space when isShareable() allows it.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";
        // A null item leaves the description empty, and the empty text still passes through the
        // listening_to format at the end.
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackDescription = trackItem.description;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean descriptionEmpty = trackDescription == null || trackDescription.length() <= 0;
                boolean artistEmpty = artist == null || artist.length() <= 0;
                boolean yearEmpty = year == null || year.length() <= 0;
                // Parentheses are added only when at least one of description, artist or year is
                // present; a bare title "A" stays "A".
                if (!descriptionEmpty || !artistEmpty || !yearEmpty) {
                    trackTitle = trackTitle + " (";
                    if (!descriptionEmpty) {
                        trackTitle = trackTitle + trackDescription;
                        if (!artistEmpty) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (!yearEmpty) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (!artistEmpty) {
                        trackTitle = trackTitle + artist;
                        if (!yearEmpty) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (!yearEmpty) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                description = trackTitle;
                if (trackItem.isShareable()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + trackItem.uri;
                }
            }
            else {
                // Without a title, only the URI is used, and no details in parentheses are added
                // even when they exist.
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = trackItem.uri;
                }
            }
        }
        // The description is wrapped in the listening_to format in every case, including when it
        // is empty.
        return this.getString(R.string.listening_to, new Object[] {
                description
        });
    }
    
    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound
     * is set at once and the pending pair is cleared. If not, a rationale dialog comes first or
     * the system prompt is shown directly, and onRequestPermissionsResult finishes the job using
     * the same request code. Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showConfirmDialog gives this one listener to both buttons, so which
                        // tells them apart: -1 is DialogInterface.BUTTON_POSITIVE and -2 is
                        // BUTTON_NEGATIVE. Any other value also drops the pending action.
                        switch (which) {
                            default: {
                                Audio159734.this.pendingRequestCode = -1;
                                Audio159734.this.pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                // The pending code doubles as the permission request code, so the
                                // result callback knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio159734.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio159734.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio159734.this.pendingRequestCode = -1;
                                Audio159734.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Dismissing the rationale with back or an outside tap drops the pending
                        // action, just as Cancel does.
                        Audio159734.this.pendingRequestCode = -1;
                        Audio159734.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRequestCode);
            }
        }
        else {
            // Request code 3 is the alarm entry, so it maps to ringtone type 4, which
            // getRingtoneTypeName reads as alarm_sound. Codes 1 and 2 keep their numbers.
            switch (pendingRequestCode) {
                case 3: {
                    this.setRingtoneFromItem(pendingItemIndex, 4);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingItemIndex, 2);
                    break;
                }
                case 1: {
                    this.setRingtoneFromItem(pendingItemIndex, 1);
                    break;
                }
            }
            // Cleared after the immediate path so that a later write-settings result in
            // onActivityResult finds nothing pending.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }
    
    /**
     * Asks Audio159734_PlaylistManager to read the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 86400000, which is 24 × 60 × 60 × 1000 or one
     * day, or 0 when track info was on screen. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver runs expandPlaylist on the latter.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.action.LOAD", null, this, Audio159734_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159734_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Called when a track info task finishes. It drops the task references first, then posts the
     * dialog work to handler so it runs on the thread that created the activity. That work closes
     * progress dialog 3, builds the title and listener statistics, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio159734.this.removeDialog(3);
                    String shoutcast;
                    // TrackInfo2.empty() is compared by reference, so only that instance or null
                    // counts as having no statistics.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title that came back goes under the item title after a blank
                        // line, for example "Radio", an empty line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio159734.this.trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Audio159734.this.trackInfoTitle = trackInfoItem.title;
                        }
                        // Any non-zero status reads as online. The statistics lines are joined
                        // with the platform line separator.
                        shoutcast = Audio159734.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio159734.this.getString(R.string.metadata_current_listeners, new Object[] {
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners
                        }) + lineSeparator + Audio159734.this.getString(R.string.metadata_peak_listeners, new Object[] {
                                trackInfo.peakListeners
                        }) + lineSeparator + Audio159734.this.getString(R.string.metadata_max_listeners, new Object[] {
                                trackInfo.maxListeners
                        }) + lineSeparator + Audio159734.this.getString(R.string.metadata_bitrate, new Object[] {
                                trackInfo.bitrate
                        });
                    }
                    else {
                        Audio159734.this.trackInfoTitle = trackInfoItem.title;
                        shoutcast = "";
                    }
                    Audio159734.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    Audio159734.this.trackInfoArtist = "";
                    Audio159734.this.trackInfoAlbum = "";
                    Audio159734.this.trackInfoYear = "";
                    Audio159734.this.trackInfoDescription = trackInfoItem.description;
                    Audio159734.this.trackInfoScrollY = 0;
                    Audio159734.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while that flag is true.
                    Audio159734.this.showDialog(2);
                    Audio159734.this.isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE in the
     * same preferences file that getRepeatMode reads, so the choice survives restarts. commit
     * writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // A null or empty message, which the options menu passes, skips the toast.
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is created lazily and reused, and setText replaces its text, so repeated
            // taps go through a single toast object.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * OK and Cancel share one click listener, which must switch on which. The cancel listener
     * covers back and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * True when uri is present and differs from lastHtml, so a null uri gives false.
     * onPrepareDialog uses it to choose between fetching live-stream info and showing empty info.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    // True when the cache service knows the file and it exists on disk.
    private boolean cachedFileExists(final String fileName) {
        // A null or empty name returns false before any file system call, and so does an unbound
        // cache service.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Stores the text so that onSaveInstanceState keeps it, then shows it in the track title view.
     * The view is looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Used on API 23 and later when Settings.System.canWrite is false. OK opens the system screen
     * for this package's write-settings grant with request code 50, and onActivityResult resumes
     * through setSoundWithPermission. Cancel or back drops the pending action.
     */
    private void requestWriteSettingsAndSet(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio159734.this.pendingRequestCode = -1;
                        Audio159734.this.pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio159734.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio159734.this.pendingRequestCode = -1;
                        Audio159734.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio159734.this.pendingRequestCode = -1;
                Audio159734.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is on a playlist that is neither the current one nor the new one,
                // the method returns before setPlaylist, so unrelated playback is left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it still points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by URI. For example, if an inserted clip moved the playing
                    // clip from index 3 to 4, indexOf finds 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found (-1) leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The position is copied even when the index search was skipped, which happens
                // when the service's playlist matches the current one.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            // Type 1 is the player type this activity sets every time it hands a playlist to the
            // service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }
    
    /**
     * Selects the track locally, then asks the service to play it by index through a start-service
     * intent. recyclerView must be non-null. Nothing is sent when the adapter has no item at that
     * index or no service is bound yet; in that case only the playlist's current index moves.
     */
    private void playTrack(int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        Object item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropped so the next showStatusText looks the view up again.
            this.trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again with flag 1,
            // BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playbackConnection, 1);
            }
        }
    }
    
    /**
     * Checks run in this order: external storage is mounted, the index is valid, the item is not a
     * live stream, and for ringtone type 1 the device has telephony. Each failure shows its own
     * toast. On success SetRingtoneService does the work, and its RINGTONE_SET or ERROR broadcast
     * goes to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    this.getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (!item.type.isLiveStream()) {
                // Notification and alarm sounds are allowed without telephony; only ringtone type
                // 1 needs it.
                if (this.hasTelephony() || ringtoneType != 1) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {
                        this.getRingtoneTypeName(ringtoneType)
                }), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only types 1, 2 and 4, which are all the values setRingtoneFromItem receives from
     * the request-code mapping; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
        }
        return this.getString(stringId);
    }
    
    /**
     * Gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
    
    /**
     * Starts a full rebuild of the playlist from the resource arrays. A playlist built without the
     * arrays, carrying this screen's id, modes and class name, is published as the manager's
     * current one, and the EXPAND intent carries the resource ids. SAVE_AFTER_EXPANDING makes the
     * manager save the result too. The refresh action shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio159734_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio159734/playlist_589630_617121_159734";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio159734_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159734_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159734_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159734_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159734_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159734_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }
    
    /**
     * Installs or updates the adapter, restores the saved scroll position, then handles pending
     * autoplay. Autoplay starts only when the service is stopped, or paused on another playlist,
     * so running playback and a pause on this playlist are left alone. For example, AutoPlayTrack
     * 2 in the launch intent plays index 2 once, then autoPlayTrack returns to -1. Without a bound
     * service, both autoplay fields are left for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio159734));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // listIndex is written by saveListIndex in onPause and before a refresh; the default 0
            // scrolls to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayOnResume) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnResume = false;
        }
    }
    
    /**
     * The stored value wins. The playlist, service and OFF fallbacks apply only when no
     * preferences object comes back. The stored name goes through valueOf, which throws
     * IllegalArgumentException for a name that is not in RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Supplies the shuffle mode for new expanders and for playlists taken from the manager; the
     * result here is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Remembers the first fully visible row so that refreshAdapter can scroll back to it.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. This activity-private preferences file is
     * separate from the REPEAT_MODE file.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Decides whether prev and next go to the service and whether AudioServiceReceiver acts: true
     * only when the bound service holds this same playlist.
     */
    private boolean isServiceOnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Below API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as telephony present. A phone type of 0, PHONE_TYPE_NONE,
     * as on a Wi-Fi-only tablet, gives false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Sets startProgressWhenReady first. If the menu item doesn't exist yet, the flag stays set
     * and onCreateOptionsMenu calls back here once it finds the item. If the item exists, its
     * action view is expanded at once and the flag is cleared.
     */
    private void updateRefreshAction() {
        this.startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
    }
    
    /**
     * Collapses the refresh action view and clears the deferred flag, so a menu created later
     * doesn't expand it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Publishes this playlist as the manager's current one, then starts a SAVE to the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.action.SAVE", null, this, Audio159734_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159734_playlist.json");
        Audio159734_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio159734.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio159734");
    }
    
    /**
     * A position outside the playlist gets no header and no entries. Each entry depends on its
     * allowed flag; the initializer turns on ringtone, notification and alarm and leaves share
     * off.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                // The group is the action and the item id is the playlist index position.
                // onContextItemSelected reads both back. The ringtone entry is offered only on
                // devices with telephony, matching the check in setRingtoneFromItem.
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * -1 until onCreate picks AppNames' default index; the share fallback text uses it.
     */
    private int appNameId = -1;
    /**
     * 1, 2 or 3 while a ringtone, notification or alarm request waits for a permission answer, and
     * -1 otherwise. It travels with pendingItemIndex, and the two are reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode;
    private Toast toast;
    private int unsetPosition;
    private int unsetDuration;
    /**
     * serviceBound follows the connection callbacks. serviceStarted marks a bind that was already
     * requested, so onStart doesn't bind twice before onServiceConnected arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track info layout, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. onSaveInstanceState writes each field to the bundle and onCreate
     * reads it back, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is running, and onCreate treats
     * a restored one as a showing dialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write on one thread is seen by the others. isNewHtml compares against it, and
     * it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need the manager to load or expand them; it turns on saving in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnResume;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, and whenever the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; it follows playlistExpandable and is saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Replaced by the manager's playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the
     * service's own instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    private PlaylistLoader loadingTask;
    /**
     * seekBar and trackTitleView are looked up lazily and dropped in onStop; progressUpdater stops
     * rescheduling itself once seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Per-action switches, read both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item; the initializer sets it to false.
     */
    private boolean showShareAction;
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper.
     */
    private final Handler handler;
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none; it returns to -1 after one
     * use.
     */
    private int autoPlayTrack;
    /**
     * Connections for the playback and cache services; both are defined in the initializer below.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    
    {
        // STREAM until onStart reads the stored player type.
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.unsetPosition = -536870913;
        this.unsetDuration = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder that holds a reference to its service, read with
                // get().
                Audio159734.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio159734.this.serviceBound = true;
                // There are three cases. An empty service receives this playlist. A service
                // already on the same playlist lends its own instance, so the rows show the
                // service's current index. A service on another playlist is left alone. After
                // that, any pending autoplay runs.
                if (Audio159734.this.playlist != null && Audio159734.this.audioService != null) {
                    final Playlist playlist = Audio159734.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio159734.this.audioService.setPlaylist(Audio159734.this.playlist);
                        Audio159734.this.audioService.playerType = 1;
                        Audio159734.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio159734.this.playlist.isSamePlaylist(playlist)) {
                        Audio159734.this.playlist = playlist;
                        Audio159734.this.audioService.playerType = 1;
                        Audio159734.this.audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, which runs before onStart binds, so it
                        // is available here.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio159734.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the launch intent takes priority over
                    // autoPlayOnResume, and both are consumed so they don't fire again when
                    // refreshAdapter runs.
                    if (Audio159734.this.autoPlayTrack >= 0) {
                        Audio159734.this.playTrack(Audio159734.this.autoPlayTrack);
                        Audio159734.this.autoPlayTrack = -1;
                        Audio159734.this.autoPlayOnResume = false;
                    }
                    else if (Audio159734.this.autoPlayOnResume) {
                        Audio159734.this.playTrack(0);
                        Audio159734.this.autoPlayOnResume = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                Audio159734.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio159734.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio159734.this.cacheServiceBound = true;
                // Switches to the shared audio_cache.dat, then calls mergeAndDelete with this
                // screen's own cache file name.
                Audio159734.this.cacheService.selectCache("audio_cache.dat");
                Audio159734.this.cacheService.mergeAndDelete("Audio159734_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio159734.this.cacheServiceBound = false;
                Audio159734.this.loadingTask = null;
            }
        };
        // Each tick flips currentTimeView between shown and hidden; the tick interval is set in
        // BlinkTimer.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio159734.this.currentTimeView != null) {
                    int visibility;
                    // The view switches between VISIBLE and INVISIBLE. INVISIBLE keeps its
                    // space, so the layout doesn't shift while it blinks.
                    if (Audio159734.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Audio159734.this.currentTimeView.setVisibility(visibility);
                    Audio159734.this.blinkVisible = !Audio159734.this.blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and time label, and reposts itself every
        // 1000 ms while the service plays. A position of -1 shows "0:00". The loop ends once
        // playback stops or seekBar is null, which onStop causes.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                int position;
                if (Audio159734.this.audioService != null) {
                    if (Audio159734.this.seekBar != null) {
                        position = Audio159734.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio159734.this.seekBar.setProgress(position);
                            if (Audio159734.this.currentTimeView == null) {
                                Audio159734.this.currentTimeView = (TextView) Audio159734.this.findViewById(R.id.time_current);
                            }
                            if (Audio159734.this.currentTimeView != null) {
                                Audio159734.this.currentTimeView.setText(TimeFormatter.format(position));
                            }
                        }
                        else {
                            Audio159734.this.seekBar.setProgress(position);
                            if (Audio159734.this.currentTimeView == null) {
                                Audio159734.this.currentTimeView = (TextView) Audio159734.this.findViewById(R.id.time_current);
                            }
                            if (Audio159734.this.currentTimeView != null) {
                                Audio159734.this.currentTimeView.setText("0:00");
                            }
                        }
                        if (Audio159734.this.audioService.isPlaying()) {
                            Audio159734.this.seekBar.postDelayed(Audio159734.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to Analytics for this screen.
        return this.getString(R.string.Audio159734_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of the class names treated as parents for up navigation.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key, whether a parent screen can be
        // reached.
        return Audio159734.navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsAndSet. With the grant in place and an action pending, the storage
        // permission step runs next; without the grant, the pending action is dropped. super is
        // called for every request code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts the playlist's current
                // index, or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    Audio159734.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio159734");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service as intents and need a bound service to build
                // them.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves the track. Otherwise
                // only the local current index moves, and the rows redraw to show it.
                if (this.isServiceOnPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServiceOnPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, and toasts the new state.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The group id picks the action and the item id is the row index. An item id of -1 or an
        // unknown group goes to super. A known group that finds nothing to do still returns true,
        // so the event is consumed.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1, 2 and 3 first make sure of the write-settings grant; without it, the
            // request goes through the settings screen before the storage permission step.
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsAndSet(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsAndSet(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsAndSet(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                // Share text comes from describeTrack; the app-name fallback applies only when
                // that text is empty.
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String text = this.describeTrack(item);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, new Object[] {
                                    AppNames.getName(this, this.appNameId)
                            });
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the info
            // task.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio159734.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio159734");
                return true;
            }
            // Downloads the clip and plays it when done. The download carries a PendingIntent for
            // a PLAY start of AudioService with this track index and playlist id, and that intent
            // in turn carries a PendingIntent for the manager's load intent for the playlist file.
            // Each PendingIntent gets its own request code from RequestCodes.next().
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio159734_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio159734_PlaylistManager.createLoadIntent(this, "Audio159734_playlist.json");
                        final PendingIntent playlistLoaderIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", playlistLoaderIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the call is direct; otherwise a
                            // DOWNLOAD intent with FROM_URI, AUTOPLAY and the autoplay intent
                            // starts AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio159734.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio159734");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Queues a download without autoplay. Live streams and items that are not cacheable
            // reach the break, which still returns true.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling goes through the bound cache service only.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Pause and stop act only when the row is the service's current item on this playlist,
            // so long-pressing another row can't stop the playing clip.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;
            }
            // Restart: the current row seeks to 0 and its stored progress resets to 0. Any other
            // row only gets its stored progress reset, which needs the cache service. The rows
            // redraw after a change.
            case 18: {
                boolean changed = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // isn't bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Order matters: super comes first, then the RecyclerView and layout manager, because
        // refreshAdapter and the service callbacks need recyclerView. Saved state is restored
        // before the playlist decision so that the track info flags can choose the load age.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio159734_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is an instance field that starts at -1, so each new instance picks the default
        // here.
        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }
        boolean wasShowingTrackInfo = false;
        if (bundle != null) {
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A fetch that was running also counts as track info on screen.
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read once at creation; refreshAdapter or onServiceConnected consumes it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnResume = false;
        // When the manager is idle, the playlist either loads through it, if the arrays make it
        // expandable, or is built right away from the four resource arrays and shown.
        if (!Audio159734_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio159734_track_types, R.array.Audio159734_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A saved copy up to a day old (86400000 ms) is normally accepted; 0 is passed
                // when track info was showing.
                if (!this.showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio159734/playlist_589630_617121_159734";
                final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio159734_track_files, R.array.Audio159734_track_titles, R.array.Audio159734_track_descriptions, R.array.Audio159734_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the playlist is
            // expandable, while after recreation the bundle already holds that. An expansion in
            // progress shows the refresh progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio159734_track_types, R.array.Audio159734_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio159734_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The starting rotation, compared in onPause.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 3 is the cancellable progress dialog shown while info loads, and 2 is
        // the info dialog. The platform keeps a created dialog per id, which is why showTrackInfo
        // removes dialog 3 and onPrepareDialog refills dialog 2 on every showing.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio159734.this.trackInfoTask != null) {
                            Audio159734.this.trackInfoTask.cancel(true);
                            Audio159734.this.trackInfoTask = null;
                            Audio159734.this.trackInfoItem = null;
                            Audio159734.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so recreation doesn't reopen
                        // the dialog.
                        Audio159734.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio159734.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share stays only when showShareAction is set and is shown as an action with flag 2,
        // SHOW_AS_ACTION_ALWAYS.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when needRefreshAction is set, and a progress request that
        // updateRefreshAction deferred is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is AndromoActivity's own overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Stops playback unless the activity is going away for a configuration change, cancels a
        // running info task and drops the service reference. The service is unbound in onStop, not
        // here.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Unhandled items, and repeat entries chosen without a playlist, fall through to super.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so that refreshAdapter scrolls back
                // to it when the expanded playlist arrives.
                this.saveListIndex();
                this.expandPlaylist();
                Audio159734.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio159734");
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // While the service is active, the text comes from its now-playing line, skipped
                // when it equals no_track, plus a space and the current item's URI if it is
                // shareable. Otherwise describeTrack builds it from the playlist's current item.
                // Empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, new Object[] {
                                nowPlaying
                        });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = listeningTo;
                if (listeningTo.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] {
                            AppNames.getName(this, this.appNameId)
                    });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the screen is left but not when it rotates. For example, rotation 0
        // at creation and 0 now stops playback, while 0 then 1 keeps it playing, because a
        // rotation recreates the activity with a new value. The list index is saved in both cases.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListIndex();
        // Cleared so that a later onDestroy without a configuration change stops playback.
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every showing; dialog 3 starts the
        // fetch that feeds them.
        if (id == 2) {
            // Each optional section (artist, album, year, Shoutcast, description) is hidden with
            // GONE when its text is empty, so it takes no space.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is restored in a posted runnable so that it
                            // applies after the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio159734.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch stream statistics through StreamInfoTask2 only when isNewHtml
            // allows it; otherwise empty info is shown right away. Other items read their details
            // from an asset file or from the URI.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final Audio159734TrackDownloadListener loadingTask = new Audio159734TrackDownloadListener(this, trackInfoItem);
                        final StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(loadingTask);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {
                                trackInfoItem.uri
                        });
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final Audio159734TrackInfoListener loadingTask2 = new Audio159734TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(loadingTask2);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String path = trackInfoItem.uri;
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or empty folder
                            // leaves the uri as it is.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                path = this.playlist.folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                    this.getAssets().openFd(path)
                            });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio159734ShowInfoRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(loadingTask2);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                                trackInfoItem.uri
                        });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio159734TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the repeat submenu entry for the current mode, with the OFF entry as the default.
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setSoundWithPermission passes, and they set types
        // 1, 2 and 4. A denied or empty result does nothing. The pending pair is cleared
        // afterwards for every code, including codes handed to super.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array means the request was interrupted. Only a first result of
                // PERMISSION_GRANTED goes ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, the manager's stored status decides: EXPANDED triggers another
        // expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio159734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is torn down for a configuration change; the flag keeps onDestroy
        // from stopping playback.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys match the ones onCreate reads. The scroll offset is read live from the dialog view
        // and is written only while the dialog shows.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds the soundboard service once per start, with flag 1 (BIND_AUTO_CREATE) so binding
        // creates the service if needed.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.playbackConnection, 1);
        }
        // Each receiver is registered only when its field is null, so it isn't registered twice;
        // onStop unregisters it and sets the field back to null.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist only when it is managed and the manager isn't already saving or
        // expanding.
        if (this.playlistExpandable && !Audio159734_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset so that the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the views also ends the progressUpdater loop, and the refresh action is
        // collapsed so it doesn't stay expanded.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusBarColor) {
        // -1 means no color, so the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves through home or a similar action; playback stops unless a
        // configuration change is in progress.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }
    
    @Override
    protected void setContentView() {
        // The layout holds the views read later by id, such as recycler, track_title, seekbar and
        // time_current.
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this playlist.
            if (!Audio159734.this.isServiceOnPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows, which show each item's state.
                final RecyclerView.Adapter adapter = Audio159734.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label, looking both views up
                // lazily.
                if (Audio159734.this.seekBar == null) {
                    Audio159734.this.seekBar = (SeekBar) Audio159734.this.findViewById(R.id.seekbar);
                }
                if (Audio159734.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio159734.this.seekBar.setProgress(seekPosition);
                    if (Audio159734.this.currentTimeView == null) {
                        Audio159734.this.currentTimeView = (TextView) Audio159734.this.findViewById(R.id.time_current);
                    }
                    if (Audio159734.this.currentTimeView != null) {
                        Audio159734.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            else {
                if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                    // An error with a message replaces the track title text through
                    // showStatusText, which also keeps it for recreation.
                    final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio159734.this.showStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the result to the service is decided before this.playlist is
                // replaced, because it compares the service's playlist with the old one.
                final boolean updatePlaylist = Audio159734.this.audioService != null && (Audio159734.this.audioService.getPlaylist() == null || Audio159734.this.audioService.getPlaylist().isSamePlaylist(Audio159734.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio159734.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio159734.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio159734_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    Audio159734.this.playlist = sharedPlaylist;
                    // The loaded playlist takes this screen's stored repeat and shuffle modes
                    // instead of its own.
                    Audio159734.this.playlist.repeatMode = repeatMode;
                    Audio159734.this.playlist.shuffleMode = shuffleMode;
                    Audio159734.this.syncServicePlaylist(Audio159734.this.playlist);
                    Audio159734.this.refreshAdapter();
                    // A loaded playlist is saved right back.
                    Audio159734.this.savePlaylist();
                    if (updatePlaylist) {
                        Audio159734.this.audioService.setPlaylist(Audio159734.this.playlist);
                        Audio159734.this.audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                Audio159734.this.expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except there is no save, since expandPlaylist asked the
                // manager to save after expanding, and the refresh progress is hidden afterwards.
                final boolean updatePlaylist = Audio159734.this.audioService != null && (Audio159734.this.audioService.getPlaylist() == null || Audio159734.this.audioService.getPlaylist().isSamePlaylist(Audio159734.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio159734.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio159734.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio159734_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    Audio159734.this.playlist = sharedPlaylist;
                    Audio159734.this.playlist.repeatMode = repeatMode;
                    Audio159734.this.playlist.shuffleMode = shuffleMode;
                    Audio159734.this.syncServicePlaylist(Audio159734.this.playlist);
                    Audio159734.this.refreshAdapter();
                    if (updatePlaylist) {
                        Audio159734.this.audioService.setPlaylist(Audio159734.this.playlist);
                        Audio159734.this.audioService.playerType = 1;
                    }
                }
                Audio159734.this.hideRefreshAction();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI cleanup. The status name goes through valueOf,
                // which throws for a name that is not in PlaylistStatus.
                final String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio159734.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
