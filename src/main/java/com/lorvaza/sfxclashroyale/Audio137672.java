/*
 * Shows one soundboard playlist in a RecyclerView and drives a bound playback service by sending
 * it intents for play, pause, stop, previous, next and seek. The playlist is either built straight
 * from the track resource arrays or, when it is expandable, loaded, expanded and saved as a JSON
 * file by a playlist-manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The service binding and all three receivers are set up in onStart and
 * torn down in onStop, so they only exist while the screen is visible. Setting a track as
 * ringtone, notification or alarm sound can pass through a write-settings screen and a storage
 * permission request, so the chosen request and track are kept in the pendingRequestCode and
 * pendingTrackIndex fields between those steps. Track info is shown through managed dialog ids 2
 * and 3, and its text is saved and restored through the instance-state bundle.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Acts as three listeners: view clicks for the transport buttons, plus the adapter's item-click
 * and context-menu callbacks. refreshAdapter passes this activity to the PlaylistAdapter for those
 * roles.
 */
public class Audio137672 extends AndromoActivity implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Checks every playlist entry against the cache service on a background thread and reports
     * whether any entry changed, so onPostExecute only redraws the list when something actually
     * moved. onStop cancels it through cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground dereferences it with no null check.
         */
        Audio137672 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            Playlist playlist;
            boolean hasWifi;
            boolean isConnected;
            changed = false;
            playlist = activity.playlist;
            // Both a playlist and a bound cache service are needed; without them the task does
            // nothing and returns false.
            if (playlist != null && activity.audioCacheService != null)
            {
                hasWifi = NetworkState.isWifi();
                isConnected = NetworkState.isConnected();
                // With a bound playback service the loop also writes the live playing, streaming
                // or paused state onto the service's current item. The else branch below runs only
                // the saved and downloaded file checks.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean onServicePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem serviceCurrentItem;
                    // When the service is playing some other playlist, its current item is
                    // replaced by AudioItem.empty(), so no entry of this list takes the
                    // playback-state branch further down.
                    if (onServicePlaylist) {
                        serviceCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceCurrentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // The loop checks for cancellation before each item, so cancel(true) from
                        // onStop stops it part way through; updates already made to earlier items
                        // are kept.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameAs = item.isSameAs(serviceCurrentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A saved entry is un-saved when there is no Wi-Fi, when the cache
                            // service is gone, or when its file name is null, empty or names no
                            // existing file. For example, a saved entry whose fileName is null
                            // becomes unsaved and marks the result as changed.
                            if (cacheItem.saved) {
                                if ((!hasWifi
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // QUEUED entries are queued for download again only while a connection
                            // exists, and only when the item is cacheable and is not a live
                            // stream. An entry still marked PLAYING or STREAMING that is not the
                            // service's current item is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!onServicePlaylist || !sameAs)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item takes its status from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped service leaves
                        // the status as it was.
                        if (onServicePlaylist && sameAs) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if ((!hasWifi
                                    || activity.audioCacheService == null
                                    || cacheItem.fileName == null
                                    || cacheItem.fileName.length() <= 0
                                    || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // AsyncTask passes the result as Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
            return;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws. Otherwise the whole adapter is refreshed, because
            // the task does not record which rows changed.
            if (!isCancelled() && changed)
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the playback service holds this screen's playlist; broadcasts about any
     * other playlist are ignored. State changes redraw the list, position changes move the seek
     * bar and the time label, and errors go into the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio137672.this.isServiceOnThisPlaylist()) {
                RecyclerView.Adapter adapter;
                int seekPosition;
                if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                    intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                    // recyclerView is assigned in onCreate, before onStart registers this
                    // receiver, so it is not null here.
                    adapter = Audio137672.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time label are looked up lazily and then cached. onStop
                    // clears seekBar, so after a restart the lookup runs again against the current
                    // layout.
                    if (Audio137672.this.seekBar == null) {
                        Audio137672.this.seekBar = (SeekBar) Audio137672.this.findViewById(R.id.seekbar);
                    }
                    if (Audio137672.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                        Audio137672.this.seekBar.setProgress(seekPosition);
                        if (Audio137672.this.timeCurrentView == null) {
                            Audio137672.this.timeCurrentView = (TextView) Audio137672.this.findViewById(R.id.time_current);
                        }
                        if (Audio137672.this.timeCurrentView != null) {
                            // Uses the same TimeFormatter as progressUpdater, so the label looks
                            // the same whether it was updated by a broadcast or by polling.
                            Audio137672.this.timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if (!("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))) {
                        if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                // A null message is skipped. setStatusText also stores the text in
                                // statusText, so onSaveInstanceState keeps it across recreation.
                                Audio137672.this.setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's static
     * current playlist, re-apply the stored repeat and shuffle modes, sync it to the service and
     * redraw. NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old list. It is true when the service has no playlist or holds this
                // same list; for example, a freshly bound service with a null playlist gives true.
                boolean updatePlaylist = Audio137672.this.audioService != null
                        && (Audio137672.this.audioService.getPlaylist() == null
                        || Audio137672.this.audioService.getPlaylist().isSamePlaylist(Audio137672.this.playlist));
                // The modes come from preferences and overwrite whatever the loaded playlist
                // carried, so the user's repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = Audio137672.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio137672.this.getShuffleMode();
                Playlist currentPlaylist = Audio137672_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio137672.this.playlist = currentPlaylist;
                    Audio137672.this.playlist.repeatMode = repeatMode;
                    Audio137672.this.playlist.shuffleMode = shuffleMode;
                    Audio137672.this.syncServicePlaylist(Audio137672.this.playlist);
                    Audio137672.this.refreshAdapter();
                    // Only the LOADED branch saves. The EXPAND request sent by expandPlaylist
                    // already asks the manager to save after expanding.
                    Audio137672.this.savePlaylist();
                    if (updatePlaylist) {
                        // The service is switched to the new instance only when it held no
                        // playlist or the old one, so a service busy with another playlist is left
                        // alone.
                        Audio137672.this.audioService.setPlaylist(Audio137672.this.playlist);
                        Audio137672.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR reply stops.
                Audio137672.this.expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = Audio137672.this.audioService != null
                        && (Audio137672.this.audioService.getPlaylist() == null
                        || Audio137672.this.audioService.getPlaylist().isSamePlaylist(Audio137672.this.playlist));
                Playlist.RepeatMode repeatMode = Audio137672.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio137672.this.getShuffleMode();
                Playlist currentPlaylist = Audio137672_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio137672.this.playlist = currentPlaylist;
                    Audio137672.this.playlist.repeatMode = repeatMode;
                    Audio137672.this.playlist.shuffleMode = shuffleMode;
                    Audio137672.this.syncServicePlaylist(Audio137672.this.playlist);
                    Audio137672.this.refreshAdapter();
                    if (updatePlaylist) {
                        Audio137672.this.audioService.setPlaylist(Audio137672.this.playlist);
                        Audio137672.this.audioService.playerType = 1;
                    }
                }
                // The spinner is stopped even when the manager has no current playlist.
                Audio137672.this.stopRefreshProgress();
            } else if (!("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && "com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                            Audio137672.this.stopRefreshProgress();
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances and created once in the static initializer; isParentReachable
     * queries it.
     */
    private static ParentChecker parentChecker;
    private static boolean sFirstLoad;
    private CacheSyncTask cacheSyncTask;
    private LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound and serviceStartRequested together stop a second bind: onStart binds only when
     * both are false, playTrack binds only when not bound, and onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private Playlist playlist;
    private PlaylistLoader cacheBinding;
    private boolean cacheServiceBound;
    /**
     * pendingTrackIndex and pendingRequestCode carry a set-as-sound request across the
     * confirmation dialog, the write-settings screen and the permission prompt, with -1 meaning no
     * request. Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound.
     */
    private int pendingTrackIndex;
    private int pendingRequestCode;
    /**
     * These four flags decide which context-menu entries are added and are checked again when an
     * entry is picked. Only sharing starts out disabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    int appNameId;
    private int toolbarColor;
    /**
     * Set in onCreate from the track type and file arrays. When true, the playlist goes through
     * the manager service, gets a refresh menu item, and is saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private PlayerType playerType;
    /**
     * True only when a spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * True while the track-info dialog is meant to be up; it is saved so the dialog's content is
     * filled again after recreation.
     */
    boolean showingTrackInfo;
    private TextView titleView;
    private TextView timeCurrentView;
    private String statusText;
    private Toast toast;
    private SeekBar seekBar;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private int lastMinPosition;
    private int lastMaxPosition;
    private boolean shareOptionVisible;
    /**
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra. It and
     * autoPlayPending are consumed once, either when the service connects or in refreshAdapter,
     * whichever gets there with both the playlist and the service present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex;
    private boolean blinkVisible;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper. Track-info results are routed through it before they touch dialogs.
     */
    private final Handler uiHandler;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * The display rotation at onCreate. onPause stops playback only while the rotation still
     * matches it.
     */
    private int initialRotation;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The scroll offset of the track-info dialog, saved in onSaveInstanceState and re-applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; it is saved under "GettingTrackInfo" so a fetch in
     * progress is restarted after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask loadingTask;
    private BlinkTimer blinkTimer;
    /**
     * Written from the stream-info callbacks and read by isNewStatus, which compares it with a
     * track uri. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    private Runnable progressUpdater;


    static
    {
        parentChecker = new ParentChecker();
        sFirstLoad = true;
    }

    /**
     * -1 marks unset values here: no pending permission request or track, no auto-play index, no
     * recorded rotation. An appNameId of -1 is loaded in onCreate.
     */
    public Audio137672()
    {
        appNameId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        lastMinPosition = -536870913;
        lastMaxPosition = -536870913;
        serviceBound = false;
        serviceStartRequested = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = false;
        shareOptionVisible = false;
        blinkVisible = false;
        uiHandler = new Handler();
        initialRotation = -1;

        autoPlayTrackIndex = -1;

        // On connect, the service gets this playlist when it has none or an empty one. When it
        // already holds this same list, the activity adopts the service's instance instead, so the
        // current index and states match what is playing. A different non-empty playlist in the
        // service is left untouched. After that, any pending auto-play runs.
        playbackConnection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Assumes the service returns a ServiceBinder from onBind; any other binder throws
                // ClassCastException here.
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistadapter != null)
                        {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit auto-play index wins over the generic pending flag. Both are
                    // cleared, so auto-play happens at most once.
                    if (autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                        return;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };

        // Reaches the cache service through the same ServiceBinder unwrapping. On connect it
        // selects "audio_cache.dat" first and then calls mergeAndDelete with the screen-specific
        // "Audio137672_cache.dat", in that order.
        cacheConnection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioCacheService = (AudioCacheService)servicebinder.serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio137672_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flags and cacheBinding are reset here; audioCacheService keeps its
                // reference.
                cacheServiceBound = false;
                cacheBinding = null;
            }
        };

        // The time label toggles between VISIBLE and INVISIBLE on each tick. INVISIBLE
        // keeps its layout space, so the row does not jump while blinking.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    int visibility;
                    if (blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });

        // Polls the service once a second while it plays, by re-posting itself on the seek bar's
        // queue. It stops on its own once playback ends or once the service or the seek bar is
        // gone; onStop clears seekBar, for example.
        progressUpdater = new Runnable()
        {

            @Override
            public void run()
            {
                if (audioService == null || seekBar == null)
                    return;
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The bar is then given -1,
                // which SeekBar clamps to its minimum, and the label reads "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets when
     * all three are empty, and appends the uri after a space when the item is shareable. With no
     * title the uri alone is used. For example, title "Boom" with only album "Pack" gives "Boom
     * (Pack)". The text is finally wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem audioitem)
    {
        String text;
        text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String label;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear)
                {
                    label = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist)
                    {
                        label = (new StringBuilder()).append(label).append(artist).toString();
                        if (hasAlbum)
                            label = (new StringBuilder()).append(label).append(", ").append(album).toString();
                        if (hasYear)
                            label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                    } else
                    if (hasAlbum)
                    {
                        label = (new StringBuilder()).append(label).append(album).toString();
                        if (hasYear)
                            label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                    } else
                    if (hasYear)
                        label = (new StringBuilder()).append(label).append(year).toString();
                    label = (new StringBuilder()).append(label).append(")").toString();
                } else
                {
                    label = title;
                }
                if (audioitem.isShareable())
                {
                    String prefix;
                    if (label.length() > 0)
                        prefix = (new StringBuilder()).append(label).append(" ").toString();
                    else
                        prefix = label;
                    text = (new StringBuilder()).append(prefix).append(audioitem.uri).toString();
                } else
                {
                    text = label;
                }
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request is stored before any dialog opens, because the dialog listener and
     * onRequestPermissionsResult act on the stored values rather than on these arguments.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means external storage writes need the runtime
        // grant first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both dialog buttons share this listener. which is -1 for the positive
                        // button, which asks for the permission with the stored code, and -2 for
                        // the negative one, which drops the request.
                        switch (which)
                        {
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio137672.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
        } else
        {
            // When the permission is already granted, the request code maps to a sound type: 1 to
            // 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Any other code does nothing,
            // and the pending values are cleared either way.
            switch (requestCode)
            {
            case 2:
                setAsSound(trackIndex, 2);
                break;

            case 3:
                setAsSound(trackIndex, 4);
                break;

            case 1:
                setAsSound(trackIndex, 1);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load "Audio137672_playlist.json", passing maxAgeMillis as the
     * max-age extra. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 0 or 86,400,000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.action.LOAD", null, this, Audio137672_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137672_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the loading state at once, then on the UI handler removes progress dialog 3, fills
     * the track-info fields and shows dialog 2. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections; only title, stream block and description can show.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        loadingTask = null;
        pendingTrack = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    // With real stream info, the song title is added after a blank line, and the
                    // stream block lists online or offline status (status 0 means offline),
                    // current and unique listeners, peak and max listeners, and bitrate, one per
                    // line.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(trackInfoTitle).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
                        shoutcast = (new StringBuilder()).append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
    }

    /**
     * Applies the mode to the service, to the playlist and to the shared preferences file that
     * getRepeatMode reads. commit writes synchronously. One Toast instance is reused, so quick
     * repeated taps replace the text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences sharedpreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passes the same click listener to both buttons, so the listener must tell them apart by
     * which. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Expanding the refresh item's action view shows the progress. If the menu has not been built
     * yet, refreshInProgress records the request so onCreateOptionsMenu can start it; once
     * started, the flag is false.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Safe to call when no spinner is running; it only collapses the action view if the item
     * exists, and clears the pending flag.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether to fetch live-stream info or show empty info.
     */
    private boolean isNewStatus(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The text is kept in statusText even when the title view cannot be found yet, so it can be
     * saved and shown again later.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * On the positive button, opens the system write-settings screen for this package with request
     * code 50. onActivityResult then re-checks the permission and carries on with the stored
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case -2:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                    startActivityForResult(intent, 50);
                    break;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the given playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        {
            Playlist.prepare();
            // When the service's list differs from this one and is not the same playlist as
            // newPlaylist, nothing is handed over. For the same list, the service's current index
            // is carried across: the old index if its item is still the service's current item,
            // otherwise the current item's position in the new list, by equality first and then by
            // uri. For example, a current item found only by uri at 5 makes 5 the new index.
            if (!oldPlaylist.matches(playlist))
            {
                if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    return;
                int startPos = oldPlaylist.getCurrentIndex();
                if (startPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(startPos), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        startPos = newPlaylist.indexOf(currentItem);
                        if (startPos == -1)
                            startPos = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                    {
                        startPos = -1;
                    }
                }
                // An index of -1 or one outside the new list leaves the new list's current index
                // as it was.
                if (newPlaylist.isValidIndex(startPos))
                    newPlaylist.setCurrentIndex(startPos);
            }
            // The resume point is copied whenever the service had a playlist, so a reload keeps
            // playback at the same spot.
            newPlaylist.playbackPosition = audioService.getPlaybackPosition();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * The playlist cursor moves before the service gets the list, so the service starts at index
     * trackIndex. Nothing is sent when the adapter is unset or has no item at trackIndex.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is set in onCreate, so only the adapter can be missing here.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = playlistadapter != null ? playlistadapter.getItem(trackIndex) : null;
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next status update look it up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceStartRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. Binding with the play intent brings in
                // onServiceConnected, which sets audioService.
                bindService(intent, playbackConnection, 1);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone has telephony. Each
     * failure shows a toast. On success the item, the playlist folder and the sound type go to
     * SetRingtoneService. soundType must be 1, 2 or 4.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Type 1 is ringtone, 2 notification sound and 4 alarm sound. Any other value throws
     * IllegalArgumentException, so callers must pass the mapped sound type, not the request code:
     * passing 3 would throw.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if (soundType != 4)
        {
            switch (soundType)
            {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Soundboard".toLowerCase()).append("_event").toString();
    }

    /**
     * Sets the manager's current playlist to one built with this screen's id and modes before
     * asking the manager to expand it from the four track resource arrays. The expanded list is
     * saved to the JSON file and announced by PLAYLIST_EXPANDED. The application context ties the
     * intent to the app rather than to this activity.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137672_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio137672/playlist_589630_617121_137672";
        playlistexpander.source = Playlist.PlaylistSource.MANUAL;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.className = getClass().getName();
        Audio137672_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137672_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137672_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137672_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137672_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137672_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The adapter is created on the first call, with this activity as item-click and context-menu
     * listener; later calls only swap in the current playlist. The list then scrolls to the stored
     * "listIndex", and a pending auto-play runs once the service is bound.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137672));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // getPreferences(0) is this activity's private preferences file, separate from the shared
        // file that holds the repeat mode.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist == null || audioService == null)
            return;
        boolean samePlaylist;
        // Auto-play starts only when the service is stopped, or paused on another playlist (&& binds
        // tighter than ||). The index is cleared even when nothing was started.
        if (autoPlayTrackIndex >= 0)
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        } else
        {
            if (!autoPlayPending)
                return;
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences file, defaulting to the name of OFF. valueOf
     * throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shufflemode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row. -1, returned when no row is fully visible (an empty
     * list, for example), is stored as 0. Runs in onPause and before a refresh, so refreshAdapter
     * can restore the spot.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing. The receivers and the prev/next
     * buttons use it to decide whether the service is playing this list.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writing system settings is a special permission from API 23 on; earlier versions grant it at
     * install, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= 23)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * getPhoneType() 0 is PHONE_TYPE_NONE, meaning a device with no phone radio. A missing
     * TelephonyManager counts as having telephony. The ringtone entry and the ringtone action both
     * depend on this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * The static current playlist is set before the SAVE intent goes out; the intent itself
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.action.SAVE", null, this, Audio137672_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137672_playlist.json");
        Audio137672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        } else
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137672");
            return;
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the playlist position;
     * onContextItemSelected switches on the group. Groups 1 to 4 are ringtone, notification, alarm
     * and share, each only when allowed, with ringtone also requiring telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        } else
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
                contextmenu.setHeaderTitle(audioitem.title);
            else
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio137672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. resultCode is not used; the permission
     * is re-checked directly. The stored request resumes only if both pending values are set, and
     * is dropped when the permission is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * with no playlist. Pause and stop go to the service. Prev and next go to the service only
     * when it holds this list; otherwise just the local cursor moves. The repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Until the service is bound, play does nothing.
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137672");
            return;
        }
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else
        {
            if (id == R.id.prev)
            {
                // With the service on another list, the local cursor moves and the list is
                // redrawn, but no audio changes.
                if (isServiceOnThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            if (id == R.id.next)
            {
                if (isServiceOnThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);
            } else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group picks the action: 6 track info, 1 to 3
     * set as sound, 4 share, 11 download and auto-play, 12 queue download, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 rewind to 0, 19 delete the cached file. An item id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        switch (groupId)
        {
        case 6:
        {
            if (playlist == null)
                return true;
            AudioItem audioitem = playlist.getItem(itemId);
            if (audioitem != null)
            {
                audioitem.type.isLiveStream();
                pendingTrack = audioitem;
                // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                // pendingTrack.
                showDialog(3);
            }
            return true;
        }

        case 1:
            if (!ringtoneAllowed)
                return true;
            // The write-settings permission is handled first, through the system screen and result
            // 50, and the storage permission second, through checkStoragePermissionAndSet.
            if (canWriteSettings())
            {
                checkStoragePermissionAndSet(1, itemId);
                return true;
            } else
            {
                requestWriteSettingsPermission(1, itemId);
                return true;
            }

        case 2:
            if (!notificationAllowed)
                return true;
            if (canWriteSettings())
            {
                checkStoragePermissionAndSet(2, itemId);
                return true;
            } else
            {
                requestWriteSettingsPermission(2, itemId);
                return true;
            }

        case 3:
            if (!alarmAllowed)
                return true;
            if (canWriteSettings())
            {
                checkStoragePermissionAndSet(3, itemId);
                return true;
            } else
            {
                requestWriteSettingsPermission(3, itemId);
                return true;
            }

        case 4:
        {
            if (!shareAllowed)
                return true;
            Intent intent = null;
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null)
                {
                    // Same text as the share menu builds for a playlist item, falling back to the
                    // app name.
                    String shareText = buildTrackDescription(audioitem);
                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, new Object[] {
                            AppNames.getName(this, appNameId)
                        });
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
                startActivity(intent);
            return true;
        }

        case 11:
        {
            if (playlist == null)
                return true;
            AudioItem audioitem = playlist.getItem(itemId);
            if (audioitem == null || !audioitem.isCacheable() || audioitem.type.isLiveStream())
            {
                return true;
            } else
            {
                // PendingIntents are matched by request code and Intent.filterEquals, which
                // ignores extras. A fresh request code keeps play intents for different tracks
                // from collapsing into one, since with flags 0 an existing match would be returned
                // with its old extras.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioitem.title;
                Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, com.lorvaza.sfxclashroyale.AudioService.class);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", com.lorvaza.sfxclashroyale.Audio137672_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                Intent loadIntent = Audio137672_PlaylistManager.createLoadIntent(this, "Audio137672_playlist.json");
                // The playback intent also carries the manager's load request for the playlist
                // file, wrapped in its own PendingIntent with another fresh request code.
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingintent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly. Otherwise the same uri and the
                // auto-play PendingIntent are sent as a DOWNLOAD intent, which starts the cache
                // service.
                if (audioCacheService != null)
                    audioCacheService.download(audioitem.uri, false, true, pendingintent);
                else
                {
                    Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioitem.uri);
                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingintent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio137672");
                return true;
            }
        }

        case 12:
        {
            if (playlist == null)
                return true;
            AudioItem audioitem = playlist.getItem(itemId);
            if (audioitem == null || !audioitem.isCacheable() || audioitem.type.isLiveStream())
            {
                return true;
            } else
            {
                if (audioCacheService != null)
                {
                    audioCacheService.queueDownload(audioitem.uri);
                } else
                {
                    Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioitem.uri);
                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
        }

        case 13:
        {
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null)
                {
                    audioCacheService.cancelDownload(audioitem.uri);
                    return true;
                }
            }
            return true;
        }

        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137672");
            return true;

        // Pause, and stop in the next group, act only when the service holds this list and the
        // item is its current track; otherwise the pick is consumed silently.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            return true;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            return true;

        // For the current track of this list the service also seeks to 0. For any other track only
        // the cached progress is reset, and only when a cache service is bound. The list is
        // redrawn only when something was reset.
        case 18:
        {
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        case 19:
        {
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioitem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioitem.uri);
                    startService(intent);
                    return true;
                }
            }
            return true;
        }

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Views and the layout manager are set up before anything can call refreshAdapter. Saved state
     * is restored, the auto-play index is read from the intent, and the playlist is obtained. An
     * expandable playlist goes through the manager, with the reply arriving after onStart
     * registers the receiver. A fixed one is built here from the resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137672_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // gettingTrackInfo records a track-info fetch that was in progress, so the playlist is
        // then loaded with max age 0.
        boolean gettingTrackInfo = false;
        if (appNameId == -1)
        {
            appNameId = AppNames.getDefaultIndex(this);
        }
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio137672_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137672_track_types, R.array.Audio137672_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved file up to a day old is
                // accepted. When track info was showing or being fetched, a max age of 0 is
                // passed.
                long ms = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * (60 * (60 * 1000));
                loadPlaylist(ms);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.id = "Audio137672/playlist_589630_617121_137672";
                Playlist.PlaylistExpander expander = playlistexpander.withResources(this, R.array.Audio137672_track_files, R.array.Audio137672_track_titles, R.array.Audio137672_track_descriptions, R.array.Audio137672_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {
            // A restored bundle already held these flags; they are recomputed only on a fresh
            // start. Either way the manager's reply comes by broadcast.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio137672_track_types, R.array.Audio137672_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio137672_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation recorded here is what onPause compares against before stopping playback.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * Managed dialogs are created once per id and then prepared each time they are shown. Id 2
     * inflates the track-info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        default:
            return super.onCreateDialog(id);

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (loadingTask != null)
                    {
                        // Removing dialog 3 forces onCreateDialog to build it fresh next time. The
                        // cancel only acts while a fetch is running.
                        loadingTask.cancel(true);
                        loadingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
    }

    /**
     * When enabled, the share item is always shown as an action. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareOptionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            MenuItem menuitem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuitem;
            if (refreshInProgress)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped unless the activity is being recreated for a configuration change. The
     * running info fetch is cancelled, and the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshAdapter can restore it. The
     * repeat choices need a playlist; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio137672");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
        {
            String shareText = "";
            // While the service is active, the now-playing text is used unless it equals the
            // no_track string, and the uri follows when the item is shareable. For example, "Boom"
            // plus uri u gives listening_to("Boom") then " u". With the service idle, the
            // playlist's current item is described; empty text falls back to the app name.
            if (audioService != null && audioService.isActive())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        nowPlayingText
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isShareable())
                {
                    if (shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(audioitem.uri).toString();
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildTrackDescription(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    AppNames.getName(this, appNameId)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuitem))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Playback is stopped only when the rotation equals the one from onCreate; a changed rotation
     * lets it continue. The scroll position is then saved and the retain flag cleared.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For id 2, fills the track-info view from the stored fields. For id 3, starts the fetch for
     * pendingTrack. A live stream uses StreamInfoTask2 when isNewStatus allows it and empty info
     * otherwise; an asset uses AssetInfoTask on its file descriptor; anything else uses
     * StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Sections with empty text are hidden with GONE and filled ones shown with
            // VISIBLE.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                String storedTitle = trackInfoTitle;
                Object title = null;
                if (storedTitle != null)
                {
                    int length = trackInfoTitle.length();
                    title = null;
                    if (length > 0)
                        title = trackInfoTitle;
                }
                if (title == null)
                    title = getString(R.string.track_has_no_title);
                titleText.setText(((CharSequence) (title)));
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog is laid out; a ScrollView
                    // cannot scroll before its content has been measured.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    return;
                }
            } else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            return;
        } else
        if (id == 3)
        {
            final AudioItem audioitem = pendingTrack;
            if (audioitem == null)
            {
                // The removal is posted rather than done inline because the dialog is still being
                // prepared for showing at this point.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio137672.this, R.string.could_not_get_info, Toast.LENGTH_SHORT).show();
                        }
                    });
                return;
            }
            if (audioitem.type.isLiveStream())
            {
                if (isNewStatus(audioitem.uri))
                {
                    pendingTrack = audioitem;
                    StreamInfoTask2 streaminfotask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                        @Override
                        public final void onError(String url, int errorCode)
                        {
                            lastBadHtml = "";
                            showTrackInfo(audioitem, TrackInfo2.empty());
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo2 info)
                        {
                            lastBadHtml = "";
                            showTrackInfo(audioitem, info);
                        }
                    });
                    loadingTask = streaminfotask;
                    streaminfotask.execute(new String[] {
                        audioitem.uri
                    });
                    return;
                } else
                {
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
            }
            pendingTrack = audioitem;
            TrackInfoListener trackInfoListener = new TrackInfoDisplayListener(this, audioitem);
            if (audioitem.isAsset())
            {
                AssetInfoTask assetinfotask = new AssetInfoTask(trackInfoListener);
                loadingTask = assetinfotask;
                try
                {
                    String uri = audioitem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                    // "" folder gives "a.mp3".
                    String path = folder != null && !"".equals(folder) ? (new StringBuilder()).append(folder).append("/").append(uri).toString() : uri;
                    assetinfotask.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(path)
                    });
                    return;
                }
                catch (IOException ioexception)
                {
                    // If the asset cannot be opened, the loading state is cleared and the user
                    // sees could_not_get_info.
                    ioexception.printStackTrace();
                    loadingTask = null;
                    pendingTrack = null;
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio137672.this, R.string.could_not_get_info, Toast.LENGTH_SHORT).show();
                            }
                        });
                    return;
                }
            } else
            {
                StreamInfoTask streaminfotask = new StreamInfoTask(trackInfoListener);
                loadingTask = streaminfotask;
                streaminfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode)
                {
                default:
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same code-to-type mapping as checkStoragePermissionAndSet, applied to the stored
     * track index. An empty grantResults means the request was interrupted, and nothing is done.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 4);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reconsidered: an EXPANDED status re-runs the expansion, a
     * SAVED one reloads the file with a 24-hour (86,400,000 ms) max age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio137672_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * (60 * (60 * 1000)));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention so onDestroy and onUserLeaveHint keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll offset is taken from the live
     * view only while track info is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action (flag 1 is BIND_AUTO_CREATE) unless a bind
     * is already done or requested. Each receiver is registered only when its field is null;
     * onStop unregisters and nulls them, so every start registers fresh ones.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, 1);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.lorvaza.sfxclashroyale.Audio137672.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The sync task is
     * cancelled, the service unbound, the receivers unregistered, the cached views dropped so they
     * are looked up again, and the spinner stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio137672_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        // A colour of -1 is ignored, and the previous toolbar colour is kept.
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // When the user leaves through home or a similar action, playback is stopped unless the
        // activity is being retained for a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the layout, and onCreate's findViewById calls
        // depend on it.
        setContentView(R.layout.audio_main);
    }
}
