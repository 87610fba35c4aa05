package com.lorvaza.sfxclashroyale;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Soundboard activity that lists the tracks of a playlist, plays them through the audio service and lets the
 * user set a track as ringtone, notification sound or alarm sound, or share it.
 */
public class Audio132575 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // State variables.
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // The broadcast manager.
    private LocalBroadcastManager broadcastManager;
    // The broadcast receiver for setting ringtone events.
    private SetRingtoneReceiver ringtoneReceiver;
    // The broadcast receiver for playlist manager events.
    private PlaylistManagerReceiver playlistReceiver;
    // The broadcast receiver for audio service events.
    private AudioServiceReceiver audioServiceReceiver;
    // The cache status task; cancelled when the activity stops.
    private CacheSyncTask cacheSyncTask;
    // The item whose track info is being fetched.
    AudioItem pendingTrackItem;

    // The local service binder connection.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is always a ServiceBinder, whichever of the two bind intents in this
            // class produced it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // audioService can still be null after this line, so the playlist hand-off below
            // checks it again.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            // This is set even when audioService came back null. The rest of the class tests
            // audioService for null rather than relying on this flag.
            serviceBound = true;
            // If the service already has a matching playlist, take over its list so the playback
            // position is preserved.

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours. The service's own list
                // wins only when it is the same playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    // If the service doesn't have a list, use ours.
                    audioService.setPlaylist(playlist);
                    // Player type 1 is the value this activity uses everywhere, including the
                    // PLAYER_TYPE intent extras. Keep them in step.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance means both sides share one Playlist object,
                    // so the current index the service holds is what the list shows.
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // We have a good list, so update our UI if there is one.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter is null until refreshAdapter has run once, for example while an
                    // expandable playlist is still loading.
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A track index from the launching intent takes precedence over autoPlayPending.
                // Both are cleared so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track in the playlist.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference here. serviceStartRequested stays true, so
            // onStart issues no new bind until onStop has reset it.
            serviceBound = false;
        }
    };

    // The connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            // This is the audio cache service instance that the download, queue, cancel, delete
            // and reset menu actions call directly when it is non-null.
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;
            // Select the cache file and merge this activity's own cache file into it.
            audioCacheService.selectCache("audio_cache.dat");
            // The cache file is selected first, so this activity's own cache file is merged into
            // audio_cache.dat rather than into whatever file was selected before.
            audioCacheService.mergeAndDelete("Audio132575_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops the loader task reference.
            playlistLoadTask = null;
        }
    };
    // Toggles the visibility of the current time text.
    private BlinkTimer blinkToggle = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies the current blinkVisible and then flips it, so consecutive runs
            // alternate between shown and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and the current time text, once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the seek or progress bar.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position. That case is handled in
                    // the else branch below.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    } else {

                        // The -1 is passed on as is; ProgressBar clamps progress into its range,
                        // so the bar shows its start. The time text is reset to "0:00".
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The updater reschedules itself only while playing. After a pause or stop it
                    // ends on its own and must be posted again to resume updates.
                    if (audioService.isPlaying()) {
                        // Schedule another run in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // The reference to the title view, to make it easier to update the playback state messages.
    private TextView titleView;
    // The status text.
    private String statusText;
    // Track info display.
    // The title, artist, album, year, shoutcast information, description, and description scroll position of
    // the track info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // True while the track info dialog is shown.
    boolean showingTrackInfo;
    // The track metadata task.
    TrackInfoTask metadataTask;
    // The view for the track info dialog.
    private View trackInfoView;
    // The last stream page that could not be read, saved in the instance state.
    volatile String lastBadHtml;

    // True if the playlist is loaded and expanded by the playlist manager.
    private boolean playlistExpandable;
    // Set to true when we should start playing when the playlist is loaded.
    private boolean autoPlayPending;
    // Set to true when we're keeping the activity instance around during a configuration change.
    private boolean retainingInstance;
    // The track list.
    protected RecyclerView recyclerView;
    // The layout manager for the recycler view.
    protected LinearLayoutManager layoutManager;
    // The reference to the refresh menu item in the top toolbar.
    private MenuItem refreshMenuItem;
    // True if we're trying to display the progress animation.
    private boolean progressActive;
    // True when we need the refresh action.
    private boolean needRefreshAction;
    // Set to a non-negative index to request automatic music playback of the specified track.
    private int autoPlayTrack = -1;
    // The playlist.
    private Playlist playlist;
    // The playlist loader task.
    private PlaylistLoader playlistLoadTask;
    // The seek bar.
    private SeekBar seekBar;
    // The current time indicator.
    private TextView currentTimeView;
    // The audio service.
    private AudioService audioService;
    // The audio cache service.
    private AudioCacheService audioCacheService;
    // True while we are bound to the audio cache service.
    private boolean cacheServiceBound;
    // Preferences fields.
    // Index passed to AppNames for the share text; -1 until it is looked up.
    int appNameId = -1;
    // The stored color for the toolbar.
    private int toolbarColor;
    // The pending request code for a permission request action that is in progress.
    private int pendingPermissionRequestCode = -1;
    // The pending data list index for a permission request in progress.
    private int pendingPermissionItem = -1;
    // The player type from the podcast preferences.
    private PlayerType streamMode = PlayerType.STREAM;
    // The toast for displaying messages.
    private Toast toast = null;
    private int unsetFlags = -536870913;
    private int unsetFlagsCopy = -536870913;
    // True if this instance is bound to the media service.
    private boolean serviceBound = false;
    // Set once a bind has been requested, so the (asynchronous) bind isn't issued twice.
    private boolean serviceStartRequested = false;
    // True if we allow setting a track as a ringtone.
    private boolean ringtoneEnabled = true;
    // True if we allow setting a track as a notification sound.
    private boolean notificationEnabled = true;
    // True if we allow setting a track as an alarm sound.
    private boolean alarmEnabled = true;
    // True if we allow sharing a track.
    private boolean shareEnabled = false;
    // True if the share action is shown in the toolbar.
    private boolean shareActionVisible = false;
    // The visibility of the current time indicator for the current blink state.
    private boolean blinkVisible = false;
    // Message handler for UI updates.
    private final Handler handler = new Handler();
    // The display rotation we saved when we started; we stop the music on pause only if it is unchanged.
    private int savedRotation = -1;

    /**
     * Builds the share text for one track. With title "Intro", album "Live" and artist "Band" the
     * track part is "Intro (Live, Band)". With only an artist it is "Intro (Band)". A remote item
     * then gets " " and its URI appended.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String trackTitle = "";
        if (nowPlayingItem != null) {
            AudioItem item = nowPlayingItem;
            String title = item.title;
            // Album, artist, year and the remote URI are used only when there is a title. Without
            // a title the track part is the bare URI, or empty when the URI is empty too.
            if ((title != null) && (title.length() > 0)) {
                // We have a title, so see if we have the album, artist, and year metadata.
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                // See if we have extra metadata.
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parts always appear in the order album, artist, year, separated by ", ",
                // inside one pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    // We have some metadata, so add it after adding the title.
                    title += " (";
                    if (hasAlbum) {
                        title += albumName;
                        if (hasArtist) {
                            title += ", " + artistName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artistName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                String trackFile = item.uri;
                if ((trackFile != null) && (trackFile.length() > 0)) {
                    // No title, so use the track file.
                    trackTitle = item.uri;
                }
            }
        }

        // A null item or an empty title and URI still go through listening_to, with an empty track
        // part.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, matching the
     * context menu groups. The pending code and item are stored before anything else, because a
     * permission result arrives later in onRequestPermissionsResult, which reads
     * pendingPermissionItem.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int item) {
        // Check the WRITE_EXTERNAL_STORAGE permission, show a rationale dialog for it, and request it
        // if necessary.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItem = item;
        int results = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted, this method sets the sound at once and clears the
        // pending state itself.
        if (results != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog forwards pendingPermissionRequestCode, not requestCode. The two
            // are equal unless another request overwrites the field while the dialog is open.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale dialog, and then launch the permission request from it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // The permission result goes to onRequestPermissionsResult
                                    // under the same code, where the sound is set and the pending
                                    // state is cleared.
                                    case Dialog.BUTTON_POSITIVE:
                                        // Forward the request.
                                        ActivityCompat.requestPermissions(Audio132575.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    // Declining, or any other button, clears the pending state so
                                    // a later result cannot act on a stale item.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Request the write permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission already, so set the right sound.
            switch (requestCode) {
                // An unknown code sets nothing, but the pending state below is still cleared.
                case 1: // Ringtone.
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification sound.
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound.
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Ignore invalid request code.
                    break;
            }
            // The sound was set synchronously, so nothing is left waiting for a result.
            pendingPermissionRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * maxAge is in milliseconds. A saved playlist older than this is reloaded, and 0 always
     * reloads. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.action.LOAD", null,
                this, Audio132575_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132575_playlist.json");
        // Set the playlist time-to-live, in milliseconds. If the playlist is older than this, reload it instead
        // of using a saved version. Set to zero to force a reload.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The file name must match the one used by expandPlaylist and savePlaylist, or the load
        // will not find the saved list.
        startService(intent);
    }

    /**
     * Finishes a track info fetch, whether or not it produced info. The dialog work is posted to
     * the handler, which belongs to the thread that built the activity, so it runs there whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Update our UI (even if the update failed, we want to remove the progress dialog).
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);
                    // Fill in the track info; empty parts are hidden by the dialog.
                    String shoutcastInfo;
                    // No info, or the empty marker, gives a dialog with the item title only and no
                    // shoutcast section.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        // Compose the shoutcast information.
                        String newline = System.getProperty("line.separator");
                        // A song title from the stream is added below the item title after two
                        // line separators. An empty one leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // Five lines in this order: online or offline status (any nonzero
                        // status counts as online), current and unique listeners, peak,
                        // maximum, and bitrate.
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank after a fetch, so onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new fetch always opens the description at the top. Only a restored dialog
                    // uses a saved scroll position.
                    trackInfoScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean goodHtml = isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * The same clickListener is passed with both the OK and Cancel labels, so every caller
     * branches on whichButton. The cancelListener is a separate callback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Callers pass an item URI. The result is true only for a non-null value different from
     * lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * The settings screen is started for result code 50. onActivityResult then checks the
     * permission again and continues with the storage permission, using the pending code and item
     * stored here.
     */
    private void requestSettingsPermissionThenSet(int requestCode, int item) {
        // Show a dialog that launches the ACTION_MANAGE_WRITE_SETTINGS screen so the user can
        // grant the permission.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI must be this app's own package, or the
                                // settings screen opens for a different app.
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;

                            // Declining, or any other button, clears the pending state, so
                            // returning from anywhere later does not set a sound.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate shows it again.
     */
    private void setStatusText(String message) {
        statusText = message;
        // The view is looked up lazily. playTrackAt and onStop clear titleView so the next call
        // finds the current view.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * The playlist index changes before the adapter is checked. With no adapter, or no item at
     * that index, the method returns with the index changed and nothing played.
     */
    private void playTrackAt(int item) {
        // Select the track.
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }

        // The track is looked up through the adapter, not the playlist. This relies on the adapter
        // showing the same list as playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter
                .getItem(item) : null);
        // A null audioService below also means nothing is played. Playback always needs the bind
        // from onStart to have connected first.
        if (selectedItem == null) {
            return;
        }
        // Play it.
        if (audioService != null) {
            // The service is given this list on every play, so a track index from another
            // activity's list is never applied to ours.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", item);
            startService(intent);
            // Reset the title view so we'll look it up again in the title setter.
            titleView = null;
            // Bind to the service so we can receive state updates.
            if (!serviceBound) {
                // The play intent doubles as the bind intent. serviceStartRequested keeps onStart
                // from issuing a second bind while this one is pending.
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in a fixed order: storage mounted, playlist present, index valid, not a live
     * stream, and ringtone only on a device with a phone. Each failure shows its own toast and
     * starts nothing.
     */
    private void setAsSound(int item, int soundType) {
        // Set the ringtone.
        // First make sure the external storage is mounted.
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (externalStorage) {
            if (playlist != null) {
                // Get the selected item.
                AudioItem selectedItem = playlist.isValidIndex(item) ? playlist
                        .getItem(item) : null;
                if (selectedItem != null) {
                    // Live streams have no file to copy, so they are rejected for all three sound
                    // types.
                    if (selectedItem.type.isLiveStream()) {
                        // Live streams can't be set as sounds, so show an error toast.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone. Notification and alarm sounds are still
                        // allowed on devices without one.
                        boolean blockedSoundType = !hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE);
                        if (blockedSoundType) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service that sets the sound.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist's asset folder and
                            // the RingtoneManager type. It reports back with RINGTONE_SET or ERROR
                            // broadcasts, received by SetRingtoneReceiver.
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    // Show a error that the user tried to select a nonexistent item.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Show a toast saying we can't set the sound without external storage.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other
     * value throws, so callers must pass one of these.
     */
    private String soundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Always returns "soundboard_event". The callers in this class store it but log with fixed
     * arguments.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Soundboard".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * The built playlist is handed over through the manager's static setPlaylist before the
     * service starts, so it has to be set first. The result comes back as a PLAYLIST_EXPANDED
     * broadcast, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start the playlist manager's expansion of the playlist from the resources.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio132575_PlaylistManager.class);
        // Create the playlist from our settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must stay equal to the one in onCreate, so a playlist built either way is
        // recognised as the same one.
        expander.id = "Audio132575/playlist_589630_617121_132575";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();
        Audio132575_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio132575_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio132575_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio132575_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio132575_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132575_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner started below is stopped by the EXPANDED broadcast or an ERROR_EXPANDING
        // status.
        startService(intent);

        // Show the refresh action, in the spinning state.
        updateRefreshAction();
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored. The play event is
     * logged even when playTrackAt finds no item.
     */
    @Override
    public final void onItemClick(int item) {
        if (item < 0) {
            return;
        }
        playTrackAt(item);
        String eventName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132575");
    }

    /**
     * Each menu item uses the action as its group id and the track index as its item id.
     * onContextItemSelected reads both back, so this pairing must not change. An invalid index
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int item) {
        // Create the context menu from the enabled sound actions.
        if (playlist != null) {
            if (playlist.isValidIndex(item)) {
                AudioItem selectedItem = playlist.getItem(item);
                // Set the header title so the user knows which item the selections apply to.
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The item index is the menu item ID, so the selection knows which item to act upon.
                if (ringtoneEnabled && hasTelephony()) {
                    // The ringtone action is offered only on devices with a phone, in step with
                    // the check in setAsSound.
                    menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, item, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132575_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the activity results.
        switch (requestCode) {
            // Code 50 is the settings screen started by requestSettingsPermissionThenSet. The
            // result code is ignored, and the permission itself is checked again.
            case 50: // Write settings permission screen.
                // Check the permission.
                if (canWriteSettings()) {
                    // Write settings is granted now, so the storage step runs next, which may ask
                    // for a second permission.
                    if ((pendingPermissionRequestCode != -1)
                            && (pendingPermissionItem != -1)) {
                        ensureStoragePermissionThenSet(
                                pendingPermissionRequestCode,
                                pendingPermissionItem);
                    }
                } else {
                    // Permission was still refused, so the pending request is dropped and no sound
                    // is set.
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        // Let the base class handle cleanup.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clicks on the transport controls and on the repeat and shuffle indicators. Play, pause and
     * stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Ensure our playlist is set for playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // Start the music through the service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of our list is resumed, or track 0 when there is no
                    // playlist.
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();

                    Analytics.logEvent("Soundboard", "Play", "Audio132575");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the music through the service.
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the music through the service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays our list, the service moves to the previous track.
                // Otherwise only the list's own selection moves and nothing plays.
                boolean isOurPlaylist = isPlayingOurPlaylist();
                if (isOurPlaylist) {
                    // Skip to the previous track in the playlist.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same rule as prev: the service advances only when it plays our list, otherwise
                // just the selection moves.
                boolean isOurPlaylist = isPlayingOurPlaylist();
                if (isOurPlaylist) {
                    // Skip to the next track in the playlist.
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Compute the toggled shuffle mode and its message; neither is applied.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode and display a message to that effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each step
                // is saved and shown in a toast by setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id is the action, as set in
     * onCreateTrackMenu. Groups this class does not know fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // -1 is the only id treated as no track. Index 0 is a valid track.
        if (index != -1) {
            handled = true;
            int menuGroup = item.getGroupId();
            // Group 6 opens progress dialog 3, and onPrepareDialog(3) starts the actual fetch for
            // pendingTrackItem.
            if (menuGroup == 6) {
                // Show the track info dialog for the specified track.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
            } else {
                // We have a context menu selection for a playlist item.
                Intent intent = null;
                int requestCode;
                switch (menuGroup) {
                    case 1: // Ringtone.
                        if (ringtoneEnabled) {
                            // The write settings permission is checked first. The storage
                            // permission follows either here or after the settings screen returns
                            // in onActivityResult.
                            if (!canWriteSettings()) {
                                requestSettingsPermissionThenSet(1, index);
                            } else {
                                ensureStoragePermissionThenSet(1, index);
                            }
                        }
                        break;

                    case 2: // Notification sound.
                        if (notificationEnabled) {
                            if (!canWriteSettings()) {
                                requestSettingsPermissionThenSet(2, index);
                            } else {
                                ensureStoragePermissionThenSet(2, index);
                            }
                        }
                        break;

                    case 3: // Alarm sound.
                        if (alarmEnabled) {
                            if (!canWriteSettings()) {
                                requestSettingsPermissionThenSet(3, index);
                            } else {
                                ensureStoragePermissionThenSet(3, index);
                            }
                        }
                        break;

                    case 4: // Share.
                        if (shareEnabled) {
                            String nowPlaying = "";
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist
                                        .getItem(index);
                                if (selectedItem != null) {
                                    // Share the selected item.
                                    nowPlaying = buildNowPlayingText(selectedItem);
                                    // An empty text falls back to a message naming the app, chosen
                                    // through appNameId.
                                    if (nowPlaying.length() == 0) {
                                        String appName = AppNames.getName(
                                                this, appNameId);
                                        nowPlaying = getString(
                                                R.string.listening_to,
                                                appName);
                                    }
                                    intent = new Intent(
                                            Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(
                                            Intent.EXTRA_TEXT,
                                            nowPlaying);
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            // If we have a valid intent, start the activity.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11: // Download Track.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist
                                    .getItem(index);
                            if (selectedItem != null) {
                                // Only downloadable tracks that aren't live streams.
                                if (selectedItem.isCacheable()
                                        && !selectedItem.type
                                        .isLiveStream()) {
                                    // The two PendingIntents get separate request codes. With
                                    // flags 0, a getService call with an equal intent and the same
                                    // code returns the existing PendingIntent with its old extras.
                                    requestCode = RequestCodes.next();
                                    Playlist currentList = this.playlist;
                                    String selectedTitle = selectedItem.title;

                                    // Set up the intent we'll use for autoplay.
                                    intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    // The play intent carries the track index, player type,
                                    // playlist id and manager prefix, so the track can be played
                                    // after the download even if this activity is gone.
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                    if (currentList != null) {
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                                currentList.id);
                                    }


                                    // The title is added only when non-empty; a null or empty
                                    // title sends no TITLE extra.
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio132575_PlaylistManager.getActionPrefix());
                                    if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", selectedTitle);
                                    }
                                    // Set up the intent for loading the playlist.
                                    Intent playlistLoadIntent = Audio132575_PlaylistManager.createLoadIntent(this,
                                            "Audio132575_playlist.json");
                                    // This load intent travels with the play intent, so the
                                    // playlist file can be loaded again before playback.
                                    PendingIntent playlistPendingIntent = PendingIntent.getService(
                                            this, RequestCodes.next(), playlistLoadIntent, 0);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                            playlistPendingIntent);

                                    // Set up the intent for playback.
                                    PendingIntent pendingIntent = PendingIntent.getService(
                                            this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service is called directly. Otherwise the
                                        // same download goes through a DOWNLOAD intent, with
                                        // autoplay on and the play PendingIntent attached.
                                        boolean hasCache = audioCacheService != null;
                                        if (hasCache) {
                                            // Download the track and play it afterwards.
                                            audioCacheService.download(selectedItem.uri, false, true,
                                                    pendingIntent);
                                        } else {
                                            // Start a service intent for downloading.
                                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
                                            // AUTOPLAY true is the only difference from the queue
                                            // action in group 12, which sends false and no
                                            // PendingIntent.
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        String eventName = getAnalyticsEventName();
                                        String label = getActivityTitleForAnalytics();
                                        Analytics.logEvent("Soundboard", "Play", "Audio132575");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    case 12: // Download Queue Track.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist
                                    .getItem(index);
                            if (selectedItem != null) {
                                // Only downloadable tracks that aren't live streams.
                                if (selectedItem.isCacheable()
                                        && !selectedItem.type
                                        .isLiveStream()) {
                                    // Queuing uses the same DOWNLOAD action as group 11 but
                                    // without autoplay. Items that are not cacheable, or that are
                                    // live streams, are skipped silently.
                                    boolean hasCache = audioCacheService != null;
                                    if (hasCache) {
                                        // Queue the track for download.
                                        audioCacheService.queueDownload(selectedItem.uri);
                                    } else {
                                        // Start a service intent for queuing.
                                        intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    case 13: // Cancel Download Track.
                        // Cancelling needs the bound cache service; there is no intent fallback,
                        // so nothing happens while unbound.
                        if ((this.playlist != null)
                                && (this.audioCacheService != null)) {
                            AudioItem selectedItem = this.playlist
                                    .getItem(index);
                            if (selectedItem != null) {
                                audioCacheService
                                        .cancelDownload(selectedItem.uri);
                            }
                        }
                        break;

                    // Online and offline play are handled the same way.
                    case 14: // Play Track Online.
                    case 15: // Play Track Offline.
                        playTrackAt(index);
                        String eventName = getAnalyticsEventName();
                        String label = getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio132575");
                        break;

                    // Pause and stop act only on the track the service is currently playing from
                    // our list. A menu entry for any other track does nothing.
                    case 16: // Pause
                        // Only if the selected track is the current track of the playing list.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17: // Stop
                        // Only if the selected track is the current track of the playing list.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // The position is reset in the player only for the current track of our list.
                    // The saved progress is reset for any track, as long as the cache service is
                    // bound.
                    case 18: // Seek/Progress Reset.
                        if ((audioService != null) && (playlist != null)) {
                            boolean reset = false;
                            if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && playlist.isCurrentIndex(index)) {
                                // Update both the service and the cache service.
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    String url = playlist.getUri(index);
                                    audioCacheService.setItemProgress(url, 0);
                                }
                                // reset stays false when the cache service is unbound and the
                                // track is not current, so the list is not redrawn for nothing.
                                reset = true;
                            } else {
                                // Reset only the cached progress when this item isn't playing.
                                if (audioCacheService != null) {
                                    String url = playlist.getUri(index);
                                    audioCacheService.setItemProgress(url, 0);
                                    reset = true;
                                }
                            }
                            // Refresh the display after a reset.
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19: // Delete Download Track.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist
                                    .getItem(index);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    // Start a service intent for deleting it.
                                    intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Only an unknown group returns false here. Every known group counts as
                    // handled, even when it did nothing.
                    default:
                        handled = false;
                        break;
                }
            }
        }
        // The base class sees the selection only when this method did not handle it.
        return (handled ? true : super.onContextItemSelected(item));
    }

    // Remainder is conventional Activity methods.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The views looked up below are expected to exist once the base onCreate returns.
        super.onCreate(savedInstanceState);

        // Create the broadcast manager we'll use for all local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio132575_activity_title);
        // recyclerView is assumed non-null from here on. Several methods call getAdapter on it
        // without checking.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if it is known that changes in content do not change
        // the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet looked up. The share text passes this index to AppNames.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // Restore the saved state; the track info is being restored if it was shown or being fetched.
        boolean restoringTrackInfo;
        // The track info counts as being restored if the dialog was showing or a fetch was in
        // progress. In either case the playlist load below is forced.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running is saved as GettingTrackInfo, so the item can be fetched
            // again after recreation.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A scroll position that was not saved starts at 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Read the auto-play request from the launching intent.
        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        autoPlayPending = false;
        // When the manager is not started, the playlist is loaded or built here. When it is
        // started, this only restores flags and the spinner state.
        if (!Audio132575_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio132575_track_types,
                    R.array.Audio132575_track_files);
            // An expandable playlist is loaded from its saved file with a maximum age of 86400000
            // ms, which is 24 hours. The age is 0, forcing a reload, when track info is being
            // shown or restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist; force a reload when the track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create a manual playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist.
                expander.id = "Audio132575/playlist_589630_617121_132575";
                expander = expander.withResources(this, R.array.Audio132575_track_files,
                        R.array.Audio132575_track_titles,
                        R.array.Audio132575_track_descriptions,
                        R.array.Audio132575_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // Set the shuffle and repeat modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.className = getClass().getName();
                // A non-expandable playlist is built synchronously, so the list can be filled
                // right away.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After a restore, playlistExpandable and needRefreshAction already came from the
            // saved state, so they are worked out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio132575_track_types,
                        R.array.Audio132575_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still working gets the spinner, or the request to start it once
            // the menu exists.
            if (Audio132575_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation we started with, so onPause can tell a rotation from leaving.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // savedRotation stays -1 if there is no display. onPause then sees a different rotation
        // and does not stop playback.
        if (display != null) {
            savedRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Their
     * contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // Progress while getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // With no task running this listener changes nothing. pendingTrackItem and the
                // dialog are cleared only together with a live task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task and clear the pending item.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        // The share and refresh items are inflated and then removed when they are not wanted.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share action in the toolbar, or remove it.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keep the refresh action only when it is needed.
        if (needRefreshAction) {
            // refreshMenuItem is only held while the refresh action is needed. updateRefreshAction
            // starts the spinner through it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (progressActive) {
                updateRefreshAction();
            }
        } else {
            // With no refresh item, updateRefreshAction only records progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Initialize the ad again.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped unless the instance is kept for a configuration change, so a rotation
     * does not interrupt the music.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && !retainingInstance) {
            // See if we're playing the music.
            boolean playing = audioService.isPlaying();
            if (playing) {
                // Stop the music through the service.
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Clean up any pending metadata task.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // A fetch in progress is not saved past destruction, because pendingTrackItem is cleared
        // here.
        pendingTrackItem = null;

        // Let go of the audio service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // There is always a toast here; this activity never moves to a current track.
            case R.id.goto_current_track:
                // Show that there is no place to go.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding, so refreshAdapter scrolls back to it
                // once the new list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio132575");
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                // The shuffle mode is not applied; the base class gets the item.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Both shuffle items are left unhandled and go to the base class.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle mode is not applied; the base class gets the item.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat items are handled only when there is a playlist; otherwise they go to
                // the base class. A null message means no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Start the stop.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // The service's now playing text is preferred. Its "no track" placeholder is
                // treated as empty.
                if ((audioService != null) && audioService.isActive()) {
                    // Share the service's now playing text.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    // If the current track is remote, append its URL.
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += selectedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is used, built the same
                    // way as the context menu share.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // We aren't playing anything, so share about the app.
                    String appName = AppNames.getName(this, appNameId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                // Build the intent and launch the activity.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                // The text is never empty at this point, because of the app name fallback above.
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The base class is asked only for items this method did not handle.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Playback stops when the activity pauses with the same rotation it started with. A changed
     * rotation means a configuration change, so the music keeps playing. retainingInstance is
     * cleared at the end, so it only covers the teardown it was set for.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop the music if we're playing and the screen wasn't rotated.
        if (audioService != null) {
            // Without a display, or with the rotation changed, playback continues.
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null) {
                    int nextRotation = display.getRotation();
                    if (savedRotation == nextRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Save the list position
        saveListPosition();

        // We're no longer retainingInstance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, and starts the fetch each time the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info.
                // Nothing is filled when the dialog is not meant to be showing, or when its view
                // was never inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Update the title.
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the no-title text instead of an empty line.
                    if (text != null) {
                        // If the track title is empty, show that there is no title.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        text.setText(title);
                    }
                    // Update the artist; if it's empty, hide it.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is shown only with non-empty text. Empty sections use
                    // GONE, so they leave no gap.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Update the album; if it's empty, hide it.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Update the year; if it's empty, hide it.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Update the shoutcast information; if it's empty, hide it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Update the description; if it's empty, hide it.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll to the scroll Y position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // ScrollView clamps scrollTo to the content size, so scrolling
                                // earlier could be cut short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                }
                break;

            case 3: // Progress while getting the track info.
                // Launch the task to get the metadata.
                final AudioItem item = pendingTrackItem;
                // The fetch starts only when there is a pending item. Without one an error task is
                // posted instead.
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A stream whose URI matches lastBadHtml is not read again. Its info is
                        // shown at once with no stream data.
                        if (isNewHtml(item.uri)) {
                            // Read the stream's status page.
                            pendingTrackItem = item;
                            AudioItemCallback getHTMLCallback = new AudioItemCallback(Audio132575.this, item);

                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(getHTMLCallback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // This stream's page could not be read before, so show the info without it.
                            showTrackInfo(item, TrackInfo2.empty());

                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback getMetadataCallback = new TrackInfoCallback(Audio132575.this, item);
                        if (item.isAsset()) {
                            // We have an asset item. Get the metadata for it.
                            AssetInfoTask metadataTask2 = new AssetInfoTask(getMetadataCallback);
                            metadataTask = metadataTask2;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty asset folder is put in front of the item path. For
                                // example, folder "sounds" and item "a.mp3" give "sounds/a.mp3".
                                if (assetFolder != null) {
                                    if (!"".equals(assetFolder)) {
                                        assetPath = assetFolder + "/" + assetPath;
                                    }
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                metadataTask2.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch state is cleared here
                                // and the reset task is posted, because no callback will come.
                                ioe.printStackTrace();
                                // Clear the task and report the failure.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // We have a URI item. Get the metadata for it.
                            StreamInfoTask metadataTask2 = new StreamInfoTask(getMetadataCallback);
                            metadataTask = metadataTask2;
                            metadataTask2.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Handle any failure.
                    if (handler != null) {
                        // No pending item, for example after a cancel, reports an error instead of
                        // leaving the progress dialog open.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu item that matches the saved repeat mode, every time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the sub-menu item of the current repeat mode.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // See what the repeat mode is set to and select the corresponding menu item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemid;
                switch (repeatMode) {
                    case OFF:
                    // Any mode not listed falls back to showing off.
                    default:
                        menuItemid = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemid = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemid = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuItemid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int item = -1;
        switch (requestCode) {
            // grantResults can be empty when the request was interrupted. That counts as refused,
            // and no sound is set.
            case 1: // Ringtone.
                // If external storage is now enabled, try setting the ringtone again.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    item = pendingPermissionItem;
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound.
                // If external storage is now enabled, try setting the notification sound again.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    item = pendingPermissionItem;
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound.
                // If external storage is now enabled, try setting the alarm sound again.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    item = pendingPermissionItem;
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed on to the base class.
        pendingPermissionRequestCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is picked up again on restart. A status of EXPANDED expands
        // again, SAVED loads with a 24 hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            // Continue the playlist manager's work from where it is.
            AdManager.refresh();
            PlaylistStatus status = Audio132575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs after onStop and before onDestroy on a configuration change, so onDestroy and
     * onUserLeaveHint see retainingInstance as true.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The instance is being kept for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save our state information.
        if (pendingTrackItem != null) {
            // We were loading the track info, so reload it after restoring.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Save the stream page that could not be read.
        outState.putString("LastBad7Html", lastBadHtml);
        // The keys written here must match the ones read in onCreate, including "LastBad7Html" as
        // spelled.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live only while the dialog is showing. Otherwise no value is
        // written, and a restore starts at 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Save the current scroll position so we can restore it.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Store the track info strings.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store whether we need the refresh action, and whether we are showing the progress indicator.
        outState.putBoolean("StartProgressWhenActionReady",
                progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Store whether the playlist is managed by the playlist manager.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Store the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service and registers the three local receivers. onStop undoes each of these,
     * so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect on return.
        streamMode = PodcastPreferences.getPlayerType(this);


        // Bind to the soundboard service.
        if (!serviceBound && !serviceStartRequested) {
            // Set before bindService, because the connection arrives asynchronously and onStart
            // could otherwise bind twice.
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up our audio service receiver.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver tells apart. An action added
            // here also needs a branch there.
            IntentFilter updateIntentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            updateIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            updateIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            updateIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, updateIntentFilter);
            }
        }

        // Set up our "ringtone set" receiver.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Set up our playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    /**
     * Saves a manager-handled playlist that is not yet saved, cancels the cache sync, unbinds and
     * unregisters. Every resource acquired in onStart is released here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save our playlist if the playlist manager manages it.
        if (playlistExpandable) {
            // The manager's saved flag prevents writing the same playlist again on every stop.
            if (!Audio132575_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to the service, remove ourselves from being a client.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared only together with the unbind, so the next onStart binds again.
            serviceStartRequested = false;
        }
        // Stop receiving the updates.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Stop the refresh animation.
        hideRefreshAction();


    }

    /**
     * -1 means no color was found, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Leaving the activity, for example with the home key, stops playback unless the instance is
     * kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            // Stop the music unless the instance is kept for a configuration change.
            if (!retainingInstance) {
                // See if we're playing the music.
                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Stop the music.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime check for write settings, so it always counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks the ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * False for a null or empty name, or when the cache service is unbound. The path is resolved
     * by the cache service.
     */
    private boolean cachedFileExists(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Before the menu exists, progressActive records the request, and onCreateOptionsMenu starts
     * the spinner once the item is found.
     */
    private void updateRefreshAction() {
        // Start the refresh action animation if the action is visible; else remember to start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshAction() {
        // Stop the refresh action animation if possible.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared, even without a menu item, so a later onCreateOptionsMenu does not
        // restart the spinner.
        progressActive = false;
    }

    /**
     * The playlist goes through the manager's static setPlaylist before the service starts, so the
     * manager saves this list.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save our playlist.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.action.SAVE", null,
                this, Audio132575_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132575_playlist.json");
        Audio132575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first fully visible row is saved in this activity's preferences. refreshAdapter scrolls
     * back to it.
     */
    private void saveListPosition() {
        // Save the top list position, so the list can be scrolled back to it.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and playing a list that isSamePlaylist treats as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The new mode goes to the service, the playlist and the shared preferences. Later lists read
     * it back through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Change the repeat mode and save it in the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by its enum name and read back with valueOf. Renaming a
                // RepeatMode constant makes stored values unreadable.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // One toast is reused, so quick repeated taps replace its text instead of stacking
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Receives the results of SetRingtoneService; both results are ignored here.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Receives the playlist manager's load, expand, save and error broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the playlist and line it up with the service. NOT_LOADED
         * starts an expansion, and ERROR may stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // See if we have a new playlist.
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. When true, audioService was non-null.
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored repeat and shuffle modes override the ones in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio132575_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The labeled break leaves only this block. A list the service does not
                    // recognise still reaches refreshAdapter and savePlaylist.
                    inlinePlaylistSync:              if ((audioService != null) && (playlist != null)) {
                        // Find the service's current track within the new list.
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            // For identical lists no index work is needed. Only the player type is
                            // copied below.
                            if (!serviceList
                                    .matches(playlist)) {
                                // See if the lists even match; if not, leave the service alone.
                                if (!serviceList
                                        .isSamePlaylist(playlist)) {
                                    break inlinePlaylistSync;
                                }
                                // Keep the service's index if it still points at its current item.
                                int serviceIndex = serviceList
                                        .getCurrentIndex();
                                // The service's index is kept only if it still points at the
                                // service's current item.
                                boolean serviceIndexValid = ((serviceIndex != -1)
                                        && AudioItem.areSame(serviceList
                                        .getItem(serviceIndex), audioService.getCurrentItem()));
                                if (!serviceIndexValid) {
                                    // Find the current item in the list (either by item or URL).
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        // The current item is searched for by item first, and by
                                        // URI when that finds nothing.
                                        serviceIndex = playlist.indexOf(currentItem);
                                        if (serviceIndex == -1) {
                                            serviceIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        serviceIndex = -1;
                                    }
                                }
                                // Update the index going forward.
                                if (playlist.isValidIndex(serviceIndex)) {
                                    // An index not found (-1) leaves the new list's own current
                                    // index unchanged.
                                    playlist.setCurrentIndex(serviceIndex);
                                }
                            }
                            // Copied before the service gets the list, so the service's player
                            // type carries over to the new list.
                            playlist.playbackPosition = audioService.getPlaybackPosition();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    // Update our display to show the saved selection.
                    refreshAdapter();
                    // A loaded list is saved again at once. The EXPANDED branch below does not do
                    // this, because the manager saves after expanding.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist not loaded. Start a playlist expansion.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio132575_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlinePlaylistSync:              if ((audioService != null) && (playlist != null)) {
                        // Find the service's current track within the new list.
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList
                                    .matches(playlist)) {
                                // See if the lists even match; if not, leave the service alone.
                                if (!serviceList
                                        .isSamePlaylist(playlist)) {
                                    break inlinePlaylistSync;
                                }
                                // Keep the service's index if it still points at its current item.
                                int serviceIndex = serviceList
                                        .getCurrentIndex();
                                boolean serviceIndexValid = ((serviceIndex != -1)
                                        && AudioItem.areSame(serviceList
                                        .getItem(serviceIndex), audioService.getCurrentItem()));
                                if (!serviceIndexValid) {
                                    // Find the current item in the list (either by item or URL).
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        serviceIndex = playlist.indexOf(currentItem);
                                        if (serviceIndex == -1) {
                                            serviceIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        serviceIndex = -1;
                                    }
                                }
                                // Update the index going forward.
                                if (playlist.isValidIndex(serviceIndex)) {
                                    playlist.setCurrentIndex(serviceIndex);
                                }
                            }
                            playlist.playbackPosition = audioService.getPlaybackPosition();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    // Update our display to show the saved selection.
                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner started by expandPlaylist stops here on success.
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Let the refresh progress icon stop spinning.
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only expansion failures stop the spinner. Load and save errors leave the
                        // spinner state as it is.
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

    // Receiver for audio cache service broadcasts; it does nothing here.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // A background task that brings the cache states of the playlist items up to date.
    final class CacheSyncTask extends AsyncTask {
        Audio132575 owner;

        /**
         * Brings cache states in line with the files on storage and the player. The loop checks
         * isCancelled before each item, so a cancel in onStop ends it between items.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist ownerPlaylist = owner.playlist;
            boolean itemsChanged = false;
            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                // Both network and storage states are read once per run, not per item.
                boolean storageUsable = NetworkState.isWifi();
                boolean wifi = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // The service's current item only counts when it plays our playlist.
                    boolean livePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, no item counts as current.
                    // isCurrentItem is only used together with livePlaylist.
                    AudioItem currentItem = livePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemSource = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(itemSource)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemSource);
                                // A pinned item is unpinned when storage is unusable or its file
                                // is gone.
                                if (cacheItem.saved) {
                                    // Unpin the item if its saved file is no longer usable.
                                    if (!(storageUsable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(itemSource, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Update the item from DOWNLOADED to saved or NONE.
                                    if (storageUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(itemSource, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemSource,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is started only on Wifi, and only when it is
                                // cacheable and not a live stream.
                                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // The item is queued and we have a Wifi connection, so start the download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!livePlaylist || !isCurrentItem)) {
                                    // This item is no longer the one being played.
                                    owner.audioCacheService.setItemStatus(itemSource,
                                            CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            if (livePlaylist && isCurrentItem) {
                                // Mark the service's current item with the player state.
                                CacheItem.CacheState state;
                                // The current item of our list is marked STREAMING or PLAYING
                                // while playing, and PAUSED while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache state.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(itemSource, state);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Player states are left as they
                    // are.
                    int count = owner.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemSource = item.uri;
                            if (owner.audioCacheService.hasItem(itemSource)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemSource);
                                if (cacheItem.saved) {
                                    if (storageUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemSaved(itemSource, false);
                                } else {
                                    // Unpinned items other than DOWNLOADED are left alone, and
                                    // itemsChanged stays as it was for them.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(itemSource, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemSource,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always a Boolean, as doInBackground returns.
            boolean itemsChanged = ((Boolean) result).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && itemsChanged && (owner.recyclerView != null)) {
                // Update the recycler view to refresh the items we've changed the status of.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * saved row and starts any requested auto play.
     */
    private void refreshAdapter() {
        // Bind the playlist to the list.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio132575));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore our saved position.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A row index that was never saved scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle initial playback of an item, if we're auto-selecting music to play.
        if (this.playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
            // Auto play starts only when the service is stopped, or paused on another list, so a
            // track already running from our list is not interrupted.
            boolean servicePlaying = ((audioService.isStopped()) || (audioService
                    .isPaused() && !isCurrentPlaylist));
            if (servicePlaying) {
                playTrackAt(autoPlayTrack);
            }
            // The request is cleared even when playback was not started.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
            boolean servicePlaying = ((audioService.isStopped()) || (audioService
                    .isPaused() && !isCurrentPlaylist));
            if (servicePlaying) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only from the two auto play branches. Both clear the pending flag.
        autoPlayPending = false;
    }

    /**
     * The saved name decides the mode, and OFF is the default when nothing is saved. The playlist
     * and service are consulted only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Pull it from the preferences, else from the playlist or the service.
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null);
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // A broadcast receiver for audio service updates.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the action that was attached to the intent.
            String action = intent.getAction();

            // Ignore any updates we get while another playlist is playing.
            boolean useThisIntent = isPlayingOurPlaylist();
            // Updates are ignored unless the service plays our list, so another activity's
            // playback does not change this screen.
            if (!useThisIntent) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing position is treated as 0.
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Display the error message.
                String statusText = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                // An error message replaces the title text and is saved as the status text for
                // recreation.
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }
}
