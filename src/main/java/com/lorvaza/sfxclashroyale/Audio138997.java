/*
 * Soundboard screen that shows a list of tracks, builds or loads that playlist, and drives a bound
 * audio service to play, pause, stop and step through the tracks. The playlist comes from array
 * resources or, when it can be expanded, from a playlist manager service whose results arrive as
 * local broadcasts. onStart binds the audio service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the service and receiver fields are
 * only live between those two calls. Row context menus set a track as ringtone, notification or
 * alarm sound after a storage and system-settings permission round trip, or they share, download,
 * delete or look up track info behind a progress dialog. The playlist field is shared by the
 * adapter, the receivers and the audio service, and it is replaced whenever the manager reports a
 * loaded or expanded list.
 */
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
 * The activity serves as its own click listener for the player buttons and as the
 * PlaylistAdapter's item-click and context-menu listener, which is why refreshAdapter passes this
 * three times when it builds the adapter.
 */
public class Audio138997 extends AndromoActivity implements 
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener {

    private static boolean                defaultFlag = true;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Every control path
     * tests it for null, because buttons and menus can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * Paired with bindRequested so that onStart issues only one bindService at a time; onStop
     * clears both after unbinding, and the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set only by cacheServiceConnection. When it is null, the download, queue and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly, and cancel
     * does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set before bindService is called, so a second onStart that runs before the connection
     * callback does not bind a second time.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Playlist shown in the list. The PLAYLIST_LOADED and PLAYLIST_EXPANDED branches replace it
     * with the manager's playlist, and it is handed to the audio service on every play.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistLoader;
    /**
     * Held only while needRefresh is true; otherwise it is null. updateRefreshAction and
     * hideRefreshAction both test it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved under KEY_PROGRESS_STARTED so that, after recreation, onCreateOptionsMenu can start
     * the refresh indicator again once the menu item exists.
     */
    private boolean progressStarted;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu uses it to decide whether the
     * refresh item is kept or removed.
     */
    private boolean needRefresh;
    private View infoDialogView;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it. onCreate
     * reads the saved value to request a playlist load with maximum age zero.
     */
    boolean showingTrackInfo;
    /**
     * trackTitle through trackDescription hold the texts shown by the info dialog. showTrackInfo
     * fills them, onPrepareDialog reads them, and they are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being looked up. A non-null value means the progress dialog is in use,
     * so it is parcelled into saved state and onCreate uses it to pick a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose info lookup came back empty or with error -3 or -1.
     * isNewBadHtml compares against it to skip a second lookup of the same stream.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist that the manager service must expand. It is
     * saved in instance state, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, track 0 plays once the service connects or the adapter is refreshed, whichever
     * finds both service and playlist first; each of those paths clears it.
     */
    private boolean autoPlayPending;
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from the user leaving. -1 means it was never read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, where -1 means none. It is
     * consumed by the service connection or by refreshAdapter, whichever runs first with a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the
     * context-menu entries and their handlers. shareActionVisible decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean textBlinkState = false;
    /**
     * The two pending fields carry the request code and the track index across a permission or
     * settings round trip; -1 in either means nothing is pending. pendingRingtoneType holds the
     * track index, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode, so that quick repeated taps replace the shown text instead of
     * stacking toasts.
     */
    private Toast toast = null;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector of the sound type in
     * requestWriteAndSetRingtone and onRequestPermissionsResult: 1 is ringtone, 2 notification, 3
     * alarm.
     */
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio. The progress
     * dialog's prepare step is what starts the info lookup.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Scroll offset of the info dialog's description. It is saved in onSaveInstanceState and
     * applied by a posted scroll in onPrepareDialog, and it is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private static final String KEY_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;
    private int toolbarColor;
    private String statusText;
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum age passed to loadPlaylistService
     * on a normal start and in onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * -1 until onCreate replaces it with AppNames' default index. The share text falls back to the
     * app name at this index.
     */
    int appNameId = -1;
    /**
     * Handler bound to the thread that constructs the activity. UI work from the info-task
     * callbacks and the IOException path is posted through it.
     */
    private final Handler mainHandler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // If the service has no playlist, it is given ours. If it already holds the same
            // playlist, the service's instance is adopted so the list shows its current index and
            // state. A different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A pending auto-play runs here because playTrack needs the service. The request
                // fields are cleared afterwards, so refreshAdapter will not start the same track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then mergeAndDelete is given this screen's
            // own cache file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio138997_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any playlist load still waiting on the cache service is dropped together with the
            // connection.
            pendingPlaylistLoader = null;
        }
    };

    /**
     * On each tick, the current-time label is shown or hidden according to textBlinkState, and
     * then the state flips. Starting from false, the first tick hides the label and the second
     * shows it.
     */
    private BlinkTimer textBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ?
                        View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then re-posts
     * itself one second later while the service is still playing, so the updates stop by
     * themselves on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // The time view is looked up lazily because the layout may not have
                        // produced it when the first update runs.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view's message queue; once
                        // isPlaying is false, no further post is made.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // Classes ------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------
    // CacheSyncTask
    //---------------------------------------------------------------------------------------------

    // Brings the cache states of the playlist's tracks in line with the files on disk and the
    // player's state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio138997 audio;

        // AsyncTask methods ------------------------------------------------------------------------
        @Override
        protected final Object doInBackground(Object... params) {
            // Walks every playlist item and brings its cache record in line with disk and player.
            // The result is a Boolean that tells onPostExecute whether any record changed.
            boolean changed = false;
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                // File existence is checked only when online is true. With it false, every saved
                // item is marked unsaved and every downloaded item is reset to NONE.
                boolean online = NetworkState.isWifi();
                boolean metered = NetworkState.isConnected();
                if (audio.audioService != null) {
                    // When the service is playing a different playlist, currentItem is the empty
                    // item, so isSameAs is false for every row and only the stale-state resets
                    // below apply.
                    boolean playlistIsActive = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsActive ?
                            audio.audioService.getCurrentItem() :
                        AudioItem.empty());
                    int size = audio.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked on each item so that the cancel(true) issued in onStop ends the
                        // walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean trackIsActive = item.isSameAs(currentItem);
                        if (audio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                            // A saved record whose file is gone is marked unsaved. The null and
                            // empty file-name guard treats a record without a name as missing.
                            if (cacheItem.saved) {
                                boolean exists = false;
                                if (online) {
                                    if ((audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        exists = (new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    }
                                }
                                if (!exists) {
                                    // Remove otherwise valid saved file that's been removed by the
                                    // user or is otherwise unavailable.
                                    audio.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (online) {
                                    if ((audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        exists = (new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    }
                                }
                                if (exists) {
                                    audio.audioCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // QUEUED items are handed back to the download queue when metered is
                            // true, and only for cacheable non-live tracks. PLAYING or STREAMING
                            // records on a track the player is not on are reset to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if ((metered) && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                    audio.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!playlistIsActive || !trackIsActive)) {
                                // Reset state of any cached track that's no longer active.
                                audio.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the player's state on the active track.
                        if (playlistIsActive && trackIsActive) {
                            if (audio.audioService.isPlaying()) {
                                audio.audioCacheService.setItemStatus(uri,
                                        audio.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the disk checks run; the play-state
                    // fields of the records are left as they are.
                    int size = audio.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (audio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean exists = false;
                                if (online) {
                                    if ((audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        exists = (new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (!exists) {
                                    // Remove otherwise valid saved file that's been removed by the
                                    // user or is otherwise unavailable.
                                    audio.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (online) {
                                    if ((audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        exists = (new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (exists) {
                                    audio.audioCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        // Refreshes the list when any cache state changed.
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even when it changed records before it stopped.
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // AudioCacheServiceReceiver
    //---------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // AudioCacheServiceReceiver methods --------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //---------------------------------------------------------------------------------------------
    // AudioServiceReceiver
    //---------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        // AudioServiceReceiver methods -------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a player that holds another playlist, or that arrive before the
            // service is bound, are ignored entirely.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // A state change can alter any row's play indicator, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar, so it is looked up again on the first position update
                // after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing, which resets the bar
                    // and label to the start.
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // The error text goes to the title view through setStatusText, which also stores
                // it so that it is restored after recreation.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // PlaylistManagerReceiver
    //---------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // PlaylistManagerReceiver methods ----------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // takeState is worked out before the playlist field is replaced, so it compares
                // the service with the old list. It is true when the service holds no playlist or
                // holds this one, and false when no service is bound.
                boolean takeState = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean activePlayer = ((serviceList == null) ? true : serviceList.isSamePlaylist(playlist));
                    takeState = activePlayer;
                }

                // The repeat and shuffle modes from preferences override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio138997_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService runs before refreshAdapter so that the adapter receives the
                    // list with the service's current index already applied, and the merged list
                    // is then saved back.
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (takeState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resources. That
                // reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case but without savePlaylist here, because
                // expandPlaylist asks the manager to save after expanding. The refresh indicator
                // is then collapsed.
                boolean takeState = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean activePlayer = ((serviceList == null) ? true : serviceList.isSamePlaylist(playlist));
                    takeState = activePlayer;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio138997_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();

                    if (takeState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name. valueOf throws IllegalArgumentException for a
                // name the enum lacks. Only ERROR_EXPANDING changes the UI, by stopping the
                // refresh indicator.
                String s = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // SetRingtoneReceiver
    //---------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // SetRingtoneReceiver methods --------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Public methods -----------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    // PlaylistAdapter listener methods ----------------
    //---------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index is ignored. Otherwise the track plays and a Play event is logged.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138997");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share)
        // and its item id carries the track index; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, because a device without a phone radio has
            // no ringtone to set.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // AndromoActivity methods -------------------------
    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio138997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker accepts this activity for the
        // material style.
        return (themeChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                          Intent intent) {
        // The user is returning from the system write-settings screen. If writing is now allowed,
        // the saved request resumes; if not, the pending request is dropped.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        requestWriteAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //---------------------------------------------------------------------------------------------
    // View.OnClickListener methods --------------------
    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Play points the service at this playlist and starts it at the playlist's current index,
        // or 0 when there is no playlist. Pause and stop simply send the service's own actions.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138997");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go through it so that
                // playback follows. Otherwise only the selection in the local playlist moves and
                // the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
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
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
                // The new mode is stored and announced in a toast; for example, from ONE_TRACK the
                // mode becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //  Context menu methods ----------------------------
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id picks the action. An id of -1 goes
        // straight to the superclass. Every handled group returns true, even when its enable flag
        // or its null checks make it do nothing.
        Intent shareIntent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone
                //-----------
                case 1: {
                    // With write-settings access the flow goes straight to the storage-permission
                    // step. Without it, the user is first sent to the settings screen, and
                    // onActivityResult resumes the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(REQUEST_PERMISSION_READ_EXTERNAL_STORAGE,
                                    trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_READ_EXTERNAL_STORAGE,
                                    trackIndex);
                        }
                    }
                    return (true);
                }

                // Notification
                //---------------
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                        }
                    }
                    return (true);
                }

                // Alarm
                //---------------
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(REQUEST_PERMISSION_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_ALARM, trackIndex);
                        }
                    }
                    return (true);
                }

                // Share
                //--------
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // If describeItem returns an empty string, the text falls back to
                                // the app-name sentence. The share intent starts only when an item
                                // was found.
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return (true);
                }

                // Download and play
                //-----------
                case 11: {
                    // Download-then-play: a PLAY intent for this track, this playlist id and a
                    // pending reload of the playlist file is wrapped in a PendingIntent and given
                    // to the cache service as its autoplay intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            // Each RequestCodes.next() value is a separate request code, so these
                            // pending intents are kept apart from others built from the same
                            // component.
                            final int REQUEST_START = RequestCodes.next();
                            Playlist playlist2 = playlist;
                            String trackTitle = audioItem.title;
                            Intent audioIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (playlist2 != null) {
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                        playlist2.id);
                            }
                            audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio138997_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio138997_PlaylistManager.createLoadIntent(this, "Audio138997_playlist.json");
                            audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, REQUEST_START, audioIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio138997");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return (true);
                }

                // Queue download
                //-------------------------
                case 12: {
                    // Queuing applies only to cacheable, non-live tracks. Without a bound cache
                    // service, an AUTOPLAY-false download intent is started instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return (true);
                }

                // Cancel
                //---------
                case 13: {
                    // Cancel needs the bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return (true);
                }

                // Play
                //--------------------
                case 14:
                // Groups 14 and 15 both play the track and log it like a row tap.
                case 15: {
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138997");
                    return (true);
                }

                // Pause
                //--------------------
                case 16: {
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // that playlist's current track; on any other row it does nothing.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (matchesPlaylist && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio138997.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return (true);
                }

                // Stop
                //--------------------
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (matchesPlaylist && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio138997.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return (true);
                }

                // Reset track position
                //--------------------
                case 18: {
                    // On the playing track, the player seeks to 0 and the stored progress is
                    // cleared. On any other track, only the stored progress is cleared, which
                    // needs the cache service. The rows redraw only if something was reset.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean reset = false;
                            boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (matchesPlaylist && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                }
                                reset = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                    reset = true;
                                }
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return (true);
                }

                // Delete
                //------
                case 19: {
                    // Deletes the cached file directly when the cache service is bound, otherwise
                    // by starting the service with a DELETE intent for the track's uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return (true);
                }

                // Get info
                //----
                case 6: {
                    // Only the item is recorded here; showDialog triggers onPrepareDialog, whose
                    // PROGRESS_DIALOG_ID branch picks and starts the matching info task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    return (true);
                }

                default: {
                    return (super.onContextItemSelected(item));
                }
            }
        }

        return (super.onContextItemSelected(item));
    }

    //---------------------------------------------------------------------------------------------
    //  Activity lifecycle methods ----------------------
    //---------------------------------------------------------------------------------------------

    // Called when the activity is first created. This is where you should do all of your normal
    // static set up: create views, bind data to lists, and so on. This method is passed a Bundle
    // object containing the activity's previous state, if that state was captured. Always followed
    // by onStart().
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered later with this manager, so they only see broadcasts sent
        // inside this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio138997_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean pauseWhileGettingInfo = false;
        // Restores the info dialog texts, the pending lookup, the status line and the refresh
        // flags. A restored pendingItem sets pauseWhileGettingInfo, which later forces a fresh
        // playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            pauseWhileGettingInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS_STARTED);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no track plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The playlist is only built here when the manager is not already loading or expanding.
        // Otherwise its broadcast will supply the list.
        if (!Audio138997_PlaylistManager.isLoadingOrExpanding(this)) {
            final int playlistTypesResId = R.array.Audio138997_track_types;
            final int playlistFilesResId = R.array.Audio138997_track_files;
            playlistExpandable = Playlist.isExpandable(this, playlistTypesResId,
                    playlistFilesResId);
            if (playlistExpandable) {
                needRefresh = true;
                // A zero maximum age is used when recreating with the info dialog open or a lookup
                // pending; otherwise a saved file up to a day old is accepted.
                long maxAge = (showingTrackInfo || pauseWhileGettingInfo ?
                        0 : ONE_DAY_MILLISECS);
                loadPlaylistService(maxAge);
            }
            else {
                final int playlistTitlesResId = R.array.Audio138997_track_titles;
                final int playlistDescriptionsResId = R.array.Audio138997_track_descriptions;

                // A fixed list is built from the title, description, type and file arrays right
                // away, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio138997/playlist_589630_617121_138997";
                expander = expander.withResources(this, playlistFilesResId,
                        playlistTitlesResId, playlistDescriptionsResId, playlistTypesResId);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy, so no build is started. On a fresh start the flags are still
            // computed so that the refresh item appears, and the indicator starts if it is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio138997_track_types,
                        R.array.Audio138997_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio138997_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Clearing the flag on OK and on cancel keeps the dialog
                                        // from being shown again after the next recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Audio138997.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case PROGRESS_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling the progress dialog stops the lookup and forgets the
                                // item, so a later showTrackInfo is not triggered by this request.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            }
                        });
                return (dialog);
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When kept, share is promoted to always show in the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an expansion was already
        // running, its indicator starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped when the activity is really going away. During a configuration
        // change retainingInstance is true and it keeps playing.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case (R.id.refresh): {
                // The list position is saved first, so that refreshAdapter scrolls back to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138997");
                handled = true;
                break;
            }

            case (R.id.share): {
                String info = "";
                // When the service is active, the text is built from its now-playing title, unless
                // that equals the no-track string, plus the current item's uri if shareable.
                // Otherwise the local playlist's current item is described.
                if ((audioService != null) && audioService.isActive()) {
                    String playlistTitle = audioService.getNowPlayingText();
                    if (playlistTitle != null && playlistTitle.length() > 0 &&
                            !playlistTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, playlistTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    info = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text names the app instead.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case (R.id.stop): {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case (R.id.goto_current_track): {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Menu-driven repeat changes pass a null message, so no toast is shown. With no
            // playlist the item is left to the superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            default: {
                break;
            }
        }

        if (!handled) {
            return (super.onOptionsItemSelected(item));
        }

        return (true);
    }

    // Called when the system is about to start resuming a previous activity. This is typically used
    // to commit unsaved changes to persistent data, stop animations and other things that may be
    // consuming CPU, and so on. It should be quick, because the next activity will not be resumed
    // until it returns. Followed either by onResume() if the activity returns back to the front, or
    // by onStop() if it becomes invisible to the user.
    @Override
    protected void onPause() {
        super.onPause();

        // Example: recorded rotation 0, current rotation 1 (portrait to landscape) means a
        // rotation, so playback keeps going; equal values mean the user left and playback stops.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Keep playing across a rotation, stop otherwise.
                    if (displayRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // The list position is saved for refreshAdapter, and retainingInstance is reset so that a
        // later real destroy stops playback.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case INFO_DIALOG_ID:
            {
                // The dialog is only filled while the info flag is up and its view exists. A stale
                // showDialog after the flag was cleared leaves it as it is.
                if (!showingTrackInfo || (infoDialogView == null))
                {
                    return;
                }

                TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Each field follows the same rule: non-empty text shows its heading, separator
                // line and value; empty or null hides all three with GONE so that they take no
                // space.
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)infoDialogView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the description has been
                            // laid out; scrolling earlier would have no height to scroll into.
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case PROGRESS_DIALOG_ID:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams use StreamInfoTask2 unless the uri is the one that last failed,
                    // in which case the empty info is shown at once instead of querying it again.
                    if (item.type.isLiveStream()) {
                        // Skip the lookup when the stream already failed last time.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info) {
                                    // Compared by identity with TrackInfo2.empty(): a null or
                                    // empty result marks the uri as bad before the dialog is
                                    // shown.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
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
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio138997TrackInfoListener(this, item);
                        // Asset tracks are read through a file descriptor for the asset path. A
                        // non-empty playlist folder is prefixed, so uri a.mp3 in folder sfx
                        // becomes sfx/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask audioTask = new StreamInfoTask(listener);
                            pendingTask = audioTask;
                            audioTask.execute(item.uri);
                        }
                    }
                }
                else if (mainHandler != null)
                {
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode, with OFF as the default.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
            case REQUEST_PERMISSION_NOTIFICATION:
            case REQUEST_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = pendingRingtoneType;
                    switch (requestCode) {
                        case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case REQUEST_PERMISSION_NOTIFICATION:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case REQUEST_PERMISSION_ALARM:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;

                        default:
                            break;
                    }
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including denial and unknown
        // request codes.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // Called after your activity has been stopped, prior to it being started again. Followed by
    // onStart().
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: an EXPANDED status re-runs the expansion and a
        // SAVED status reloads the file, accepting one up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio138997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(ONE_DAY_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Tells onDestroy and onUserLeaveHint that this teardown is a configuration change, so
        // they do not stop playback.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is only saved when a lookup is running; onCreate reads its presence
        // back as pauseWhileGettingInfo.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise no offset is saved, and onCreate's getInt falls back to 0.
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(KEY_PROGRESS_STARTED, progressStarted);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    // Called when the activity is becoming visible to the user. Followed by onResume() if the
    // activity comes to the foreground, or by onStop() if it becomes hidden.
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The START intent binds to SoundboardService; the connection callback supplies the
        // service and runs any pending auto-play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so a receiver is never registered twice.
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
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so the
        // write does not overlap one already in progress.
        if (playlistExpandable) {
            if (!Audio138997_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled with interruption and forgotten, so its onPostExecute
        // will not redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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

        // The views are dropped so that setStatusText and the position handler look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour was found, and the previous toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint () {
        // Playback stops when the user leaves for another app, unless the teardown is a
        // configuration change.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Private methods ----------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    private String describeItem(AudioItem item) {
        // Builds title, then parenthesised album, artist and year that are present, then the uri
        // if shareable, all wrapped in the listening_to string. Example: title T, album A, year Y
        // gives "T (A, Y)". With no title, the uri alone is used.
        String description = "";
        if (item == null) {
            return (getString(R.string.listening_to, description));
        }

        String title = item.title;
        if ((title == null) || (title.length() == 0)) {
            if (item.uri != null) {
                if (item.uri.length() > 0) {
                    description = item.uri;
                }
            }
            return (getString(R.string.listening_to, description));
        }
        description = title;

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasAlbum || hasArtist || hasYear) {
            description += " (";

            if (hasAlbum) {
                description += album;
                if (hasArtist) {
                    description += ", " + artist;
                }
                if (hasYear) {
                    description += ", " + year;
                }
            }
            else if (hasArtist) {
                description += artist;
                if (hasYear) {
                    description += ", " + year;
                }
            }
            else if (hasYear) {
                description += year;
            }
            description += ")";
        }

        if (item.isShareable()) {
            if (description.length() > 0) {
                description += " ";
            }
            description += item.uri;
        }

        return (getString(R.string.listening_to, description));
    }

    private void requestWriteAndSetRingtone(int requestCode, int trackIndex) {
        // Stores the request so that the permission callbacks can resume it. Without storage write
        // permission it asks first, through a rationale dialog or directly; with permission the
        // sound is set at once.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // pendingRequestCode is read at click time, so the
                                        // permission result comes back with the code that was
                                        // stored when this dialog was shown.
                                        ActivityCompat.requestPermissions(Audio138997.this, permissions, pendingRequestCode);
                                        break;
                                    }

                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio138997.this, permissions, requestCode);
            }
        }
        else {
            // The request code maps to a sound type: 1 ringtone, 2 notification, 3 alarm. Any
            // other code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE: {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION: {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }

                case REQUEST_PERMISSION_ALARM: {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }

                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        // Explains why the system write-settings screen is needed, then opens it for this package.
        // The answer returns through onActivityResult with request code 50.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                        break;
                                    }

                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by the button id in its switch.
        // The cancel listener covers dismissing with back or by touching outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio138997_PlaylistManager.class);
        final int playlistTypesResId = R.array.Audio138997_track_types;
        final int playlistFilesResId = R.array.Audio138997_track_files;
        final int playlistTitlesResId = R.array.Audio138997_track_titles;
        final int playlistDescriptionsResId = R.array.Audio138997_track_descriptions;

        // The manager receives a playlist that carries only the id and modes, plus the resource
        // ids and file name. The PLAYLIST_EXPANDED branch of the receiver later reads the expanded
        // list back through getCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio138997/playlist_589630_617121_138997";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio138997_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", playlistFilesResId);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", playlistTitlesResId);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , playlistDescriptionsResId);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTypesResId);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138997_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void loadPlaylistService(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist. maxAgeMillisecs lets the manager reject a saved file older than that.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.action.LOAD", null,
                this, Audio138997_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138997_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private boolean isNewBadHtml(String html) {
        boolean fetchNeeded = ((html != null) && (!html.equals(lastBadHtml)));
        return (fetchNeeded);
    }

    // Hands the service's playing position over to a newly loaded copy of the same playlist.
    private void syncWithService(Playlist newPlaylist) {
        // When the service holds another playlist altogether, it returns early and the service
        // keeps it. Otherwise the service's position is carried over and the service is switched
        // to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is only remapped when the service's list differs from the activity's.
                // The service's own index is reused if it still points at the playing item;
                // otherwise the playing item is looked up in the new list by item and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    // An index that was not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // RecyclerView's adapter instance stable across reloads.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio138997);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the position saved by saveListPosition, or to 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped, or paused on a different
                    // playlist, so it never interrupts playback already in progress. The request
                    // is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The item is read through the adapter, so without an adapter, or with an index the
            // adapter does not resolve, nothing starts.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            // The play intent is sent first, and it is reused to bind when no binding exists, so
            // the service can be started from an unbound screen.
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.action.SAVE", null,
                this, Audio138997_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138997_playlist.json");
        // The playlist is passed to the manager through its static current-playlist slot; only the
        // file name travels in the intent.
        Audio138997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // This preferences file is also read by getRepeatMode, so the mode survives restarts.
        // commit writes synchronously before returning.
        SharedPreferences options = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString(KEY_REPEAT_MODE, modeName);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // One toast instance is created lazily and its text replaced on each call.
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

    private void setStatusText(String s) {
        // The text is stored before the view is touched, so it is saved for recreation even when
        // the title view is missing.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted. Live streams are rejected, and so is the ringtone type
        // on devices without telephony; otherwise SetRingtoneService gets the item, the playlist
        // folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                String formattedText;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        formattedText = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, formattedText, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        formattedText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, formattedText, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String formattedText = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, formattedText, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int ringtoneType) {
        int id;
        String label;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        label = getString(id);
        return (label);
    }

    private static String getAnalyticsEventName () {
        return ("Soundboard".toLowerCase() + "_event");
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored name defaults to OFF. valueOf throws IllegalArgumentException if the stored
        // name is not a RepeatMode constant. The fallbacks below apply only when the preferences
        // object is null.
        SharedPreferences options = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (options != null) {
            String repeatName = options.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, in which case 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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
        return (shuffleMode);
    }

    // Shows the progress indicator on the refresh action, or remembers to do so once the menu exists.
    private void updateRefreshAction() {
        boolean success = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            success = false;
        }
        else {
            success = true;
        }
        // progressStarted ends up true only when the menu item does not exist yet.
        // onCreateOptionsMenu then finds the item and calls back here, which expands the indicator
        // and resets the flag.
        progressStarted = success;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when there is no menu item, so a recreated menu does not
        // restart the indicator.
        progressStarted = false;
    }

    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Pending state is cleared first, so that a dialog cancel or an instance save after this
        // point sees no lookup running.
        Audio138997.this.pendingTask = null;
        Audio138997.this.pendingItem = null;
        if (mainHandler != null) {
            final TrackInfo2 info2 = info;
            final AudioItem item2 = item;
            // All UI work is posted to mainHandler, so it runs on that handler's thread whichever
            // thread the listener calls from.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String statusText = "";
                    // Without real info, only the item's title is shown. With info, the song title
                    // is appended after a blank line, and the trackShoutcast field gets five
                    // lines: online or offline status, listeners, peak, maximum and bitrate.
                    if ((info2 == null) || (info2 == TrackInfo2.empty())) {
                        trackTitle = item2.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = info2.getSongTitle();
                        trackTitle = ((description.length() > 0) ?
                                (item2.title + lineSeparator + lineSeparator + description) :
                                item2.title);
                        // A status of 0 selects the offline text; any other value selects online.
                        statusText = getString(info2.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info2.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info2.bitrate);
                    }
                    trackShoutcast = statusText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item2.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewBadHtml(item2.uri);
                }
            });
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingOurPlaylist() {
        boolean thisPlaylist = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
        return (thisPlaylist);
    }

    private boolean canWriteSettings() {
        // From API 23 (Marshmallow) writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; older versions always allow it.
        boolean canWrite = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                android.provider.Settings.System.canWrite(this) : true);
        return (canWrite);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present. Only a phone type of NONE reports
        // that there is none.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
}
