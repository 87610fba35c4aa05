/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * with extra actions to set a track as ringtone, notification or alarm sound, share it, cache it
 * and show its track info. onStart binds to SoundboardService and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service broadcasts reach the activity
 * only between those calls. The playlist is either built straight from resource arrays or obtained
 * from Audio235781_PlaylistManager, which answers LOAD and EXPAND requests with broadcasts that
 * replace the playlist field and push it to the service. Setting a sound passes through the
 * pending permission fields, possibly the system write-settings screen and a storage permission
 * prompt before SetRingtoneService is started. The playlist field, the service reference and the
 * adapter are shared by all of these paths, so handlers check them for null before use.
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
 * Serves as the adapter's item-click and context-menu listener and as the click handler for the
 * transport buttons, so the adapter and the layout report user actions back into the methods
 * below.
 */
public class Audio235781 extends AndromoActivity implements
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener,
        View.OnClickListener {

    /**
     * Carries the in-app broadcasts; all three receivers below are registered on it in onStart and
     * removed from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only while registered: onStart creates and registers it when it is null, and onStop
     * unregisters it and sets it back to null, which keeps a repeated onStart from registering a
     * second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set by cacheConnection when the cache service connects; callers check it for null, and
     * several context menu actions fall back to sending intents to AudioCacheService when it is
     * absent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private PlaylistLoader playlistLoader;
    /**
     * The list the adapter shows; null until one of the creation paths supplies it, then replaced
     * wholesale by playlist-manager broadcasts or by playerConnection when the service already
     * holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * (reset to -1) once a play attempt is made in playerConnection or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests playing index 0 when no explicit index is set; cleared by the same code that
     * consumes autoPlayTrackIndex.
     */
    private boolean pendingAutoPlay;
    /**
     * Reference to the RecyclerView that shows the list of tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * The RecyclerView layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change from a real exit and leave playback running
     * across it.
     */
    private boolean retainingInstance;

    /**
     * If true, the playlist can be expanded from the track resources.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action from the options menu, or null before the menu exists or after the action
     * was removed; while it is null, startRefreshProgress records its request in
     * refreshProgressActive instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * If true, we need to display a refresh progress indicator when
     * the options menu gets created.
     */
    private boolean refreshProgressActive;

    /**
     * If true, we need to display a refresh action button.
     */
    private boolean needRefreshAction;

    private static boolean sShowDefault = true;
    /**
     * Answers isParentReachable; static, so every instance of the activity shares one checker.
     */
    private static AndromoActivity.ParentChecker sParentHelper =
            new AndromoActivity.ParentChecker();

    /**
     * If true, show the share action item.
     */
    private boolean shareActionVisible = false;

    /**
     * The toolbar background color reported by the swatch.
     */
    private int toolbarColor;

    /** Index passed to AppNames when building the share text. */
    int appNameId;
    {
        // -1 marks that no app name has been chosen yet; onCreate replaces it with
        // AppNames.getDefaultIndex, and the share fallbacks pass it to AppNames.getName.
        appNameId = -1;
    }

    // Pending permission request (ringtone type) and the list index it applies to.
    private int pendingPermissionRequest = -1;
    /**
     * Both stay -1 when nothing is pending. They carry the chosen type and row across the
     * permission prompt or the trip to the system write-settings screen, and are reset to -1 on
     * the grant, deny and cancel paths.
     */
    private int pendingPermissionIndex = -1;

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType;
    {
        // STREAM holds only until onStart replaces it with the value from
        // PodcastPreferences.getPlayerType.
        playerType = PlayerType.STREAM;
    }

    /**
     * The bound audio service, or null if not connected.
     */
    private AudioService audioService;

    /** A toast, for displaying brief status messages. */
    private Toast toast = null;

    private int defaultFlagA = -536870913;
    private int defaultFlagB = -536870913;

    /**
     * True if we're binding to AudioService.
     */
    private boolean serviceBinding = false;
    /**
     * True if we're bound to AudioService.
     */
    private boolean serviceBound = false;

    /**
     * These four switches decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs isPhoneDevice to be true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    /**
     * Reconciles the activity's playlist with the player service's when the service connects, then
     * carries out any auto-play that was waiting for the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The null check below covers the case where serviceRef yields no service, leaving
            // audioService null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a different non-empty playlist, neither side's playlist
                // changes and only the auto-play step below runs.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has a playlist and it is the same playlist we have.
                        // The only type of playlist sync that will work here is copying everything
                        // from the service.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist. Copy ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is repeated here because the intent may ask for it before the service
                // is connected; playTrackAt returns early while audioService is null, so this
                // callback is where a waiting request finally plays.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; the cache sync task and several context menu actions
     * use the service reference it stores.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio235781_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces the field,
     * takes the current repeat and shuffle modes and is pushed to the service and the list, while
     * a failed load falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String LOADED =
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String NOT_LOADED =
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String SAVED =
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String EXPANDED =
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR =
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.ERROR";

            final String STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
            if (LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so isSamePlaylist compares
                // against the list that was showing; true when the service has no playlist or is
                // playing that list. The modes are read before the swap too, because getRepeatMode
                // can fall back to the current playlist's mode.
                final boolean playIfReady =
                        audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio235781_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED branch saves; expandPlaylist already asks for a save through
                    // the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    // Hands the new list to the service when it had none or was playing the
                    // previous copy of this list, so the service follows the reload.
                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (NOT_LOADED.equals(action)) {
                // We were unable to load the saved playlist, so expand it from the resources.
                expandPlaylist();
            } else if (EXPANDED.equals(action)) {
                final boolean playIfReady =
                        audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio235781_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh indicator started by expandPlaylist ends either here or on an
                // ERROR_EXPANDING status below.
                stopRefreshProgress();
            } else if (SAVED.equals(action)) {

            } else if (ERROR.equals(action)) {
                final String statusStr = intent.getStringExtra(STATUS);
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant; of the listed statuses only ERROR_EXPANDING changes
                    // anything, by ending the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the list and the seek bar from the audio service's broadcasts, ignoring every one of
     * them unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Discard intent if this isn't the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int playerTypeValue = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // Every row is rebound rather than working out which one a state change affected.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, so position broadcasts arriving then look it
                // up again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The extra defaults to 0, so a broadcast without it moves the bar to the
                    // start and shows the time formatted from 0.
                    int position = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this broadcast.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for this broadcast.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // The error text replaces the title line and is kept in statusText, so it is
                    // written to the saved state and shown again after recreation.
                    setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes need no handling here.
        }
    }

    /**
     * Asynchronously check the cache against the current audio playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are checked; doInBackground reads its fields
         * from the background thread.
         */
        Audio235781 owner;

        /**
         * Walks the playlist and reconciles each cache entry's state with the files on disk and
         * with the player, returning whether anything changed so onPostExecute knows to rebind the
         * list. Each loop stops early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... voidParams) {
            boolean needNotify = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The first flag, from NetworkState.isWifi, must be true for a cached file to
                // count as present; the second, from NetworkState.isConnected, must be true for a
                // QUEUED entry to be handed back to the download queue.
                final boolean canReadExtStorage = NetworkState.isWifi();
                final boolean wifi = NetworkState.isConnected();
                final boolean isPlayingCurrent;
                final AudioItem currentItem;
                if (owner.audioService != null) {
                    isPlayingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isPlayingCurrent) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // isPlayingCurrent is false in this case, which on its own keeps every row
                        // from being treated as the playing one below.
                        currentItem = AudioItem.empty();
                    }

                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // Check to make sure the cached item isn't missing its file.
                            if (cacheItem.saved) {
                                if (!(canReadExtStorage &&
                                        owner.hasCachedFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemSaved(uri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canReadExtStorage &&
                                        owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are requeued only while connected and only for
                            // cacheable items that are not live streams; entries left in PLAYING
                            // or STREAMING for a track the service is not playing from this list
                            // are set to STOPPED.
                            if (wifi && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingCurrent || !isCurrentItem) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }
                        }
                        // Runs whether or not the item had a cache entry, so the playing track
                        // gets its status from the live service state; a player that is neither
                        // playing nor paused changes nothing here.
                        if (isPlayingCurrent && isCurrentItem) {
                            // This the one we're playing, so set it to either PLAYING
                            // or STREAMING, whichever's correct.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                }
                                needNotify = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded file checks run;
                    // playback states are left as they are.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // Check to make sure the cached item isn't missing its file.
                            if (cacheItem.saved) {
                                if (!(canReadExtStorage &&
                                        owner.hasCachedFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemSaved(uri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canReadExtStorage &&
                                        owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(needNotify);
        }

        /**
         * Runs on the UI thread; the adapter is rebound only when some entry changed and the task
         * was not cancelled.
         */
        @Override protected void onPostExecute(Boolean needNotify) {
            if (isCancelled()) {
                // Task was cancelled. Do nothing.
            } else if (needNotify && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled() {
            // Task was cancelled. Do nothing.
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Returns a "listening to" string describing this audio item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts and the parentheses when
        // all three are empty. Example: title Hit, no album, artist Crew, no year gives "Hit
        // (Crew)"; with no album, artist or year it is just "Hit".
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            desc += artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else if (hasYear) {
                            desc += year;
                        }
                    }
                    desc += ")";
                } else {
                    desc = title;
                }

                // Shareable items get their uri appended after a space, so the shared text carries
                // the track's address.
                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, desc stays empty and only
                // the listening_to wrapper text remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return "" + getString(R.string.listening_to, desc);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The
     * permission is checked again instead of relying on resultCode, and on success the stored type
     * and row continue through requestAndSetRingtone, which may still ask for storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestAndSetRingtone(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then asks the user before opening the system write-settings page for
     * this package; the answer comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {

        String message;

        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Anything but the positive button drops the pending request, so a later
                // onActivityResult has nothing to resume.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the settings page.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * The request code is the type passed to requestPermissions, 1, 2 or 3. Type 3 is passed on as
     * 4, the value getTypeLabel labels as an alarm sound, while 1 and 2 pass through unchanged.
     * The row comes from pendingPermissionIndex, which must still hold the position chosen before
     * the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset whatever the outcome, including request codes handed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE action starts the
     * manager, with Audio235781_playlist.json as the file name extra.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.SAVE",
                null,
                this,
                Audio235781_PlaylistManager.class);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio235781_playlist.json");
        Audio235781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 (24
     * × 60 × 60 × 1000 ms, one day) or 0 as the age limit.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {

        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.LOAD",
                null,
                this,
                Audio235781_PlaylistManager.class);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio235781_playlist.json");
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A skeleton playlist
     * with id, source, modes and class name is published first, and the intent carries the four
     * resource array ids, the file name and the save-after-expanding flag. The reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either one ends the refresh indicator started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio235781_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio235781/playlist_589630_617121_235781";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio235781_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio235781_track_files);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio235781_track_titles);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio235781_track_descriptions);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio235781_track_types);
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio235781_playlist.json");

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows progress by expanding the refresh item's action view; before onCreateOptionsMenu has
     * created that item, the request is recorded in refreshProgressActive and replayed there.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // can't do anything with it, since it hasn't been created yet
            // we will check this flag later, when we create the menu item
            refreshProgressActive = true;
        }
    }

    /**
     * Also clears the recorded request, so a menu created later does not start showing progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row and performs any auto-play
     * that is waiting for a playlist.
     */
    private void refreshPlaylistView() {
        // If the RecyclerView hasn't been created, we need to bail
        if (recyclerView == null) {
            return;
        }
        // If the RecyclerView hasn't been initialized, we need to do that first
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio235781
                    )
            );
        } else {
            // If the RecyclerView exists, update its playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the scroll position if possible.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // If auto-play has been requested, and we have a valid playlist, we need to start
        // playing the track at the given index.
        if (playlist != null && audioService != null) {
            // Auto-play takes over only a stopped service, or a paused one that holds a different
            // playlist, so a paused track from this playlist is left alone. The explicit index is
            // consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, the method ends before touching pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service already holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is handed to the service directly, with no
            // index or position carried over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches neither the current field nor the new list, the
                // method returns without handing anything to the service, which keeps its own
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: after a reload, index 3 holds another item,
                    // the current item is found at 5, so the new list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1, or an index past the end of the new list, fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied whenever the service had a playlist, so the handed-over track resumes
                // where the service was.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this activity; broadcast
     * handling and the prev and next buttons use it to decide whether the service or the local
     * list should act.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Supplies the shuffle mode for expanded, built and reloaded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes. getString returns the
     * OFF name when the key is absent, so the stored or default value is used whenever the
     * preferences object exists, and valueOf throws IllegalArgumentException for a stored name
     * that is not a RepeatMode constant. The fallbacks below are reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeStr = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode != null) {
            // We got the repeat mode from the preferences, so we can use this
            // for the playlist view.
            return repeatMode;
        }
        // We were unable to retrieve the repeat mode from the preferences.
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, is saved as 0 so
     * refreshPlaylistView scrolls to the top.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    ed.commit();
                }
            }
        }
    }

    /**
     * Marks the index current in the local playlist, then asks the service to play it. Nothing is
     * sent unless the adapter has an item at that index and the service is connected; the service
     * is given the playlist first so TRACK_INDEX refers to the same list.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = adapter.getItem(index);
        }
        if (newItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent svcIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        svcIntent.putExtra(
                "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);

        startService(svcIntent);

        // Cleared so the next setStatusText looks the title view up again.
        titleView = null;
        // If the connection was lost, binding again with the same intent restores audioService,
        // and playerConnection then also runs any waiting auto-play.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the sound once the storage permission is granted, asking for it first if needed.
     */
    private void requestAndSetRingtone(final int type, int index) {

        // The request is recorded first so the permission callback and the rationale dialog can
        // finish it. Without the storage permission, a rationale dialog is shown when the platform
        // asks for one, otherwise the permission is requested with type as the request code; in
        // both cases the sound is set later in onRequestPermissionsResult.
        final String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
        String message;

        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, perm)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                message = getString(
                        R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals type here, so the request
                                // code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio235781.this,
                                        new String[] {perm}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {perm}, type);
            return;
        }
        // With the permission already held the sound is set at once; type 3 becomes 4 as in
        // onRequestPermissionsResult, and any other type is ignored.
        switch(type) {
            case 1:
                setSoundAsType(index, 1);
                break;
            case 2:
                setSoundAsType(index, 2);
                break;
            case 3:
                setSoundAsType(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio235781");
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the local playlist and stores it as REPEAT_MODE, the key
     * getRepeatMode reads, so the choice outlives the activity. One toast object is reused, so
     * rapid taps replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * A null or empty file name, or no cache service, counts as absent; otherwise the service
     * turns the name into a path and the file's existence decides.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * No telephony service at all is treated as a phone; only PHONE_TYPE_NONE rules the device
     * out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order (external storage mounted, playlist present, valid index with an
     * item, not a live stream, ringtone only on a phone) and each failure shows a long toast and
     * returns. After all pass, SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setSoundAsType(int index, int type) {

        // Is the external storage mounted?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Is it streaming?
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone is pointless on a device that can't receive calls.
        if (!isPhoneDevice() && type == 1) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps 4, 2 and 1 to the alarm, notification and ringtone labels and throws for any other
     * value, so callers must pass 4 for alarms, not the context menu's type 3.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 1:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The last stream url whose metadata query failed with -3 or -1; it is written to and read
     * from the saved state under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * False for null or for the remembered failing url, which makes onPrepareDialog show empty
     * info instead of starting another stream query.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used to post UI work from the track info callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Pending TrackInfo asynchronous metadata retrieval task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Pending TrackInfo dialog view.
     */
    private View trackInfoView;
    /**
     * Pending TrackInfo dialog title.
     */
    String trackInfoTitle;
    /**
     * Pending TrackInfo dialog album.
     */
    String trackInfoAlbum;
    /**
     * Pending TrackInfo dialog artist.
     */
    String trackInfoArtist;
    /**
     * Pending TrackInfo dialog year.
     */
    String trackInfoYear;
    /**
     * Pending TrackInfo dialog shoutcast metadata.
     */
    String trackInfoShoutcast;
    /**
     * Pending TrackInfo dialog description.
     */
    String trackInfoDescription;
    /**
     * Pending TrackInfo dialog scroll position.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog should be up; read back from the saved state, and cleared
     * by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. Kept here because the dialog may get
     * dismissed and re-displayed when the user rotates the phone.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Called when a metadata fetch finishes. It clears the pending task and item at once and does
     * the UI work on the handler: progress dialog 3 is removed, the text fields are filled, and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // Compared by identity with TrackInfo2.empty(), which the failure paths pass
                    // in.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the item title and the song title are separated by a
                        // blank line, for example "Radio", a blank line, then "Tune"; the stream
                        // block lists online status, listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoTitle = (info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle() : item.title);
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly shown dialog starts at the top; a saved offset applies only when
                    // the dialog is restored after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each run flips titleBlinkState and shows or hides the current time view, so repeated runs
     * make it blink; nothing happens until that view has been looked up.
     */
    BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /* Title blinking controller */

    private boolean titleBlinkState = false;

    /* Seek bar controller */

    private SeekBar seekBar;
    /**
     * Moves the seek bar to the service's position and re-posts itself every 1000 ms while
     * playing, so the updates stop on their own once playback pauses or ends. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Rotation at creation time, compared in onPause; -1 until onCreate reads the display.
     */
    private int displayRotation = -1;

    /**
     * The view is looked up lazily because the field starts out null and is not set elsewhere.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is kept in statusText even when the view is not found, so onSaveInstanceState can
     * still store it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Handles the transport controls. Play hands the playlist to the service and starts its
     * current index (0 without a playlist); pause and stop go straight to the service; prev and
     * next use the service only when it plays this playlist and otherwise move the local current
     * index and rebind the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
     * toast for each.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio235781");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return "" + getString(R.string.Audio235781_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "" + "Soundboard";
    }

    /**
     * -1 means the swatch gave no background color, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        final int NOT_SET = -1;
        if (backgroundColor != NOT_SET) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    /**
     * Sets up the list, restores track-info and refresh state from savedInstanceState, reads the
     * auto-play index from the intent, then takes one of three playlist paths: wait for a load or
     * expansion already running in the manager, load the saved file when the playlist is
     * expandable, or build the playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio235781_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change
        // the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean needToFetchTracks = false;
        if (savedInstanceState != null) {
            boolean wasShowingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrack;
            needToFetchTracks = wasShowingTrack;
            // Restores the failing stream url, so a recreated activity does not query that stream
            // again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An interrupted track-info fetch counts as work to resume, which also makes the load
            // request below pass 0 rather than one day as the age limit.
            if (pendingTrackInfoItem != null) {
                needToFetchTracks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent localIntent = getIntent();
        if (localIntent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            int index = localIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrackIndex = index;
            localIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. Expandability is computed only on a fresh start,
        // since a restored instance already read it from the bundle.
        if (Audio235781_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio235781_track_types,
                        R.array.Audio235781_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio235781_PlaylistManager.isExpanding(this)) {
                // The playlist manager is going to respond with some news about the playlist.
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio235781_track_types,
                    R.array.Audio235781_track_files
            );
            if (playlistExpandable) {
                long maxAge = 0L;
                needRefreshAction = true;
                // A plain start accepts a saved playlist up to one day old (86400000 ms); when
                // track info is being shown or fetched, 0 is passed instead.
                if (!showingTrackInfo && !needToFetchTracks) {
                    maxAge = 86400000L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio235781/playlist_589630_617121_235781";

                expander = expander.withResources(
                        this,
                        R.array.Audio235781_track_files,
                        R.array.Audio235781_track_titles,
                        R.array.Audio235781_track_descriptions,
                        R.array.Audio235781_track_types
                );
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys then adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Recorded so onPause can tell whether the screen turned before the pause.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel listeners clear showingTrackInfo;
     * dialog 3 is the indeterminate progress shown while metadata is fetched, and cancelling it
     * cancels the task and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.
                        from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields each time it is shown; for dialog 3,
     * starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackInfoTitle;
                TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    trackTitleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider line and text only when its string is non-empty, and sets all three to
                // GONE otherwise so no blank space is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView castView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (castView != null) {
                        castView.setText(trackInfoShoutcast);
                        castView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (castView != null) {
                        castView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descHeadingView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descHeadingView != null) {
                        descHeadingView.setText(trackInfoDescription);
                        descHeadingView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query stream metadata unless their url failed before; other items read
            // their tags through AssetInfoTask for bundled assets or StreamInfoTask otherwise,
            // with Audio235781TrackInfoListener receiving the result.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }

                        };
                        // Run the task in a separate thread to wait for metadata.
                        StreamInfoTask2 task =
                                new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener ret = new Audio235781TrackInfoListener(this, item);

                    boolean asset = item.isAsset();
                    if (asset) {
                        AssetInfoTask task = new AssetInfoTask(ret);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when it is non-empty, for
                            // example folder sounds and uri boom.mp3 give sounds/boom.mp3.
                            String trackPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(ret);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to SoundboardService with BIND_AUTO_CREATE unless already bound or binding;
     * serviceBinding blocks a second bind while the first is still connecting. The three receivers
     * are registered afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent(
                    "com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            svcIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when we're going to the background. Stops playback unless the screen is only
     * being rotated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                final Display display =
                        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int orientation = display.getRotation();
                    // Example: created at rotation 0 and still at 0 here means a real departure,
                    // so playback stops; a value of 1 here means the screen turned, and the
                    // recreated activity keeps the sound going.
                    if (displayRotation == orientation) {
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        // Saved here so the next refreshPlaylistView scrolls back to this row.
        saveListIndex();
        // Reset so that only a retain request after this pause counts in onDestroy.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change before onDestroy, which then skips stopping
        // playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here must match those read in onCreate; the parcelable item lets a fetch
        // interrupted by recreation start again.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Taken from the live scroll view, so the restored dialog reopens at the same
                // offset.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding, so two requests do not overlap.
        if (playlistExpandable) {
            if (!Audio235781_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Pairs with the bind in onStart; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // at this point, the title view is gone.
        titleView = null;

        // at this point, the seek bar is gone.
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops playback on a real exit; during a configuration change retainingInstance is true
        // and the track keeps playing. Any metadata task is cancelled and the service reference
        // dropped.
        if (audioService != null) {
            if (!retainingInstance) {
                // stop playing when leaving the activity
                boolean playing = audioService.isPlaying();
                if (playing) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Checks what the manager reached while the activity was stopped: an EXPANDED status
        // triggers another expansion, and a SAVED status reloads the saved file with a one-day age
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check what the playlist manager did while we were away.
            PlaylistStatus status = Audio235781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through a user action such as Home stops playback, as onDestroy does, unless a
        // configuration change is retaining the instance.
        if (audioService != null) {
            if (!retainingInstance) {
                // stop playing when leaving the activity
                boolean playing = audioService.isPlaying();
                if (playing) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
    }

    /**
     * Inflates the soundboard menu, then keeps or removes the share and refresh actions. The
     * refresh item is kept only when needRefreshAction is set, and progress recorded in
     * refreshProgressActive is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater menuInflater = getMenuInflater();
        int rcid = R.menu.soundboard_list_options_menu;
        menuInflater.inflate(rcid, menu);

        int id = R.id.share;
        if (shareActionVisible) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(id);
        }
        // Replace or remove the refresh action button, as needed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    /**
     * Adds one entry per enabled action, with the action as group id and the row position as item
     * id; onContextItemSelected reads them back the same way. An invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        String menuTitle = "";
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menuTitle = item.title;
            menu.setHeaderTitle(menuTitle);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Items not handled here, or handled with retVal set to false, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean retVal = true;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                // Store the current list position and expand the playlist again from the
                // track resources.
                saveListIndex();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio235781");
                break;
            // The repeat choices need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            // While the service is active, the text comes from its now-playing text, skipped when
            // it equals the no_track string, plus the current item's uri if shareable. Otherwise
            // the local current item is described. An empty result falls back to the listening_to
            // text with the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, name);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai1 = playlist.getCurrentItem();
                    message = describeItem(ai1);
                }
                if (message.length() == 0) {
                    String name = AppNames.getName(this, appNameId);
                    message = getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                retVal = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                retVal = false;
                break;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Checks the repeat submenu item that matches the stored mode, OFF by default, each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateItemContextMenu; an id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Setting any sound first needs permission to write system settings; without it
                // the settings screen is requested and the flow resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            // Alarm requests travel as type 3 and become 4 only when setSoundAsType is called.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:
                // An error shows a long toast and starts nothing; an empty description falls back
                // to the listening_to text with the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String message = describeItem(ai);
                            if (message.length() == 0) {
                                String name = AppNames.getName(this, appNameId);
                                message = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
            // metadata fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live item and plays it afterwards: a play request
            // carrying the position, playlist id, manager prefix, title and a pending load intent
            // for the saved playlist file is wrapped in a PendingIntent handed to the download.
            // Two RequestCodes.next values keep the two PendingIntents apart. Without a bound
            // cache service, the same request goes to AudioCacheService as a DOWNLOAD intent with
            // AUTOPLAY true.
            case 11: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist newPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (newPlaylist != null) {
                            playIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio235781_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent parseIntent = Audio235781_PlaylistManager.createLoadIntent(
                                this, "Audio235781_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        parseIntent,
                                        0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio235781");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playing; the intent fallback sets AUTOPLAY to false.
            case 12: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both entries simply play the row, as a list click does.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio235781");
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track, so an entry on another row cannot interrupt playback.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinding seeks the service to 0 when the row is the current track of this playlist
            // and also resets its cached progress; for other rows only the cached progress is
            // reset, which needs the cache service. The list is rebound when either happened.
            case 18: {
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the service, or through a DELETE intent to
            // AudioCacheService when the service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent ejectIntent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            ejectIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    audioItem.uri);
                            startService(ejectIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
