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
import android.media.RingtoneManager;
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
 * Activity showing a list of audio files to (down)load and play
 */
public class Audio135217 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Receives the playback service's local broadcasts (state, position, now-playing text, track
     * and error), registered in onStart and unregistered in onStop. Every action is ignored while
     * this activity's playlist is not the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	// A service playing some other playlist must not move this screen's seek bar, time
        	// text or status line, so the check comes before any action is inspected.
        	if (!isPlaylistPlaying()) {
                return;
        	}
            RecyclerView.Adapter adapter;
        	// On a state change the whole adapter is redrawn, so each row is rebuilt against the
        	// service's new state rather than one row being patched.
        	if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        		String statusText = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        	}
        	else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
        		// The seek bar reference is cleared in onStop, so after a restart it is looked up
        		// again here before the first position update uses it.
        		if (seekBar == null) {
        			seekBar = (SeekBar)findViewById(R.id.seekbar);
        		}
        		if (seekBar != null) {
        			// A missing SEEK_POSITION extra counts as 0. The same value drives both the
        			// bar and the formatted time text, so the two cannot drift apart; for example,
        			// 65000 sets the progress to 65000 and TimeFormatter renders the matching
        			// time.
        			int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView =
                                (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(
                                TimeFormatter.format(seekPosition));
                    }
        		}
        	}
        	else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
            	// The error text goes through setStatusText, which also stores it in statusText,
            	// so onSaveInstanceState keeps it across a configuration change. A broadcast
            	// without a message leaves the current status text unchanged.
            	String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
            	if (message != null) {
            		setStatusText(message);
            	}
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the results of the playlist manager service. The loaded or expanded Playlist is not
     * carried in the intent: it is read from Audio135217_PlaylistManager.getCurrentPlaylist(),
     * which the manager fills before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service has no playlist at all or already plays this
                // one. In either case the freshly loaded list replaces it in the service below,
                // while a service busy with another playlist is left alone.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying =
                            (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Remember the repeat and shuffle mode before updating the
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // When the shared slot is empty, nothing on screen changes, but the broadcast is
                // still consumed.
                Playlist shared = Audio135217_PlaylistManager.getCurrentPlaylist();
                if (shared != null) {
                    playlist = shared;
                    // The loaded list takes the repeat and shuffle modes read just before, so
                    // reloading from file never overrides the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the audio service is bound, update the current playlist there.
                    updateServicePlaylist(playlist);

                    // refreshList swaps the list into the adapter, restores the saved scroll
                    // position and may start an auto-play track now that a playlist exists.
                    refreshList();

                    // Only the load path saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING, so the expand branch below does not save again.
                    savePlaylist();

                    if (wasPlaying) {
                        // wasPlaying can only be true when audioService was non-null at the top of
                        // this branch, so the service reference is still set here on the same
                        // thread.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that it could not load a playlist, the list is rebuilt
                // from the resource arrays through the expand path instead.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand result is handled like a load, except that the playlist is not saved
                // from here and the refresh progress indicator is collapsed afterwards.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying =
                            (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Remember the repeat and shuffle mode before updating the
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist shared = Audio135217_PlaylistManager.getCurrentPlaylist();
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the audio service is bound, update the current playlist there.
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                }
                // The indicator is collapsed even when the shared slot is empty, so the refresh
                // action never stays expanded after an expansion finishes.
                hideRefreshAction();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds the name of a PlaylistStatus constant. A missing extra
                // skips the switch entirely.
                String statusString =
                        intent.getStringExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send one of the enum's exact
                    // names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion changes the UI, because expandPlaylist opened
                        // the refresh indicator; load and save failures leave the screen as it is.
                        case ERROR_EXPANDING:
                           hideRefreshAction();
                           break;

                        default:
                            break;

                    }
                }
            }
        }

    }

    /**
     * Async task to check that cached files match the item list and update the UI to reflect it
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Walks every playlist item against the cache service's records and the files on disk. It
         * corrects saved, downloaded and playing states and returns a Boolean telling
         * onPostExecute whether anything changed. Nothing is done unless both the playlist and the
         * cache service are present.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                boolean sdcardReadable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();

                // Without a bound audio service there is no current track to compare, so only the
                // saved and downloaded flags are reconciled with the files.
                if (audioService == null) {
                    // Without the audio service only the saved and downloaded states are synced
                    int n = playlist.size();
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // walk part-way instead of finishing a long list.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A saved entry whose file can no longer be found loses its saved
                                // flag. For example, a saved track whose file was deleted turns
                                // unsaved, and changed becomes true.
                                if (cacheItem.saved) {
                                    // Sync up saved items
                                    if (!(sdcardReadable && mediaFileExists(cacheItem.fileName))) {
                                        // The file is missing
                                        audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    // Sync up downloaded items
                                    if (sdcardReadable && mediaFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The service's current item is only used when it plays this same playlist;
                    // otherwise AudioItem.empty() is what each row is compared with in isSameAs.
                    boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingAudioItem =
                            wasPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameAs(playingAudioItem);
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    // Sync up saved items
                                    if (!(sdcardReadable && mediaFileExists(cacheItem.fileName))) {
                                        // The file is missing
                                        audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    // Sync up downloaded items
                                    if (sdcardReadable && mediaFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are handed back to the cache service only when
                                // there is a connection and the item is remote and not a live
                                // stream, because only such items are downloadable.
                                if (canDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(
                                            audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!wasPlaying || !isPlayingTrack)) {
                                    // Only the playing track may be marked as playing
                                    audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Sync the playing track with the audio service state
                            if (wasPlaying && isPlayingTrack) {
                                // isPlaying is tested before isPaused. A playing track is marked
                                // STREAMING or PLAYING depending on isStreaming, and a paused one
                                // is marked PAUSED; a stopped service leaves the row as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // The flag is boxed because the task's result type is Object; onPostExecute unboxes it
            // again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // The adapter is redrawn once, on the UI thread, and only when the walk finished
            // without cancellation and at least one item's state changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * True only when the service is bound, a playlist exists and both refer to the same playlist.
     * Previous and next use it to choose between commanding the service and just moving this
     * list's own current index.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return
     *      true if the cached media file for 'mediaUri' exists
     */
    private boolean mediaFileExists(String mediaUri) {
        // Null or empty names return false without touching the file system; otherwise the cache
        // service maps the name to a path and File.exists decides.
        return audioCacheService != null &&
               mediaUri != null &&
               mediaUri.length() > 0 &&
               new File(audioCacheService.getFilePath(mediaUri)).exists();
    }

    private
    boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
        // From M on, Settings.System.canWrite reports whether the user has allowed it.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private
    void requestStoragePermissionAndSet(int type, int itemIndex) {
        // The request and track are stored before any dialog or system request, because the answer
        // arrives later in a callback (onRequestPermissionsResult or the confirm dialog) that has
        // only these fields to resume from.
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Check if we should explain to the user why it's needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A confirm dialog explains the need first. OK starts the system request using
                // pendingRequestCode (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) as the
                // request code; the other button or cancelling resets both pending values to -1.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio135217.this,
                                        new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                // showConfirmDialog routes the negative button here too, so
                                // anything but OK abandons the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    });
            }
            else {
                // The request code is the menu type itself, so onRequestPermissionsResult can tell
                // which sound type was asked for. For example, MENU_ALARM (3) comes back as
                // requestCode 3.
                ActivityCompat.requestPermissions(
                    this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With storage permission already granted, the sound is set immediately and the
            // pending state is cleared. Any type other than the three sound menus does nothing.
            switch (type) {
                case MENU_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private
    void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to read PLAYLIST_FILENAME. The outcome returns
        // asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the maximum age is passed through to the manager unchanged.
        Intent intent = new Intent(this, Audio135217_PlaylistManager.class);
        intent.setAction("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.action.LOAD");
        intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main-thread handler, because
     * the result may arrive from a background callback where dialogs and views must not be
     * touched.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Display the track info
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after one blank
                        // line. For example, an item titled "Station" playing "Tune" shows
                        // "Station", an empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title +
                                lineSep + lineSep +
                                trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuffer sb = new StringBuffer();
                        // Any non-zero status selects the online string and zero the offline one.
                        // The listener counts and bitrate follow, one per line, each formatted
                        // into its string resource.
                        sb.append(getString((trackInfo.status != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners,
                                            trackInfo.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                             trackInfo.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners,
                             trackInfo.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate,
                                            trackInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // The stream path has no artist, album or year, so these are cleared;
                    // onPrepareDialog hides every empty section together with its heading and
                    // divider.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // All fields are set before showDialog, because showDialog calls
                    // onPrepareDialog, which copies them into the dialog's views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Audio135217.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the bound service, the in-memory playlist and the
     * preferences read back by getRepeatMode. It shows the message as a toast only when the
     * message is non-empty.
     */
    private
    void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save the new repeat mode in the ui state
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is stored as its enum name, for example "ONE_TRACK", under PREF_REPEAT_MODE in
        // the preferences file named ACTIVITY_NAME, which is a different file from getPreferences
        // used for the scroll index.
        SharedPreferences ui = getSharedPreferences(ACTIVITY_NAME, 0);
        if (ui != null) {
            SharedPreferences.Editor uiEditor = ui.edit();
            if (uiEditor != null) {
                uiEditor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new value.
                uiEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast object is created lazily and reused, so repeated taps on the repeat
                // control update a single toast's text instead of creating a new one each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private
    void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or not). Back or touching outside goes to the separate cancel listener
        // instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private
    boolean hasChangedHtml(String html) {
        // True for any non-null value that differs from lastHtml. While lastHtml is null, every
        // non-null value counts as changed; a null argument never does.
        return (html != null &&
                !html.equals(lastHtml));
    }

    private
    void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        // The OK branch opens the system screen where the user can allow this package to modify
        // settings. The answer returns through onActivityResult with
        // REQUEST_PERMISSION_WRITE_SETTINGS_FOR_RINGTONE, which re-checks and continues with the
        // storage permission step.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request permission to change settings
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.lorvaza.sfxclashroyale"));
                            startActivityForResult(intent,
                                REQUEST_PERMISSION_WRITE_SETTINGS_FOR_RINGTONE);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                    }
                }

            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            });
    }

    /**
     * Hands 'newPlaylist' to the audio service, keeping the service's current track selected.
     */
    private
    void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound. A service without a playlist simply receives
        // the new one; a service playing an unrelated playlist (not matching and not the same) is
        // left untouched by the early return.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist is the same list so
                    // update the current track.
                    int currentTrack =
                            servicePlaylist.getCurrentIndex();
                    // Remapping is needed when the service list has no current index, or when the
                    // item at that index is no longer the service's current item. The item is then
                    // looked up in the new list, first as an item and then by URI.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // Find the current audio item in the new
                            // playlist.
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            // Lookup example: the service is playing "b.mp3", and the new list
                            // holds it at index 2 but as a different object. If indexOf does not
                            // find it, indexOfUri finds index 2.
                            if (currentTrack == -1) {
                                currentTrack =
                                    newPlaylist.indexOfUri(
                                        currentAudioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback position is copied onto the new list before the handover,
                // so the position travels with the list given to the service.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Display the specified text in the track title view.
     */
    private
    void setStatusText(String text) {
        // The text is stored before the view is touched, so it is still saved in the instance
        // state even when the view cannot be found yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private
    void playTrack(int index) {
        // The item comes from the adapter rather than the playlist; without an adapter or an item
        // at that index, nothing is started even though the playlist's current index has already
        // moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
            (adapter != null) ? adapter.getItem(index) :
                null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // The track index goes in the PLAY intent, and auto-play is switched off on the
            // service before startService. recyclerView must already exist, which onCreate
            // guarantees.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // playbackServiceStarted is set before binding so that onStart, which checks the same
            // flag, does not issue a second bind while this one is pending.
            if (!playbackServiceBound) {
                playbackServiceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private
    void setTrackAsSound(int track, int ringtoneType) {
        // Setting a sound needs mounted external storage, a playlist, a valid index, and an item
        // that is not a live stream; a ringtone also needs telephony. Each missing condition shows
        // its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
        // the RingtoneManager type, and its result is broadcast back to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private
    boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private
    String getRingtoneTypeName(int type) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
        // IllegalArgumentException, so callers pass only these three.
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);

    }

    /**
     * @return
     *      the event name to use in analytics
     */
    private static
    String getEventName() {
        // Lower-cases the fixed word and appends "_event", giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    private
    void expandPlaylist() {
        // Unlike the non-expandable path in onCreate, the expander here gets no withResources
        // call; the resource array IDs travel to the manager in the intent instead. The new
        // playlist is published in the manager's static slot before the service starts, and the
        // expanded result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio135217_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = Audio135217.this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio135217_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135217_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135217_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135217_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135217_track_types);
        intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Because this extra asks the manager to save after expanding, the PLAYLIST_EXPANDED
        // handler does not need to call savePlaylist.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress now, or defers it until the options menu exists.
        updateRefreshVisibility();
    }

    /**
     * refreshList
     *
     *      Update the UI with the current contents of 'playlist'.
     */
    private
    void refreshList() {
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap the playlist into the existing adapter, so
        // the adapter instance is kept.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio135217));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the scroll state of the list
        SharedPreferences ui = getPreferences(MODE_PRIVATE);
        if (ui != null) {
            // The saved first-visible row defaults to 0 when saveListIndex has never run.
            int listIndex = ui.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // A track index from the launch intent is played only when the service is stopped,
                // or paused on a different playlist. A paused session of this same list is not
                // restarted. The index is reset to -1 either way, so auto-play is attempted once.
                if (autoPlayTrackIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                }
                // The pending flag is cleared whenever the service is bound, whether or not
                // anything was started.
                autoPlayPending = false;
            }
        }
    }

    private
    Playlist.RepeatMode getRepeatMode() {
    	// Reads the stored enum name, defaulting to "OFF"; a stored string that is not a
    	// RepeatMode name makes Enum.valueOf throw IllegalArgumentException.
    	Playlist.RepeatMode repeatMode = null;

        // Read the repeat mode from preferences
        SharedPreferences ui = getSharedPreferences(ACTIVITY_NAME, 0);
        if (ui != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                ui.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
            	repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
            	repeatMode = audioService.getRepeatMode();
            }
            else {
            	repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private
    Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
        	if (playlist != null) {
	        	shuffleMode = playlist.shuffleMode;
        	}
            else if (audioService != null) {
            	shuffleMode = audioService.getShuffleMode();
            }
            else {
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private
    void saveListIndex() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example an empty list or a row taller than the screen; that case is stored as 0. The
        // value goes to this activity's own preferences under PREF_LIST_INDEX.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences ui = getPreferences(MODE_PRIVATE);
            if (ui != null) {
                SharedPreferences.Editor uiEditor = ui.edit();
                if (uiEditor != null) {
                    uiEditor.putInt(PREF_LIST_INDEX, listIndex);
                    uiEditor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and skipped if the layout has no time_current view.
     */
    private
    void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * onCreate can run before onCreateOptionsMenu has created the refresh item. The request is
     * then remembered in progressStartPending, and onCreateOptionsMenu replays it once the item
     * exists.
     */
    private
    void updateRefreshVisibility() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a menu created later does not show
     * a finished refresh as still running.
     */
    private
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * The playlist is published in the manager's static slot before the SAVE service starts,
     * because the manager reads it from there rather than from the intent.
     */
    private
    void savePlaylist() {
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.action.SAVE", null, this,
                           Audio135217_PlaylistManager.class);
        intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio135217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions, such as -1, are ignored; any other position starts that track and
        // logs a Play analytics event.
        if (track < 0) {
            return;
        }
        else {
            playTrack(track);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio135217");
        }
    }

    /**
     * Each entry uses its action constant as the group id and the row position as the item id.
     * onContextItemSelected reads both back, so no separate record of the clicked row is needed.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create a context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set as ringtone
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE,
                         position, 0, R.string.audio_context_menu_ringtone);
            }

            // Set as notification sound
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION,
                         position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set as alarm sound
            if (alarmEnabled) {
                menu.add(MENU_ALARM,
                         position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                menu.add(MENU_SHARE,
                         position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio135217_activity_title);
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
        // The parent class names come from the activity_000_classes string array resource.
        return Audio135217.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result is delegated to the shared static ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings rather than resultCode. If the grant now exists
        // and a request is pending, the chain continues with the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS_FOR_RINGTONE) {
            // Re-check whether we have permission
            if (canWriteSettings()) {
                // Resume where we left off
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(
                        pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // User didn't authorize permission, so reset the state
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public
    void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        // A null view has no id to dispatch on, so the click is ignored.
        if (view != null) {
            id = view.getId();
        }
        else {
            return;
        }

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist. For example, with current index 2 the PLAY intent
        // carries TRACK_INDEX 2 and PLAYER_TYPE 1.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        EXTRA_PLAYER_TYPE,
                        1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135217");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop only send the service's own action names; without a bound service the
            // buttons do nothing.
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, it moves to the previous track itself. Otherwise
            // only the local current index moves and the rows are redrawn, and without a playlist
            // a toast explains the problem.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next mirrors previous, advancing the local list with AdvanceReason.MANUAL when the
            // service is not playing it.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message =
                    getString(R.string.audio_shuffle_is_off);

            }
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle the repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
            // toasting its description through setRepeatMode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // result stays true for every handled group. Unknown groups, and items whose id is -1, go
        // to the superclass instead.
        boolean result = true;

        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    // Setting a sound is a two-step chain: the write-settings grant is needed
                    // first, then requestStoragePermissionAndSet checks storage and finally calls
                    // setTrackAsSound. Each step stores the type and index so the chain can resume
                    // from a callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_RINGTONE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_NOTIFICATION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_ALARM, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_ALARM, itemIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                {
                    // Sharing sends plain text built by buildNowPlayingText through ACTION_SEND. A
                    // missing item or playlist shows a toast and starts no activity, since intent
                    // stays null.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                             R.string.listening_to,
                                             AppNames.getName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                                text);
                            }
                            else {
                                Toast toast = Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // The item is stored before showDialog, because the getting-track-info dialog's
                // onPrepareDialog reads gettingTrackInfoItem to start the fetch.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_TRACK_PLAY_NOW:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(itemIndex);
                      // Only remote, non-live items can be downloaded first and then played, so
                      // other items fall through with no action.
                      if (audioItem != null &&
                          audioItem.isRemote() &&
                          !audioItem.type.isLiveStream()) {
                          // Each PendingIntent gets its own request code from RequestCodes.next(),
                          // so the system does not treat the play intent and the playlist-load
                          // intent as the same PendingIntent and reuse one for the other.
                          int requestCode = RequestCodes.next();
                          PendingIntent serviceIntent = null;
                          Intent intent =
                                  new Intent(
                                      "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                      null,
                                      this,
                                      AudioService.class);
                          intent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                          intent.putExtra(
                              EXTRA_PLAYER_TYPE,
                              1);
                          Playlist playlist =
                                  this.playlist;
                          String activityTitle = audioItem.title;
                          if (playlist != null) {
                              intent.putExtra(
                                  "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                          }
                          intent.putExtra(
                              "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio135217_PlaylistManager.getActionPrefix());
                          if (activityTitle != null && !activityTitle.isEmpty()) {
                              intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", activityTitle);
                          }
                          // The play intent also carries a PendingIntent that reloads
                          // PLAYLIST_FILENAME through the manager, together with the playlist id
                          // and the manager's action prefix, so the playlist can be reloaded from
                          // the play intent without this activity.
                          Intent managerIntent =
                              Audio135217_PlaylistManager.createLoadIntent(
                                  this, PLAYLIST_FILENAME);
                          PendingIntent managerPendingIntent =
                                  PendingIntent.getService(
                                      this,
                                      RequestCodes.next(),
                                      managerIntent,
                                      0);
                          intent.putExtra(
                              "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                              managerPendingIntent);

                          serviceIntent = PendingIntent.getService(
                                      this,
                                      requestCode,
                                      intent,
                                      0);
                          // With a bound cache service, the download is requested directly with
                          // the play PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                          // and the same PendingIntent starts the cache service; either way
                          // playback waits for the download.
                          if (serviceIntent != null) {
                              if (audioCacheService != null) {
                                  audioCacheService.download(
                                      audioItem.uri, false, true, serviceIntent);
                              }
                              else {
                                  Intent cacheServiceIntent =
                                      new Intent(
                                          "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                          null,
                                          getApplicationContext(),
                                          AudioCacheService.class);
                                  cacheServiceIntent.putExtra(
                                          "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                          audioItem.uri);
                                  cacheServiceIntent.putExtra(
                                      "com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                      true);
                                  cacheServiceIntent.putExtra(
                                      "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                      serviceIntent);
                                  startService(cacheServiceIntent);
                              }
                              getEventName();
                              getActivityTitleForAnalytics();
                              Analytics.logEvent("Soundboard", "Play", "Audio135217");
                          }
                          else {
                              Toast toast = Toast.makeText(
                                  this,
                                  R.string.error_unable_to_start_audio_service,
                                  Toast.LENGTH_LONG);
                              toast.show();
                          }
                      }
                  }
                  break;

                case MENU_TRACK_DOWNLOAD:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(itemIndex);
                      if (audioItem != null &&
                          audioItem.isRemote() &&
                          !audioItem.type.isLiveStream()) {
                          // Queued directly when the cache service is bound, otherwise requested
                          // by intent with AUTOPLAY false, so the track is only downloaded and not
                          // played.
                          if (audioCacheService != null) {
                              audioCacheService.queueDownload(audioItem.uri);
                          }
                          else {
                              Intent serviceIntent =
                                  new Intent(
                                      "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                              serviceIntent.putExtra(
                                  "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                  audioItem.uri);
                              serviceIntent.putExtra(
                                  "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                              startService(serviceIntent);
                          }
                      }
                  }
                  break;

                case MENU_TRACK_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_TRACK_PAUSE:
                    // Pause and stop act only on the track the service is currently playing from
                    // this same list; for any other row the entry is ignored.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_TRACK_STOP:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_TRACK_RESET:
                    if (audioService != null &&
                        playlist != null) {
                        // For the current track of the playing list, the service seeks to 0 and
                        // the cached progress is cleared. For any other row only the cached
                        // progress is cleared, which requires the cache service. The rows are
                        // redrawn only when one of these happened.
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_TRACK_DELETE:
                    if (playlist != null) {
                        // Deletion goes straight to the bound cache service, or otherwise through
                        // a DELETE intent carrying the item URI.
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent =
                                    new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MENU_TRACK_PLAY:
                case MENU_TRACK_RETRY:
                    // Play and retry share the same path: playTrack followed by a Play analytics
                    // event.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio135217");
                    break;

                default:
                    result = super.onContextItemSelected(item);

            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager and RecyclerView must exist before saved state
        // is applied, because setStatusText and refreshList rely on views and the layout manager
        // set up here.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Give the activity a title.
        setToolbarTitle(R.string.Audio135217_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset source, which is replaced by the default app-name index used later in
        // share texts.
        if (sourceId == -1) {
            sourceId = AppNames.getDefaultIndex(this);
        }

        // Restore the last known state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A dialog that was showing or still fetching before recreation marks
            // gettingTrackInfo, which makes the playlist load below use a maximum age of 0 instead
            // of a day.
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = gettingTrackInfo || gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Apply the status
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh-indicator flags are restored so that onCreateOptionsMenu can show the
            // progress again after rotation.
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Read intent arguments
        Intent intent = getIntent();
        if (intent != null) {
            // Track to start playing automatically
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of the first track is off; only an explicit AutoPlayTrack extra can start
        // playback automatically.
        autoPlayPending = false;

        // If the playlist manager is busy, leave it to the broadcast receiver to process the list
        // once it is available.  Otherwise load the playlist or build it from the resources.
        if (!Audio135217_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio135217_track_types,
                R.array.Audio135217_track_files);

            if (playlistExpandable) {
                // Kick off a background load of the playlist
                needRefreshAction = true;
                // The maximum age is 0 when the track info dialog was involved, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day; the manager receives it through
                // loadPlaylist.
                loadPlaylist(
                    (showingTrackInfo || gettingTrackInfo) ? 0 : 24*60*60*1000);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // no manager round trip or refresh action is needed and refreshList can run at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NAME;
                expander = expander.withResources(
                        this,
                        R.array.Audio135217_track_files,
                        R.array.Audio135217_track_titles,
                        R.array.Audio135217_track_descriptions,
                        R.array.Audio135217_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = Audio135217.this.getClass().getName();
                playlist = expander.build();
                refreshList();

            }
        }
        else {
            // While the manager is busy, only a fresh start computes expandability; after
            // recreation the values restored from savedInstanceState are kept. The receiver
            // handles the playlist when the manager finishes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio135217_track_types,
                    R.array.Audio135217_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio135217_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adParent);

        // Set initialRotation to the current rotation if we can get it
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation recorded here is compared in onPause to tell a rotation apart from
            // leaving the screen.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected
    Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: an indeterminate progress dialog while track information
        // is fetched, and the track information dialog. Other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch with cancel(true)
                // and clears the fetch state; when no task is running, nothing is cleaned up here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int button) {
                                                    // Both OK and cancel clear showingTrackInfo, so a
                                                    // later recreation does not reopen a dialog the user
                                                    // has closed.
                                                    showingTrackInfo = false;
                                                }
                                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }

                            })
                            .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is shown permanently only when enabled; otherwise it is removed from
        // the inflated menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
             }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem so updateRefreshVisibility and
        // hideRefreshAction can expand or collapse it. A progress request deferred before the menu
        // existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshVisibility();
            }
        }
        else {
            // Without a refresh action the reference is cleared, so later progress requests are
            // only remembered in progressStartPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded into contentAdLayout again once the delayed ad load is signalled.
        super.onDelayedAdLoad();

        // Display the ad
        LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adParent);
    }

    @Override
    protected void onDestroy() {
        // If playback had started and the user is leaving (as opposed to re-orienting),
        // stop playing the track.
        if (audioService != null &&
            !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Let go of any active track info task
        if (trackInfoTask != null) {
            // The fetch is cancelled and all service and fetch references are dropped before
            // super.onDestroy.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle toolbar presses
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks the item as handled. A repeat mode chosen below is applied after the
        // switch, and only if handled, through setRepeatMode without a toast.
        boolean result = false;

        // Handle item selections by the ID
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is expanded again, so the refreshed
                // list reopens at the same row.
                saveListIndex();
                expandPlaylist();
                Audio135217.getEventName();
                Audio135217.this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135217");
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                // Share the current track if one is playing
                String shareText = "";
                // While the service is active, its now-playing text is shared unless it is empty
                // or equal to the no_track string, and the current item's URI is appended when the
                // item is shareable. Otherwise the playlist's current item is used, and the app
                // name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                        audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                                    R.string.listening_to,
                                    AppNames.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;

        }

        // Unhandled items go to the base class; handled ones may also carry a repeat mode to save.
        if (!result) {
            // Let the base class handle the menu
            result = super.onOptionsItemSelected(item);
        }
        else if (repeatMode != null) {
            // Save the new repeat mode in the ui state
            setRepeatMode(repeatMode, null);
        }

        return result;
    }

    @Override
    protected
    void onPause() {
        super.onPause();

        // Playback stops when the display rotation still equals the one recorded in onCreate.
        // After a rotation the two values differ, so playback continues across the recreation.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Remember the scroll state
        saveListIndex();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only during
        // a configuration change, before onDestroy reads it.
        retainingInstance = false;
    }

    @Override
    protected
    void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Live streams use StreamInfoTask2, and only when the URI differs from lastHtml;
                // otherwise empty info is shown at once. Assets are read through AssetInfoTask and
                // other items through StreamInfoTask, and both report to the same listener.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Callbacks for after metadata is fetched
                        final StreamInfoTask2.DownloadListener callbacks =
                                new StreamInfoCallback(this, item);
                        if (hasChangedHtml(item.uri)) {
                            // Get metadata for this item and show it
                            gettingTrackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(callbacks);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(uri);
                        }
                        else {
                            onTrackInfoLoaded(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;
                        TrackInfoListener callbacks1 =
                            new TrackInfoListener() {
                                // The listener fills the same fields as onTrackInfoLoaded, leaving
                                // the statistics text empty. A null info leaves artist, album and
                                // year empty, so those sections are hidden.
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };
                        if (item.isAsset()) {
                            AssetInfoTask contentTask = new AssetInfoTask(callbacks1);
                            trackInfoTask = contentTask;

                            try {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // An asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3".
                                if (folder != null &&
                                    !"".equals(folder)) {
                                    // Assets may live in a sub folder
                                    path = folder + "/" +
                                        path;
                                }

                                // AssetManager.openFd throws for an asset stored compressed in the
                                // package. That IOException ends in the catch below, which shows
                                // empty info instead of leaving the progress dialog open.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                contentTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(item, TrackInfo2.empty());
                                        }

                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callbacks1);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(uri);
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch. The removal is posted so that it
                    // runs after the current showDialog call has finished preparing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
            }
        }
        else if (showingTrackInfo) {
            // Each section (artist, album, year, statistics, description) shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            // The title falls back to track_has_no_title.
            if (trackInfoView != null) {
                String text = "";

                // Show the metadata
                TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }

                View artistViewHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistViewLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                        (TextView)trackInfoView.findViewById(
                            R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistViewLine != null) {
                        artistViewLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.GONE);
                    }
                    if (artistViewLine != null) {
                        artistViewLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumViewHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumViewLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                        (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumViewLine != null) {
                        albumViewLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.GONE);
                    }
                    if (albumViewLine != null) {
                        albumViewLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearViewHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearViewLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                        (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearViewLine != null) {
                        yearViewLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.GONE);
                    }
                    if (yearViewLine != null) {
                        yearViewLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastViewHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastViewLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastViewLine != null) {
                        shoutcastViewLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastViewLine != null) {
                        shoutcastViewLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionViewHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionViewLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                        (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionViewLine != null) {
                        descriptionViewLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be clamped to the old content height. The offset
                        // is the one saved in onSaveInstanceState.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                        0, Audio135217.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.GONE);
                    }
                    if (descriptionViewLine != null) {
                        descriptionViewLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the stored repeat mode is checked; OFF and any unlisted mode
        // check repeat_mode_off.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;

                }
                MenuItem item = repeatModeSubMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu constants passed by requestStoragePermissionAndSet. A
        // grant sets the sound for pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass, so a stale track index is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * onRestart
     *
     *      Called by the system when the activity has been paused or stopped and is about to be
     *      started again (with the onStart method being called immediately after).
     */
    @Override
    protected
    void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again,
        // while a SAVED one reloads with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            // Check whether the playlist is saved or expanded
            PlaylistStatus playlistStatus =
                    Audio135217_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Just expand the playlist again
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected
    void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a configuration change, so onDestroy and
        // onUserLeaveHint keep playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetching item is saved only while a fetch is in progress, and onCreate restores it
        // as a sign that the fetch must be resumed.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Remember the state of the current dialog
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(
                            R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(
                        STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the current label
        outState.putString(STATE_STATUS_TEXT, statusText);

    }

    @Override
    protected
    void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard playback service
        if (!playbackServiceBound && !playbackServiceStarted) {
            playbackServiceStarted = true;
            Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.soundboard.action.START",
                null,
                this,
                SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected
    void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes of the same file never overlap.
        if (playlistExpandable && !Audio135217_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are reset with the unbind, so the next onStart binds again.
        if (playbackServiceBound) {
            unbindService(playbackConnection);
            playbackServiceBound = false;
            playbackServiceStarted = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped here and looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected
    void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no colour was provided, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected
    void onUserLeaveHint() {
        // Leaving through the home button or a similar user action stops playback, except while a
        // configuration change is retaining the instance.
        if (audioService != null &&
            !retainingInstance &&
            audioService.isPlaying()) {
            Intent intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected
    void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /******************************
     * Audio player service       *
     ******************************/

    /**
     * Objects for connecting to the playback service
     */
    private AudioService audioService;

    /**
     * This defines the interface to communicate with the audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        /** Called when the connection with the service is established. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is taken as the AudioService. The
            // later null check covers a reference that returns null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            playbackServiceBound = true;

            // The audio service is now bound so check if it is playing a
            // different playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty copy of the same playlist wins: its Playlist object
                // replaces this one, so the activity and the service share one instance and the
                // current index. An empty or missing service list receives this playlist instead,
                // and a different non-empty list is left as it is.
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Recover the playlist from the audio service.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An auto-play request waiting for the connection is served here, so it runs once
                // even if refreshList ran before the service was bound.
                if (autoPlayTrackIndex >= 0) {
                    // Just start playing the track
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Just start playing the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /** Called when the connection with the service disconnects unexpectedly */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            playbackServiceBound = false;
        }

    };

    /**
     * Objects for managing access to the playlist file system cache
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * This defines the interface to communicate with the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when the connection with the service is established. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache file is selected before the per-activity file is merged into it and
            // deleted, so entries from the old file end up in the common cache.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheServiceBound = true;

            // Load the item cache from its files
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio135217_cache.dat");
        }

        /** Called when the connection with the service disconnects unexpectedly */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }

    };

    /**
     * Information related to fetching track information
     */
    int sourceId = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch in progress, or null when idle; the progress dialog's cancel and onDestroy cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from one thread visible to reads on another; hasChangedHtml compares
     * against it.
     */
    volatile String lastHtml;

    /**
     * Set in onCreate from the resource arrays and saved in the instance state; it decides whether
     * onRestart and onStop go through the playlist manager.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onDestroy during
     * a configuration change.
     */
    private boolean retainingInstance;

    /**
     * UI elements
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private static boolean firstRun = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh action; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; it is saved in the instance state and cleared by
     * the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private int toolbarColor;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Handling the current playlist
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;

    /**
     * Mode and preferences
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * User Interface Elements
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Switches for the context menu entries, checked both when the menu is built and when an entry
     * is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    private boolean timeCurrentHidden = false;
    private String statusText;

    /**
     * Service notification
     */
    private boolean playbackServiceBound = false;
    private boolean playbackServiceStarted = false;

    /**
     * Activity preferences and modes
     */
    private static final String ACTIVITY_NAME =
        "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE =
        "REPEAT_MODE";

    /**
     * Playlist files
     */
    private static final String PLAYLIST_NAME = "Audio135217/playlist_589630_617121_135217";
    /**
     * File the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio135217_playlist.json";

    /**
     * Context menus; the first three also serve as permission request codes
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_TRACK_PLAY_NOW = 11;
    private static final int MENU_TRACK_DOWNLOAD = 12;
    private static final int MENU_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_TRACK_PLAY = 14;
    private static final int MENU_TRACK_RETRY = 15;
    private static final int MENU_TRACK_PAUSE = 16;
    private static final int MENU_TRACK_STOP = 17;
    private static final int MENU_TRACK_RESET = 18;
    private static final int MENU_TRACK_DELETE = 19;

    /**
     * Timed events
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible and inverts
     * timeCurrentHidden to match.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeCurrentHidden ? View.VISIBLE : View.INVISIBLE);
                timeCurrentHidden = !timeCurrentHidden;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text, then reschedules itself every
     * 1000 ms while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio135217.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    /**
     * Dialogs
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preference settings
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Intent arguments
     */
    private static final String EXTRA_PLAYER_TYPE =
        "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
        "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";
    /**
     * Launch-intent extra naming a track index to play automatically; -1 or absent means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK =
        "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION =
        "fromNotification";

    /**
     * Saved state
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Builds the "listening to" text for 'audioItem'.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Formats "title (album, artist, year)", leaving out missing parts. For example, album "A"
        // with year "2001" gives "T (A, 2001)", artist "B" alone gives "T (B)", and year alone
        // gives "T (2001)". A shareable item's URI follows after a space, and an untitled item
        // falls back to its URI. The result is always wrapped in the listening_to string, so a
        // null item yields listening_to with empty text.
        String nowPlayingText = "";
        if (audioItem != null) {
            // Setup now playing
            String track = audioItem.title;
            if (track != null &&
                track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum =
                    (album != null && album.length() > 0) ? true : false;
                boolean hasArtist =
                    (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear =
                    (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            track += year;
                        }
                    }
                    else {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    track += ")";
                }
                if (audioItem.isShareable()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
                nowPlayingText = track;
            }
            else {
                String mediaUri = audioItem.uri;
                if (mediaUri != null &&
                    mediaUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText =
            getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * -1 means no auto-play track. The value is set from the launch intent and consumed once, by
     * refreshList or onServiceConnected, whichever has a bound service first.
     */
    private int autoPlayTrackIndex = -1;

}
