/*
 * Runs a soundboard screen that lists tracks in a RecyclerView and hands playback to a bound audio
 * service, with a cache service and a playlist manager service working beside it. The playlist is
 * built straight from resource arrays, or, when Playlist.isExpandable reports those arrays as
 * expandable, it is loaded from or expanded into a JSON file by the playlist manager, whose
 * results arrive as local broadcasts and replace the playlist field. Once the audio service
 * connects, the activity gives it this playlist unless it already holds a different non-empty one.
 * Row taps, buttons and context-menu entries become play, pause, stop, next or previous intents,
 * cache requests, or a ringtone, notification or alarm assignment gated by permission steps. Track
 * info dialog state, the refresh spinner flag and the status text are saved in onSaveInstanceState
 * and read back in onCreate.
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
 * Acts as the button click listener and as both row listeners of PlaylistAdapter; updateListView
 * passes this activity as three of the adapter's constructor arguments, so row taps arrive in
 * onItemClick and row context menus are built in onCreateItemContextMenu.
 */
public class Audio133887 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Only read by getEventName, which lowercases it and appends a suffix: "Soundboard" becomes
     * "soundboard_event".
     */
    private static final String ACTIVITY_NAME = "Soundboard";
    /**
     * One file name shared by the LOAD, SAVE and EXPAND intents sent to the playlist manager and
     * by the reload PendingIntent built for download-then-play, so every one of them refers to the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio133887_playlist.json";
    /**
     * Name of the SharedPreferences file holding the repeat mode; setRepeatMode writes the mode's
     * enum name under TRACK_PLAYER_PREF_REPEAT_MODE and getRepeatMode reads it back.
     */
    private static final String TRACK_PLAYER_PREFS = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    private static final String TRACK_PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Cache file selected as soon as the cache service connects; the file named below is then
     * handed to mergeAndDelete, so the selection happens first.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String AUDIO_CACHE_STALE_FILE = "Audio133887_cache.dat";
    /**
     * 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the maximum age sent with a LOAD request when
     * no track info dialog is pending and when onRestart finds the status SAVED.
     */
    private static final long PLAYLIST_EXPIRATION_PERIOD = 86400000L;
    /**
     * Values sent to SetRingtoneService as RINGTONE_TYPE and turned into display names by
     * getSoundTypeName. They are not the permission request codes below: notification uses code 2
     * and type 2, but alarm uses code 3 and type 4.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Permission request codes; each maps to one of the sound types above.
    static final int SETTINGS_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The switches in onRequestPermissionsResult and saveTrackWithPermission turn these codes into
     * sound types, so a new code needs a case in both.
     */
    static final int SETTINGS_PERMISSION_REQUEST_NOTIFICATION = 2;
    static final int SETTINGS_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to know the user
     * is back from that screen and to continue with the pending sound request.
     */
    private static final int RINGTONE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Keys for the saved instance bundle; onSaveInstanceState writes each one and onCreate reads
     * it back, so a key added on one side must be added on the other.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra with the row index to start playing; onCreate reads it into autoPlayTrackIndex
     * with -1 when absent, and any negative value means no auto-play.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;
    /**
     * Key in the activity's own preferences for the first fully visible row; saveListIndex writes
     * it and updateListView scrolls back to it, using 0 when nothing was stored.
     */
    private static final String PREF_TRACK_LIST_INDEX = "listIndex";

    private static boolean initialFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the fixed argument "material".
     */
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultIndex; both share paths pass it to
     * AppNames.getName for the fallback text.
     */
    int appNameId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves the file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action view once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * The request code and row index waiting for a permission outcome; -1 in both means nothing is
     * pending, and every refusal, cancel or finished request puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Only read in onServiceConnected and updateListView, where a true value starts track 0 once
     * both the playlist and the service are present.
     */
    private boolean pendingAutoPlay;

    /**
     * Inflated in onCreateDialog and searched in onPrepareDialog and onSaveInstanceState for the
     * fields and scroll view of the track info dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved while the dialog shows and replayed by a
     * posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * fields only while it is set.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; set before DIALOG_ID_TRACK_INFO_PROGRESS is shown and
     * cleared when the result arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL whose stream info fetch last failed with error code -1 or -3; isNewHtml compares against
     * it so that URL is not fetched again. It is volatile because the StreamInfoTask2 error
     * callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private PlaylistLoader loadingTask;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheServiceBound;
    private boolean configRetained;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private MenuItem refreshMenuItem;
    private boolean shareActionVisible = false;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private int pendingSeekPosition = -536870913;
    private int lastKnownPosition = -536870913;

    /**
     * Holds the visibility the next blink run applies; each run of the timer's Runnable shows or
     * hides the current-time label and then flips this flag, so the label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; dialog removal and showTrackInfo's dialog work go through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation at creation; onPause stops playback only when the rotation still equals it,
     * so a pause caused by turning the device does not stop the sound.
     */
    private int initialRotation = -1;

    /**
     * Row to start once both playlist and service are available; whichever of onServiceConnected
     * or updateListView gets there first plays it and puts it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Brings the cache states of the playlist's items in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it without
         * a null check.
         */
        Audio133887 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Set whenever a cache entry's saved flag or state is changed, so onPostExecute
            // refreshes the list only when needed.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // A saved or downloaded file counts as cached only while on Wi-Fi, and QUEUED
                // downloads are resumed only while some network is connected.
                boolean autoCache = NetworkState.isWifi();
                boolean allowDownloads = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service holds a different playlist, currentItem becomes
                    // AudioItem.empty(), so no row of this playlist is treated as the current
                    // track.
                    boolean audioServiceTracks =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            (audioServiceTracks
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop stops early once cancel is called, as onStop does, leaving the rest
                    // of the playlist unchecked.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved entry keeps its flag only if autoCache is true and its
                                // file name is non-empty and points at an existing file; otherwise
                                // setItemSaved(false) is called. On mobile data autoCache is
                                // false, so every saved entry is unsaved.
                                if (cacheItem.saved) {
                                    boolean cached = false;
                                    if (autoCache &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }

                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // An unsaved DOWNLOADED entry becomes saved when its file is
                                    // present under the same Wi-Fi rule, and otherwise drops back
                                    // to NONE; either way the list needs a redraw.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (autoCache &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                cached = true;
                                            }
                                        }
                                        if (cached) {
                                            activity.cacheService.setItemSaved(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // A QUEUED entry is queued again only for cacheable items that are
                                // not live streams and only while connected; when downloads are
                                // not allowed it falls to the else branch below, which only acts
                                // on PLAYING or STREAMING.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // clearing marks left from earlier playback.
                                    if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            (!audioServiceTracks || !current)) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets its state straight from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (audioServiceTracks && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service only the file checks run, since there is no
                    // current track to compare states against.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean cached = false;
                                    if (autoCache &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }

                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (autoCache &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                cached = true;
                                            }
                                        }
                                        if (cached) {
                                            activity.cacheService.setItemSaved(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can unbox it into the changed flag.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task leaves the list as it is even when entries changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the service position, moves the seek bar and writes the time label, then reposts
     * itself through the seek bar one second later while the service keeps playing; once playback
     * stops it is not reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio133887.this.audioService != null) {
                if (Audio133887.this.seekBar != null) {
                    int position = Audio133887.this.audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 shows "0:00" in the label instead of a formatted time.
                    if (position != -1) {
                        Audio133887.this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        Audio133887.this.seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    // The label is looked up lazily because onStop does not keep it and the view
                    // may not have been found yet.
                    if (Audio133887.this.currentTimeView == null) {
                        Audio133887.this.currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (Audio133887.this.currentTimeView != null) {
                        Audio133887.this.currentTimeView.setText(currentTime);
                    }
                    if (Audio133887.this.audioService.isPlaying()) {
                        Audio133887.this.seekBar.postDelayed(Audio133887.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Listens for the audio service broadcasts registered in onStart; every action is ignored
     * unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows so each row shows the new play, pause or stop
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again here because onStop sets the field to null.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A POSITION_CHANGED broadcast without the extra moves the bar to 0 and shows
                    // the time for 0.
                    int position =
                            intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(currentTime);
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                // Errors without a message leave the status text as it is.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service out of the ServiceBinder's serviceRef, so the bound service must be an
        // AudioService. When the service holds a non-empty playlist equal to ours, its instance
        // replaces ours so both share one current index; when it holds none or an empty one, ours
        // is handed over. A different non-empty playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio133887.this.audioService =
                    ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Also swaps the adapter to the service's instance so the rows show the
                        // service's current track and states.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play row wins over pendingAutoPlay and returns early, after
                // clearing both so the start happens once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }


        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService still refers to the old service until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects the current cache file before merging the stale one, so entries are merged
            // into the selected cache.
            Audio133887.this.cacheService =
                    ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;
            cacheService.selectCache(AUDIO_CACHE_FILE);
            cacheService.mergeAndDelete(AUDIO_CACHE_STALE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    /**
     * Handles the playlist manager's results; onStart registers it for loaded, not loaded, saved,
     * expanded and error actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should get the new playlist is decided before playlist is
                // replaced below, because isSamePlaylist() here has to compare against the playlist this
                // activity had until now. Only a service with no playlist, or one already on ours,
                // is switched. A service playing another playlist is left alone.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            (servicePlaylist.isSamePlaylist(playlist))) {
                        updateServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Repeat and shuffle modes are read from the preferences before the swap and
                // stamped on the loaded playlist, so the loaded file cannot override the user's
                // choice.
                Playlist loadedPlaylist = Audio133887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListView();
                    // A loaded playlist is written back to the file at once.
                    savePlaylistFile();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, an expansion from resources is started
                // instead.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for PLAYLIST_LOADED, made before playlist is replaced so
                // isSamePlaylist compares against the old one.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            (servicePlaylist.isSamePlaylist(playlist))) {
                        updateServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike PLAYLIST_LOADED no save follows, since expandPlaylist already asked
                    // the manager to save after expanding.
                    updateListView();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion has ended, so the refresh spinner is collapsed.
                hideRefreshAction();
            }
            else if (!"com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name not in the
                    // enum. Only ERROR_EXPANDING has an effect, collapsing the spinner; loading
                    // and saving errors change nothing here.
                    String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus st = PlaylistStatus.valueOf(status);
                        switch (st) {
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                return;
                            case ERROR_SAVING:
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances of this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio133887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        // A value of -1 leaves the color kept earlier; the status bar color is not stored.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    private int toolbarColor;

    /**
     * The platform calls this when the user leaves by choice, such as pressing Home; a playing
     * service gets a stop intent unless a configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if ((audioService != null) && (!configRetained)) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Answers permission requests made by saveTrackWithPermission. Only the first result is
     * checked, since a single permission is requested, and the pending code and index are cleared
     * after every outcome, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses pendingTrackIndex because the callback carries no row index; it was
                    // stored when the request was made.
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case SETTINGS_PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            case SETTINGS_PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request so it survives the trip to the system screen. OK opens the write-settings
     * page for this package and leaves the pending values for onActivityResult; Cancel, another
     * button or dismissing the dialog clears them.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, RINGTONE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound, after write-settings access: external storage write
     * permission. Without it a rationale dialog or a direct request follows, with the answer
     * arriving in onRequestPermissionsResult; with it the sound is set at once. An unknown code
     * sets nothing but still clears the pending values.
     */
    private void saveTrackWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with pendingRequestCode, which still equals requestCode
                                // unless another request started while the dialog was open.
                                ActivityCompat.requestPermissions(Audio133887.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio133887.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held no callback will come, so the sound is set here and
            // the pending values cleared right after.
            switch (requestCode) {
                case SETTINGS_PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                case SETTINGS_PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case SETTINGS_PERMISSION_REQUEST_ALARM:
                    setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Handles the return from the write-settings page; the decision rests on canWriteSettings
     * rather than on resultCode. When access is now granted and a request is pending, the storage
     * permission step follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RINGTONE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the list and decides where the playlist comes from. The playlist manager may already
     * be working from an earlier instance, so a new load or build happens only when it is not
     * loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio133887_activity_title);
        // findViewById needs the layout already set by the time this runs.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps any value other than -1 already in the field.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // True while the track info dialog is shown or its data is still being fetched.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Saved track info state is put back first because the playlist branch below uses it
            // to choose the maximum age of the file load.
            trackInfoPending =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // An item still in the bundle means a fetch was running when the instance was saved,
            // which counts as pending track info even if no dialog showed.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            // Writes the text straight back into the title view as well as the field.
            if (statusText != null) {
                setStatusText(statusText);
            }
            boolean progress =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS);
            progressWhenReady = progress;
            boolean refresh =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            needRefreshAction = refresh;

            boolean isExpandable =
                    savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
            playlistExpandable = isExpandable;
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, so a recreated activity whose intent still carries the extra
            // gets the index again.
            autoPlayTrackIndex =
                    intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is still loading from an earlier instance, its result will arrive as a
        // broadcast, so no second load or build is started.
        if (!Audio133887_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio133887_track_types,
                            R.array.Audio133887_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Pending track info selects a maximum age of 0 instead of the 24-hour period.
                long maxAge;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = PLAYLIST_EXPIRATION_PERIOD;
                } else {
                    maxAge = 0L;
                }

                loadPlaylistFile(maxAge);

            } else {
                // Non-expandable playlists are built here in one go from four parallel resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The same id string is built in expandPlaylist:
                // "Audio133887/playlist_589630_617121_133887".
                expander.id = ("Audio133887/" + "playlist_589630_617121" + "_" + "133887");

                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio133887_track_files,
                        R.array.Audio133887_track_titles,
                        R.array.Audio133887_track_descriptions,
                        R.array.Audio133887_track_types);

                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                this.playlist = loaded.build();

                updateListView();
            }
        } else {
            // A restored instance keeps the saved expandable and refresh flags; a fresh one works
            // them out again and shows the refresh item only for an expandable playlist.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio133887_track_types,
                                R.array.Audio133887_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its spinner back; before the menu exists this only
            // sets progressWhenReady.
            if (Audio133887_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
        // The starting rotation is kept for onPause.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy()
    {
        // Same stop rule as onUserLeaveHint: a destroy that is part of a configuration change
        // keeps playing.
        if (audioService != null) {
            if (!configRetained) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // Cancels a running info fetch so its result does not arrive after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Builds the options menu. The share item is dropped unless shareActionVisible is set, and the
     * refresh item only exists while needRefreshAction is set; refreshMenuItem is kept for the
     * spinner methods, or nulled when the item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is applied now that refreshMenuItem is
            // found.
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's saved status
     * decides the next step: EXPANDED expands again, SAVED reloads the file under the 24-hour
     * rule, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio133887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_EXPIRATION_PERIOD);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called between onStop and onDestroy in a configuration change, after onPause has put the
     * flag back to false, so onDestroy then sees true and keeps playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when the activity is paused at the same rotation it started with; a changed
     * rotation means a turn of the device rather than leaving. The row position is saved each
     * time, and the retained flag is reset for the next pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display =
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        saveListIndex();

        configRetained = false;
    }

    /**
     * Binds to SoundboardService and registers the three local receivers. serviceStarted stops a
     * second bind before onServiceConnected has set serviceBound; onStop resets both flags.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                        SoundboardService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver field is null after onStop, so registration happens once per start and
        // never twice for one receiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart in reverse: an expandable playlist is saved unless the manager is already
     * saving, the sync task is cancelled, the service is unbound and both flags reset so the next
     * onStart binds again, and receivers are unregistered and nulled so onStart makes new ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio133887_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Views are dropped so the lazy lookups find them again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch item is stored only when present; onCreate treats its presence as
        // pending track info.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView
                        .findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog refreshes them before each show. Both
     * exits of the info dialog clear showingTrackInfo so a recreated activity does not bring it
     * back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item. removeDialog discards the managed dialog, so the next showDialog
                        // builds it again through onCreateDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set. Each section, made of a
                // heading, a line and a text, is hidden with GONE when its value is null or
                // empty and shown with VISIBLE otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackTitle != null) &&
                                (trackTitle.length() > 0)) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) &&
                            (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) &&
                            (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) &&
                            (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // is set and the view has had a chance to lay out;
                                // trackInfoScrollY holds the offset saved before recreation, or 0
                                // for fresh info.
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                return;
            case DIALOG_ID_TRACK_INFO_PROGRESS:
            {
                // Starts the info fetch each time the progress dialog is prepared. Live streams
                // use StreamInfoTask2 and assets use AssetInfoTask; other items use StreamInfoTask
                // on the URI. Without a pending item the dialog is removed again.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL that failed before is not fetched again; the dialog goes straight
                        // to showTrackInfo with empty info.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only error codes -1 and -3 mark the URL as bad; other errors
                                    // leave lastBadHtml unchanged.
                                    if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                                    TrackInfo2.empty());
                        }
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoListener listener = new Audio133887InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            // The playlist folder is a path prefix inside the assets: folder
                            // "sounds" and uri "a.ogg" open "sounds/a.ogg", while a null or empty
                            // folder opens "a.ogg".
                            String prefix = playlist != null ? playlist.folder : null;
                            String fullPath = path;
                            if ((prefix != null) && (!"".equals(prefix))) {
                                fullPath = prefix + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // removal is posted, so it runs after the current prepare call
                            // returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        Audio133887.this.removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending item, as after the fetch was already cancelled, leaves nothing to
                // show, so the progress dialog is removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    });
                }

                return;
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any mode not listed, and OFF,
     * check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Share text for the service's active track is the listening_to string with the
            // now-playing text, unless that text is empty or equals the no_track string, followed
            // by the URI when the item is shareable. Without an active service the playlist's
            // current row is described by buildNowPlayingText.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to describe falls back to listening_to with the app's name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.repeat_mode_single:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode;
                int menuItemId = item.getItemId();
                switch (menuItemId)
                {
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                }
                // Without a playlist the choice is not handled here and passes to the superclass;
                // the stored preference is then not written either.
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode;
                int menuItemId = item.getItemId();
                switch (menuItemId)
                {
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                }
                handled = false;
                break;
            }

            // The row position is saved before expanding, so updateListView scrolls back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133887");
                break;

            // Only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            // When the service plays our playlist it moves to the previous track itself; otherwise
            // only the local current index moves and the rows redraw, with no sound.
            case R.id.prev:
                if (isPlayingOurPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Hands the current playlist to the service and starts at its current index; without a
            // playlist the index sent is 0.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133887");
                }
                break;

            case R.id.next:
                // Mirrors the prev button: the service advances when it plays our playlist,
                // otherwise the local index moves with AdvanceReason.MANUAL.
                if (isPlayingOurPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Each tap moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, storing it and showing the matching toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode rptmode = getRepeatMode();
                switch (rptmode)
                {
                    case ONE_TRACK:
                        rptmode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rptmode, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        rptmode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rptmode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        rptmode = Playlist.RepeatMode.OFF;
                        setRepeatMode(rptmode, getString(R.string.repeat_is_off));
                        break;
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
        }
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id,
     * as set in onCreateItemContextMenu. An id of -1 goes to the superclass; a group whose action
     * is disabled or fails its checks falls through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        AudioItem audioItem;

        Intent intent = null;

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 share one path: with write-settings access the storage step follows,
            // otherwise the settings dialog is shown first with the same code and position.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(SETTINGS_PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestSettingsPermission(SETTINGS_PERMISSION_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(SETTINGS_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        requestSettingsPermission(SETTINGS_PERMISSION_REQUEST_NOTIFICATION,
                                position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(SETTINGS_PERMISSION_REQUEST_ALARM, position);
                    }
                    else
                    {
                        requestSettingsPermission(SETTINGS_PERMISSION_REQUEST_ALARM, position);
                    }
                    return true;
                }
                break;

            // Builds a share text for the chosen row; failures show a toast and still report the
            // item as handled.
            case 4: // Share
                if (shareMenuEnabled)
                {
                    String shareText;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Stores the row as the pending item; showing the progress dialog triggers
            // onPrepareDialog, which starts the fetch.
            case 6: // Track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Downloads a cacheable non-live track and plays it when done. The play intent carries
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file. Each PendingIntent gets a fresh request code so earlier ones with the
            // same action and component are not reused with old extras.
            case 11: // Download, then play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio133887_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio133887_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the call directly; otherwise the same request
                        // goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio133887");
                        return true;
                    }
                }
                break;

            // Queues a cacheable non-live track without playing it, either through the bound cache
            // service or as a DOWNLOAD intent with AUTOPLAY false.
            case 12: // Download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null))
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups start playback of the row and log a Play event.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio133887");
                return true;

            // Pause and stop act only when the row is the current track of our playlist in the
            // service; for other rows the item falls through to return true with nothing done.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // For the service's current row the player seeks to 0 and the stored progress resets;
            // for any other row only the stored progress resets, and only when the cache service
            // is bound. Rows redraw only if something changed.
            case 18: // Back to the start of the track
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19: // Delete the cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133887");
    }

    /**
     * Adds entries only for a valid row. Group ids 1 to 4 match onContextItemSelected and each
     * item id is the row position. The ringtone entry also needs a device with a phone radio, and
     * the menu title falls back to a fixed string when the row has no item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasCellularPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * With the refresh item present its action view is expanded and no spinner is left pending;
     * without it progressWhenReady is set so onCreateOptionsMenu expands it later. For example, a
     * call from onCreate runs before the menu exists and only sets the flag.
     */
    private void updateRefreshAction()
    {
        boolean progress = true;
        if (refreshMenuItem != null)
        {
            MenuItem menuItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the action view if the item exists and clears any pending spinner request either
     * way.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItem menuItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        boolean progress = false;
        progressWhenReady = progress;
    }

    /**
     * Asks the playlist manager to expand the resource arrays. An empty playlist with the fixed
     * id, source, modes and class name is set as the manager's current playlist first; the
     * PLAYLIST_EXPANDED branch of the receiver later reads getCurrentPlaylist back. The intent
     * asks for a save after expanding, and the spinner is shown.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio133887_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = ("Audio133887/" + "playlist_589630_617121" + "_" + "133887");
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist placeholder = expander.build();

        Audio133887_PlaylistManager.setCurrentPlaylist(placeholder);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133887_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133887_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133887_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133887_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through the receiver; the
     * maximum age travels with the intent.
     */
    private void loadPlaylistFile(long expirationPeriod)
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.LOAD", null, this,
                Audio133887_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriod);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.SAVE", null, this,
                Audio133887_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The activity's playlist is made the manager's current playlist before the SAVE intent
        // goes out.
        Audio133887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback position over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. A service without a playlist skips
        // the index work but still receives the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If servicePlaylist.matches(playlist) holds, the service index is left as it is
                // and only the position is copied. Otherwise the service playlist must match the
                // new one, or nothing changes at all, not even setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI. For example, a current track at service index 3
                    // that the new playlist holds at index 5 moves the new playlist to 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback position is copied in every case where the service had a playlist,
                // including the matches case.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the saved row (0 if none). With the service present it starts the auto-play row, or track
     * 0 when pendingAutoPlay is set, only if the service is stopped or paused on another playlist,
     * so a track of ours already playing or paused is not restarted.
     */
    private void updateListView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio133887);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_TRACK_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaysOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaysOurs)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The auto-play index is used up even when playback was not started; with no
                // service yet it stays for onServiceConnected.
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean servicePlaysOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaysOurs)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The item is looked up through the adapter, so nothing plays before updateListView has
     * created it. The current index is set on the playlist even when the service is missing. When
     * not bound, a bind starts so later state broadcasts and controls have a service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Makes a one-line description. With title "Boom", artist "Band" and album "Live" it gives
     * "Boom (Band, Live)"; a shareable item adds a space and its URI; a missing title uses the URI
     * alone. The result is wrapped in the listening_to string, even when the description is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowListeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowListeningTo = title;
            } else {
                String fromUri = item.uri;
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    nowListeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowListeningTo);
    }

    /**
     * Applies the mode to the service, the playlist and the preferences, so getRepeatMode returns
     * it on later loads. commit writes synchronously. One toast is reused, so quick repeated taps
     * replace its text instead of stacking messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerPrefs = getSharedPreferences(TRACK_PLAYER_PREFS, MODE_PRIVATE);
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString(TRACK_PLAYER_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((str != null) && (str.length() > 0) &&
                (str != null) && (str.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * The preferences are the source of truth, with OFF's name as default, so a fresh install
     * starts with repeat off. valueOf throws for a stored name not in the enum. The playlist,
     * service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences playerPrefs = getSharedPreferences(TRACK_PLAYER_PREFS, MODE_PRIVATE);
        if (playerPrefs != null) {
            String repeatModeString = playerPrefs.getString(TRACK_PLAYER_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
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

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible such as an
     * empty list, is stored as 0.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_TRACK_LIST_INDEX, firstPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid row, not a live stream, and a phone radio when a ringtone is asked for.
     * Only then does SetRingtoneService get the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int type)
    {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item =
                (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasCellularPhone()) &&
                (type == SOUND_TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Any type other than the three constants throws IllegalArgumentException; every shown caller
     * passes one of them.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type) {
            case SOUND_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case SOUND_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Clears the fetch state at once and posts the dialog work to mainHandler, since it is called
     * from the info tasks' callbacks. The title gets the stream's song title after two line
     * separators when present. trackShoutcast is built from the status and listener counts;
     * artist, album and year are cleared, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run()
                {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // Null info, or the object TrackInfo2.empty() returns, keeps the plain item
                    // title and leaves trackShoutcast empty.
                    if ((trackInfo != null) &&
                            (trackInfo != TrackInfo2.empty())) {
                        String line = System.getProperty("line.separator");
                        String title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + line + line + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackTitle = title;
                        shoutcast = getString((trackInfo.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when service and playlist are both present and the service holds an equal
     * playlist; the receiver, prev and next use it to decide whether the service or the local
     * playlist acts.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean playingOurPlaylist = false;
        if ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playingOurPlaylist = true;
        }
        return playingOurPlaylist;
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so the result is true; from then
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasCellularPhone()
    {
        boolean hasCellularPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasCellularPhone = false;
        }
        return hasCellularPhone;
    }

    /**
     * A null URL is never new; otherwise it is new unless it equals the last URL whose fetch
     * failed.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = false;
        if ((html != null) &&
                (!html.equals(lastBadHtml))) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState and shows it in the track title view,
     * finding that view lazily since onStop drops it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getEventName()
    {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }
}
