/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * offers per-track actions: set as ringtone, notification or alarm sound, share, cache download,
 * and track info. The track list is either built straight from resource arrays or loaded and
 * expanded by a playlist manager service. The manager's results come back as local broadcasts,
 * which replace the playlist field, hand it to the audio service through mergePlaylist, and redraw
 * the list through refreshPlaylistView. onStart binds the audio service and registers the three
 * local receivers, and onStop undoes both, so service-dependent actions only work between those
 * calls. Ringtone actions go through a chain of permission steps. The chain carries the request in
 * pendingPermissionType and pendingTrackIndex until it finishes or is cancelled. Track info goes
 * from the progress dialog, through a background task, to the info dialog, and its fields are
 * saved and restored across recreation.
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

public class Audio141687 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Group ids for track context menu entries. onCreateItemContextMenu adds each entry with one
     * of these as its group and the track position as its item id, and onContextItemSelected
     * switches on the group to pick the action.
     */
    private static final int TRACK_CONTEXT_MENU_RINGTONE = 1;
    private static final int TRACK_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int TRACK_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int TRACK_CONTEXT_MENU_SHARE = 4;
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
     * progress dialog (3) starts the fetch and the info dialog (2) shows the result.
     */
    private static final int TRACK_DIALOG_TRACK_INFO = 2;
    private static final int TRACK_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Storage permission request codes. Each also serves as the pending permission type, so
     * onRequestPermissionsResult can tell from the code alone which of the three sound types to
     * set.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Index passed to AppNames; -1 until onCreate fills in the default index, and used for the
     * fallback share text when a track yields none.
     */
    int sourceId = -1;
    /**
     * Pending ringtone request: set before any permission prompt and reset to -1 on denial, cancel
     * or completion. onActivityResult resumes only when both are not -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode, so quick repeated taps change the text of one toast instead of
     * queuing several.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds; serviceStarting is set while a bind is in
     * flight so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches read by onCreateItemContextMenu and again by onContextItemSelected, so an entry is
     * only acted on when its switch is still on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Toggled by blinkTask on every run to alternate the elapsed-time text between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell leaving the
     * screen from rotating it.
     */
    private int rotationAtStart = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra, or -1; consumed once when both the
     * playlist and the audio service are available.
     */
    private int autoPlayTrackIndex = -1;
    private int toolbarColor;

    /**
     * Lower-cases the fixed name and appends a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        String name = "Soundboard";
        return name.toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone setter's RINGTONE_SET and ERROR actions; onReceive
     * only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's outcome for LOAD, EXPAND and SAVE requests. LOADED and
     * EXPANDED both adopt the manager's current playlist. NOT_LOADED triggers an expansion, so a
     * missing or rejected saved file leads to rebuilding the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode prevRepeatMode;
            Playlist.ShuffleMode prevShuffleMode;
            boolean shouldPlay = false;
            Playlist newPlaylist;
            if ("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded: Merge it with the current playlist.
                shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes are captured before the swap and copied onto the new
                // playlist, so a reload keeps the modes already in effect.
                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                // Static hand-off from the manager; when it is null the current playlist stays and
                // nothing else in this branch runs.
                newPlaylist = Audio141687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio141687.this.playlist = newPlaylist;
                    Audio141687.this.playlist.repeatMode = prevRepeatMode;
                    Audio141687.this.playlist.shuffleMode = prevShuffleMode;
                    // The field already holds the new playlist here, so mergePlaylist compares the
                    // service's list with the new one and carries over the service's current track
                    // and position.
                    mergePlaylist(Audio141687.this.playlist);
                    refreshPlaylistView();
                    // Writes the adopted playlist back to the JSON file through the manager; the
                    // PLAYLIST_SAVED reply needs no action.
                    savePlaylist();
                    // shouldPlay was computed against the old playlist: true when the service had
                    // no playlist or was playing this one, so a different playlist playing
                    // elsewhere is left alone.
                    if (shouldPlay) {
                        audioService.setPlaylist(Audio141687.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded: Start expanding the playlist.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded: Merge it with the current playlist.
                shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                newPlaylist = Audio141687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio141687.this.playlist = newPlaylist;
                    Audio141687.this.playlist.repeatMode = prevRepeatMode;
                    Audio141687.this.playlist.shuffleMode = prevShuffleMode;
                    mergePlaylist(Audio141687.this.playlist);
                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(Audio141687.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the refresh indicator started by expandPlaylist, even when the manager
                // returned no playlist.
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved: No UI update needed.
            } else if ("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any name the enum does not define.
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error changes the UI, by stopping the refresh indicator;
                    // load and save errors fall through with no action.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, text, track and error
     * broadcasts; the guard below drops them all unless the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Another playlist is playing: Ignore all broadcasts
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // Notify the recycler view so the correct indicators are displayed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets the adapter update the play and pause indicators from
                // the new service state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop, so it is found again here on the first broadcast
                // after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing extra gives 0, which moves the bar to the start and shows the
                    // formatted zero time.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed: Don't care
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed: Don't care
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Error: Display the error message with the status.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                // setStatusText also stores the text in statusText, which onSaveInstanceState
                // keeps so the error reappears after recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when the audio service is bound, with the playback state. owner must be set before execute,
     * because the task reads owner's fields from its worker thread. The Boolean result says
     * whether any record changed, and onPostExecute uses it to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        Audio141687 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updateLists = false;
            if (playlist != null && owner.cacheService != null) {
                // Saved files count as playable only on Wi-Fi. Queued downloads restart on any
                // connection.
                boolean allowPlay = NetworkState.isWifi();
                boolean allowQueue = NetworkState.isConnected();
                // With a bound audio service each item's cache state also follows playback;
                // without one, only the saved and downloaded flags are checked against the files.
                if (owner.audioService != null) {
                    // Update the cache state of all audio items in owner.playlist.
                    AudioItem playingItem;
                    // When another playlist is playing, AudioItem.empty() is what each item is
                    // compared with, so no item here is treated as the playing one.
                    boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each pass, so the cancel call in onStop stops
                    // it between items.
                    for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileUri = audioItem.uri;
                        boolean itemIsPlaying = audioItem.isSameAs(playingItem);
                        // Items without a cache record skip this block; only the playing-item step
                        // below can still touch them.
                        if (owner.cacheService.hasItem(fileUri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(fileUri);
                            // Example: a saved record off Wi-Fi, or on Wi-Fi with its file gone,
                            // loses the saved flag. A saved record on Wi-Fi with its file present
                            // is left as is.
                            if (cacheItem.saved) {
                                if (!(allowPlay && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemSaved(fileUri, false);
                                    updateLists = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark whether the downloaded file is still present.
                                if (allowPlay && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemSaved(fileUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                updateLists = true;
                            }
                            // QUEUED downloads are handed back to the cache service only for
                            // cacheable, non-live items and only while some network is connected.
                            CacheItem.CacheState state = cacheItem.state;
                            if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !itemIsPlaying)) {
                                // The item is no longer current: mark it stopped.
                                owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                updateLists = true;
                            }
                        }
                        // If the item is current, derive its cache state from the playback state.
                        if (playlistIsPlaying && itemIsPlaying) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused means stopped; the record is left
                                // unchanged and the pass does not count as an update.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(fileUri, newState);
                            updateLists = true;
                        }
                    }
                } else {
                    // Update cache state for all items in the playlist:
                    // Downloaded files missing: reset their state.
                    // Downloaded files present: Mark them as available.
                    for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileUri = audioItem.uri;
                        if (owner.cacheService.hasItem(fileUri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(fileUri);
                            // Example: a saved record with its file present on Wi-Fi is skipped.
                            // Off Wi-Fi or with the file gone, the saved flag is cleared and the
                            // list marked for redraw.
                            if (cacheItem.saved) {
                                if (allowPlay && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemSaved(fileUri, false);
                            } else {
                                // Unsaved records matter only once DOWNLOADED; any other state is
                                // skipped without counting as a change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowPlay && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemSaved(fileUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateLists = true;
                        }
                    }
                }
            }
            // Boxed so it fits the Object result type; onPostExecute unboxes it.
            return new Boolean(updateLists);
        }

        /**
         * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listsUpdated = (Boolean) result;
            // Redraws only when this pass changed a record and the list view still exists.
            if (!isCancelled() && listsUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public Audio141687() {
    }

    /**
     * The playlist shown in the list. The receiver replaces it after load or expansion.
     * onServiceConnected replaces it with the service's instance when both are the same playlist,
     * so index changes are then seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the bind completes, so most actions check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheConnection; null until that bind completes, in which case cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    /**
     * Views found lazily and cleared in onStop and playTrack, so the next use looks them up again
     * from the current layout.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Last status or error text shown in the title view; saved and restored with the instance
     * state.
     */
    private String statusText;
    private TextView titleView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the info dialog and filled in by onPrepareDialog from the
     * track fields below.
     */
    private View trackInfoView;
    /**
     * Info dialog content and scroll offset; kept in the instance state so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last stream URI whose info request failed with -1 or -3; hasNewHtml compares against it so
     * that stream is not asked again. It is volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. Non-null while the progress dialog is up, and parcelled on
     * save so a recreated activity shows the dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch of any of the three task kinds; cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo;
    /**
     * Whether Playlist.isExpandable finds entries in the resource arrays that need the playlist
     * manager. It controls loading, saving and restart behaviour.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * and reset in onPause. When true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu exists and keeps the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh indicator should show before the menu item exists;
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When the audio service connects, it receives this playlist if it has none. If it already
     * plays the same playlist, its instance is adopted and handed to the adapter. A different
     * playlist in the service is left playing. Any pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Example: a service with an empty list gets this playlist with auto-play off, so
                // binding alone starts no sound.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // No playlist is loaded in the service. Load the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Use the service's copy of this playlist.
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A specific auto-play track wins over auto-play from the top; both flags are
                // reset so auto-play happens only once per request.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects the shared cache file and then calls mergeAndDelete
     * with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio141687_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also clears the playlist loader reference.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each run flips the elapsed-time text: blinkVisible starts false, so the first run hides the
     * text and the next shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the text shared for a track. Example: title "Boom", artist "A" and year "1999" give
     * "Boom (A, 1999)". A shareable item adds a space and its URI. An item with no title gives
     * just its URI. The result always passes through the listening_to format, even for a null
     * item, which formats an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingString = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Add details: "TrackName (Artist, Album, Year)"
                    nowPlayingString = trackName + " (";
                    if (hasArtist) {
                        nowPlayingString += artistName;
                        if (hasAlbum) {
                            nowPlayingString += ", " + albumName;
                        }
                        if (hasYear) {
                            nowPlayingString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingString += albumName;
                        if (hasYear) {
                            nowPlayingString += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingString += year;
                    }
                    nowPlayingString += ")";
                } else {
                    nowPlayingString = trackName;
                }
                // Only titled items take this branch, so the URI is appended at most once.
                if (audioItem.isShareable()) {
                    if (nowPlayingString.length() > 0) {
                        nowPlayingString += " ";
                    }
                    nowPlayingString += audioItem.uri;
                }
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    nowPlayingString = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingString);
    }

    /**
     * Checks storage permission and then sets the sound. The pending fields are stored first so
     * the rationale dialog or onRequestPermissionsResult can finish or clear the request later.
     * With permission already granted, the request type 1, 2 or 3 maps to the ringtone,
     * notification or alarm type.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int trackNum) {
        // Track the permission request so we can get the result and carry on here.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio141687.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the ringtone type, so the callback knows what to set.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Permission has already been granted
        switch (ringtoneType) {
            case REQUEST_RINGTONE_PERMISSION :
                setAsRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION :
                setAsRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION :
                setAsRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist carrying the id, modes and class name is placed in the manager's static slot, and
     * the array ids and file name go with the EXPAND intent. The PLAYLIST_EXPANDED or ERROR
     * broadcast later ends the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio141687_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used for the resource-built playlist in onCreate.
        expander.id = "Audio141687/playlist_589630_617121_141687";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio141687_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141687_track_files);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141687_track_titles);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141687_track_descriptions);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141687_track_types);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141687_playlist.json");
        // Also has the manager save the expanded list to the JSON file.
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshAction();
    }

    /**
     * Copies the service's position to the seek bar and time text, then reposts itself one second
     * later while playback continues. A position of -1 shows "0:00", and the bar itself clamps
     * negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                // Repeat only if the track is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist under the given age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent managerIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.action.LOAD",
                null,
                this,
                Audio141687_PlaylistManager.class);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141687_playlist.json");
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managerIntent);
    }

    /**
     * Moves the playlist's current index even without a service, but only starts playback when the
     * adapter has an item at that position and the service is bound. The play intent carries the
     * track index. Binding again is needed only if onStop unbound the service.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackNum) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackNum);
                startService(serviceIntent);
                // Clearing the cached title view makes the next status update look it up again.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and
     * context menu listener, and later only swaps its playlist. It then scrolls to the saved list
     * position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Only update the view if there is a view to update.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio141687
                    ));
        } else {
            // Replace the playlist in the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index stored by saveListPosition, 0 if none was stored.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrackIndex 3 and a stopped service, track 3 plays. If the
            // service is already playing this playlist nothing starts, yet the request is still
            // consumed.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play if nothing is playing or something is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play if nothing is playing or something is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds a track's long-press menu for a valid position. Every entry uses the track position
     * as its item id, which onContextItemSelected reads back. The ringtone entry also requires a
     * device with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(TRACK_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Handles long-press entries. The item id holds the track position, and -1 goes to the
     * superclass. The three sound entries go straight to the storage permission check when the app
     * may already write system settings; otherwise they first ask for that access. Groups 11 to 19
     * drive caching and playback for the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_CONTEXT_MENU_RINGTONE :
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                return true;
            case TRACK_CONTEXT_MENU_NOTIFICATION_SOUND :
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                }
                return true;
            case TRACK_CONTEXT_MENU_ALARM_SOUND :
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                    }
                }
                return true;
            case TRACK_CONTEXT_MENU_SHARE :
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Use the track title
                            String trackText = buildNowPlayingText(trackItem);
                            if (trackText.length() == 0) {
                                // Falls back to naming the app picked by sourceId when the track
                                // gives no text.
                                trackText = getString(R.string.listening_to, AppNames.getName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            // No track: Report the error.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist: Report the error.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case TRACK_CONTEXT_MENU_TRACK_INFO :
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // choose and start the info fetch.
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default :
                Intent cacheServiceIntent;
                switch (item.getGroupId()) {
                    case 11 :
                        // Download the track, then play it.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so the audio and playlist PendingIntents stay
                                // separate and neither replaces an existing one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = trackItem.title;
                                // Intent the cache service fires once the download completes, to
                                // play this track from this playlist; it also carries a
                                // PendingIntent for reloading the saved playlist.
                                Intent audioIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio141687_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                }
                                Intent playlistIntent = Audio141687_PlaylistManager.createLoadIntent(this, "Audio141687_playlist.json");
                                PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                                audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                // A missing PendingIntent means playback cannot follow the
                                // download, so the download is not started at all.
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise the same
                                // download with auto-play is sent as an intent to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    cacheServiceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", trackItem.uri);
                                    cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                // Leaving the switch through break lets the Play analytics event
                                // below be logged; items that are not cacheable or are live
                                // streams return without it.
                                break;
                            }
                        }
                        return true;
                    case 12 :
                        // Download the track to the cache.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                // Queues the download without auto-play, through the bound service
                                // or through an intent when it is not bound.
                                if (cacheService != null) {
                                    cacheService.queueDownload(trackItem.uri);
                                    return true;
                                }
                                cacheServiceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", trackItem.uri);
                                cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13 :
                        // Cancel the download.
                        if (playlist != null && cacheService != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                                return true;
                            }
                        }
                        return true;
                    case 14 :
                    case 15 :
                        playTrack(position);
                        break;
                    case 16 :
                        // Pause
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        return true;
                    case 17 :
                        // Stop
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        return true;
                    case 18 :
                        // Return to the start of the track.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current track the playback seeks to 0 and the stored
                            // progress is reset. For any other track only the stored progress is
                            // reset, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19 :
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(trackItem.uri);
                                    return true;
                                }
                                cacheServiceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", trackItem.uri);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                        return true;
                    default :
                        return super.onContextItemSelected(item);
                }
                // Reached only through break from group 11 after a download request, or from
                // groups 14 and 15 after playTrack.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio141687");
                return true;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported with analytics events, taken from the activity title resource.
        return getString(R.string.Audio141687_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Activities that may act as this screen's parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play gives the service this playlist and starts it at the
     * current index, or 0 without a playlist. Previous and next go to the service when it plays
     * this playlist; otherwise they only move the local index and redraw. Shuffle looks up a
     * message and changes nothing, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(audioServiceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio141687");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle mode is not stored; only the message is looked up.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: with the stored mode OFF, a tap stores ONE_TRACK and shows the
            // repeating-current-song toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout after the superclass's delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The stop intent is sent before audioService is cleared, because it needs the service's
     * action and class. A running info task is cancelled so its callback does not reach a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        // If the activity is not changing configuration and we're playing, stop the service.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 counts as no colour, and the previous toolbar colour stays.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this one; the receivers
     * and the prev and next buttons depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the repeat mode from a shared preferences file, OFF when nothing is stored. valueOf
     * throws on an unknown stored name instead of returning null, so the fallbacks below apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Applies the mode to the service, the playlist and the preferences, in that order; commit
     * writes synchronously. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if  (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL: the local starts non-null, so the branches below keep that value.
     */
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

    /**
     * Runs on return from the system write-settings screen. If access is now granted, the pending
     * request continues to the storage permission check; otherwise it is dropped. Every result
     * code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION :
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up the list and the playlist. The saved dialog, status and refresh state is restored
     * first. Then the playlist is loaded through the manager, built directly from resources, or
     * awaited when the manager is already busy. The receivers that take the manager's results are
     * registered later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio141687_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looks up the default app index only if sourceId still holds -1.
        if (sourceId == -1) {
            sourceId = AppNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved also means the track info
            // should be shown again.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved status text again; setStatusText looks up the title view itself.
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track; refreshPlaylistView or
            // onServiceConnected uses it later.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager that is already loading will broadcast its result, so a second request is not
        // sent.
        if (!Audio141687_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141687_track_types, R.array.Audio141687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once while track info is shown, otherwise accept a playlist up to a day old.
                long checkIntervalMillisecs = (!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000); while track info is showing, the
                // limit is 0.
                loadPlaylist(checkIntervalMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141687/playlist_589630_617121_141687";
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio141687_track_files,
                        R.array.Audio141687_track_titles,
                        R.array.Audio141687_track_descriptions,
                        R.array.Audio141687_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141687_track_types, R.array.Audio141687_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the indicator for an expansion started before this activity instance existed.
            if (Audio141687_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress if the playlist is expanding
                showRefreshAction();
            }
        }
        // The volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Get the rotation when the activity starts
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Compared in onPause to tell leaving the screen from a rotation.
            rotationAtStart = display.getRotation();
        }
    }

    /**
     * Builds the two track dialogs. The info dialog clears showingTrackInfo on OK and on cancel.
     * The progress dialog's cancel stops the running fetch and removes the dialog, so the next
     * showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                             showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case TRACK_DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running loader the cancel only dismisses the dialog, and the
                        // pending item is left as it is.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            }
            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows the share item as an icon only when shareInMenu is set, and removes it otherwise. The
     * refresh item is kept only for expandable playlists, and an indicator requested earlier is
     * applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInMenu) {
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
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar actions. Repeat choices count as handled only when a playlist exists;
     * otherwise they, like any unknown item, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share : {
                String trackText = "";
                // While the service is active, the share text uses its now-playing text unless
                // that is empty or equals the no_track string, and the URI is appended for a
                // shareable item. Without an active service the playlist's current item is used.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppNames.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh :
                // Stores the scroll position first so refreshPlaylistView can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio141687");
                handled = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF keeps the default id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuRepeat = menuItem.getSubMenu();
            if (menuRepeat != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuRepeatItem = menuRepeat.findItem(id);
                if (menuRepeatItem != null) {
                    menuRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops playback when the screen is left rather than rotated. Example: started at rotation 0
     * and still at 0 sends stop, while a turn to 90 keeps playing. It then saves the list position
     * and resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (rotationAtStart == rotation) {
                    // Same orientation: the activity is being left, not rotated, so stop playback.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
            }
        }
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the track fields, and for the progress dialog starts the matching
     * fetch. Live streams not marked as failed use StreamInfoTask2, a stream marked failed gets
     * empty info at once, assets use AssetInfoTask, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_DIALOG_TRACK_INFO :
                // Without showingTrackInfo or an inflated view the dialog keeps the content it
                // already had.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is null or empty. The same pattern repeats for album, year, stream
                    // status and description.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the layout is done.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_DIALOG_GETTING_TRACK_INFO : {
                // Copied to a final local because the callbacks below need it after
                // pendingTrackItem is cleared.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // hasNewHtml is false for a null URI or the URI that last failed, which
                        // skips the network query.
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // Get the shoutcast info: audioItem.uri is the stream URI.
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                                // A cancelled task reports nothing; the progress dialog's cancel
                                // listener clears the loader and closes the dialog.
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfoDialog(audioItem, info);
                                }

                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                            });
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        }
                        break;
                    }
                    // Start a track info task for this item
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // State is cleared before the result is checked, so an empty
                        // result still closes the progress dialog.
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (trackInfo == null) {
                                return;
                            }
                            // Falls back to the playlist title when the metadata has none. The
                            // stream status is cleared, and the description comes from the
                            // playlist item.
                            trackTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
                            trackArtist = trackInfo.artist;
                            trackAlbum = trackInfo.album;
                            trackYear = trackInfo.year;
                            trackShoutcast = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_DIALOG_TRACK_INFO);
                        }

                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetTask;
                        try {
                            // Build the asset path of the audio file
                            String fileUri = audioItem.uri;
                            // Example: folder "sounds" and URI "boom.mp3" open the asset
                            // "sounds/boom.mp3"; with no folder the URI is used as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }
                            assetTask.execute(getAssets().openFd(fileUri));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed in a posted runnable, after the current
                            // dialog preparation returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            // Dismiss the status dialog
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(callback);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] {audioItem.uri});
                    }
                } else {
                    // Dismiss the status dialog.
                    if (uiHandler != null) {
                        // Nothing to fetch; the progress dialog is removed in a posted runnable,
                        // after this preparation returns.
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The request code is the sound type, so a grant sets that type for the pending track. A
     * denial sets nothing. The pending request is cleared for every code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted: Carry on with setting the ringtone
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. A status of EXPANDED starts a new
        // expansion, SAVED reloads with the one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio141687_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The framework calls this during a configuration change after onPause, so onDestroy sees
        // true and leaves playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise it is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a preference changed elsewhere applies when the screen
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the soundboard service with its START action and player type 1; serviceStarting
        // stops a second bind while the first is pending.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent audioServiceIntent = new Intent(
                        "com.lorvaza.sfxclashroyale.soundboard.action.START",
                        null,
                        this,
                        SoundboardService.class);
                audioServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The null checks register each receiver once per start; onStop unregisters them and
        // clears the fields so the next start registers them again.
        if (audioReceiver == null) {
            // Register a broadcast receiver for messages from the audio service.
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register a broadcast receiver for messages from the ringtone setter service.
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register a broadcast receiver for messages from the playlist manager service.
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves the playlist, stops the cache pass, unbinds and unregisters the receivers, drops
        // cached views and hides the refresh indicator.
        super.onStop();
        // Save the playlist if it's expandable and the playlist manager is not busy.
        if (playlistExpandable && !Audio141687_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbinding does not trigger onServiceDisconnected, so both flags are reset here for
            // onStart to bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    /**
     * Fires when the user leaves through Home or a similar action; playing audio is stopped unless
     * a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        // If the activity is not changing configuration and we're playing, stop the service.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Stores the pending request, then explains why system settings access is needed. OK opens the
     * system write-settings screen for this package, and onActivityResult continues with request
     * code 50. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackNum) {
        // Track the permission request so we can get the result and carry on here.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackNum;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons; its whichButton argument tells OK from Cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text for instance state and shows it in the title view, which is looked up again
     * after playTrack or onStop has cleared it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API 23 this settings permission does not exist, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            // The permission only exists from API 23.
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Takes the result of a live stream info fetch. The fetch state is cleared at once and the
     * dialog work is posted to the UI thread. Example: item "Radio A" with song "Track B" gives
     * the title "Radio A", two line breaks, then "Track B". A non-zero status shows online, and
     * the listener counts and bitrate follow on their own lines.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Update the dialogs on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the status dialog.
                    removeDialog(TRACK_DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // Compared by reference with TrackInfo2.empty(), the value passed when the
                    // stream was skipped.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackTitle = trackInfo.getSongTitle().length() > 0
                                   ? trackItem.title + newLine + newLine + trackInfo.getSongTitle()
                                   : trackItem.title;
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = trackItem.title;
                    }
                    trackShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_DIALOG_TRACK_INFO);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String uri) {
        // True for any non-null URI other than the last one that failed; a null lastBadHtml never
        // matches.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False unless the cache service is bound and the name is non-empty; the full path comes
        // from the cache service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }
    /**
     * When the menu item exists the indicator expands at once and the flag is cleared. Otherwise
     * the flag stays set for onCreateOptionsMenu, and onSaveInstanceState keeps it across
     * recreation.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the item exists, so a later menu creation does not show the
        // indicator again.
        refreshInProgress = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row in this activity's private preferences, using 0
            // when no row is fully visible; commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and a
     * phone radio for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int trackNum, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null);
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // No track: Report the error.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist: Report the error.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels and throws IllegalArgumentException
     * for any other value; the callers pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeLabel;
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.action.SAVE",
                null,
                this,
                Audio141687_PlaylistManager.class);
        managerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141687_playlist.json");
        // The playlist goes through the manager's static slot rather than the intent, so it must
        // be set before the SAVE request.
        Audio141687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Moves the service's playback state onto a replacement playlist. If the service's list
     * matches the field it is reused as is; a different, unrelated playlist makes this return
     * without touching the service. For the same playlist with a stale index, the current item is
     * found by identity and then by URI. Example: the service index 2 now holds a different item,
     * and the playing item sits at 5 in the new list, so index 5 is chosen.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied whenever the service has a playlist and this
                // point is reached, including when the lists match.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // A service with no playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141687");
    }
}
