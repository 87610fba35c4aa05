/*
 * Shows a soundboard screen: a list of audio tracks built from resource arrays, played through a
 * bound playback service, with per-track actions for ringtone, notification and alarm sounds,
 * sharing, caching and track info. The playlist is either built in place from the resource arrays
 * or loaded and expanded by a playlist manager service. That service reports back through local
 * broadcasts, which swap the new playlist into the adapter and, when safe, into the playback
 * service. The playlist, the service references and the pending permission request are shared
 * across callbacks. onStart binds and registers receivers and onStop undoes both, so every service
 * and receiver use sits between those two calls.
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
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into. The adapter is handed this instance three times
 * in refreshAdapter.
 */
public class Audio132523 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoCreated = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when the playback connection is made and cleared in onDestroy; it is not cleared on
     * disconnect. Nearly every use is guarded by a null check, because broadcasts and clicks can
     * arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection; the reference itself is kept after a disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync that finishes after the screen stops never
     * touches the list.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in the bundle and re-applied by
     * onPrepareDialog once the description is laid out; onTrackInfoLoaded resets it to 0 for each
     * new lookup.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text shown in the track info dialog. setTrackInfo
     * fills them, onPrepareDialog reads them, and they round-trip through the saved instance state
     * so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null only while a track info lookup is pending. It is saved as "GettingTrackInfo", so
     * onCreate can tell that the progress dialog must restart its lookup; it is cleared when the
     * result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * screen can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream URI in isNewTrack; an equal URI skips the network lookup and shows
     * empty info instead. It is volatile because it may be read from a thread other than the one
     * that writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. onRestart and onStop
     * use this to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Requests a play of track 0 once both the playlist and the service are ready. onCreate always
     * resets it to false, and it is consumed once by whichever of the connection callback or
     * refreshAdapter runs first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint read it so that a configuration change does not stop playback.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh menu item exists. onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean actionProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is saved across recreation and decides whether
     * onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playbackMonitor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not chosen yet; onCreate replaces it with AppNames' default index, which the share
     * fallback text uses.
     */
    int appNameId = -1;
    /**
     * This field and the next carry a set-sound request through the write-settings screen, the
     * rationale dialog and the runtime permission result. Both are -1 when nothing is pending and
     * are reset together on every terminal path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * A single toast instance is reused, so a repeated repeat-mode message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int customColor = -536870913;
    private int customTextColor = -536870913;
    /**
     * serviceBound turns true only inside onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is in
     * flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Phase of the blinking current-time label; the blink runnable flips it on each run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * where the dialog and view calls must run.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from a real pause; -1 means no display was available.
     */
    private int initialRotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It takes precedence over autoPlayPending and is cleared once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. Once connected, it reconciles this screen's playlist
     * with the one the service already holds, then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is unwrapped through its serviceRef to reach the service object directly.
            // The null check below covers the case where get() yields no service.
            Audio132523.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio132523.this.serviceBound = true;
            setupSeekBar();

            if (Audio132523.this.playlist != null && Audio132523.this.audioService != null) {
                Playlist servicePlaylist = Audio132523.this.audioService.getPlaylist();

                // If the service already plays the same playlist, the service's instance is
                // adopted so that index and position stay shared; an empty or missing service
                // playlist is replaced by ours. A different non-empty playlist in the service is
                // left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio132523.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio132523.this.playlist = servicePlaylist;
                        Audio132523.this.audioService.playerType = 1;
                        // As written, updateCacheState returns false, so auto-play inside the
                        // service is switched off here.
                        Audio132523.this.audioService.setAutoPlay(updateCacheState());
                        updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio132523.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    Audio132523.this.audioService.setPlaylist(Audio132523.this.playlist);
                    Audio132523.this.audioService.playerType = 1;
                    Audio132523.this.audioService.setAutoPlay(updateCacheState());
                }

                updateCacheState();

                // The explicit track wins over the generic request. Both flags are cleared, so a
                // later reconnect in onStart does not replay.
                if (Audio132523.this.autoPlayTrack >= 0) {
                    Audio132523.this.playTrack(Audio132523.this.autoPlayTrack);
                    Audio132523.this.autoPlayTrack = -1;
                    Audio132523.this.autoPlayPending = false;
                    return;
                }

                if (Audio132523.this.autoPlayPending) {
                    Audio132523.this.playTrack(0);
                    Audio132523.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so null
            // checks alone do not show that the connection is live.
            Audio132523.this.serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it picks the shared cache file and folds
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio132523.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio132523.this.cacheServiceBound = true;
            // The target file is selected before the merge, so mergeAndDelete moves the per-screen
            // records into "audio_cache.dat" and removes "Audio132523_cache.dat".
            Audio132523.this.audioCacheService.selectCache("audio_cache.dat");
            Audio132523.this.audioCacheService.mergeAndDelete("Audio132523_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio132523.this.cacheServiceBound = false;
            // The monitor is dropped along with the cache connection, and the cached state is
            // recomputed without the service.
            Audio132523.this.playbackMonitor = null;
            updateCacheState();
        }
    };

    // Toggles the visibility of the current time view to make it blink
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio132523.this.timeCurrentView != null) {
                // The visibility is applied before the flag flips. Starting from false, the first
                // run hides the label and sets the flag to true, and the second run shows it
                // again.
                if (Audio132523.this.timeBlinkVisible) {
                    Audio132523.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio132523.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio132523.this.timeBlinkVisible = !Audio132523.this.timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio132523.this.audioService != null) {
                if (Audio132523.this.seekBar != null) {
                    int position = Audio132523.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        Audio132523.this.seekBar.setProgress(position);
                        Audio132523.this.setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        Audio132523.this.seekBar.setProgress(position);
                        Audio132523.this.setTimeCurrentText("0:00");
                    }
                    // The runnable reschedules itself one second later only while playing, so the
                    // loop ends by itself when playback stops and must be posted again to restart.
                    if (Audio132523.this.audioService.isPlaying()) {
                        Audio132523.this.seekBar.postDelayed(Audio132523.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar the loop stops after this call, since nothing reschedules it.
                setupSeekBar();
            }
        }
    };

    /**
     * Subclass of BroadcastReceiver to process updates sent by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the playback service's status broadcasts registered in onStart. Every action is
         * ignored unless the service holds this screen's playlist, so playback started elsewhere
         * does not move this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so that each row's play or pause marker follows
                // the service; the state extras read above are not used further.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again on demand because onStop nulls it.
                if (Audio132523.this.seekBar == null)
                    Audio132523.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (Audio132523.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio132523.this.seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                } else {
                    setupSeekBar();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; otherwise the error replaces the
                // track title and is kept in statusText for the saved state.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    /**
     * Any broadcast from the cache service triggers a recalculation of the cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheState();
        }

    }

    /**
     * Subclass of BroadcastReceiver to process updates sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Subclass of BroadcastReceiver to process updates sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager results. LOADED and EXPANDED install the new playlist;
         * NOT_LOADED falls back to expanding from resources; ERROR may end the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service may be updated is decided before the playlist field is
                // replaced. The comparison must be made against the old playlist, because after
                // the swap it would compare the loaded playlist with itself.
                if (Audio132523.this.audioService != null
                        && (Audio132523.this.audioService.getPlaylist() == null
                        || Audio132523.this.audioService.getPlaylist().isSamePlaylist(Audio132523.this.playlist))) {
                    updateService = true;
                }

                // Repeat and shuffle are taken from the current settings and stamped onto the
                // loaded playlist, so the user's choice overrides whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio132523_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio132523.this.playlist = loadedPlaylist;
                    Audio132523.this.playlist.repeatMode = repeatMode;
                    Audio132523.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's index and position are carried into the new
                    // playlist first, the list is redrawn from it, and the result is then written
                    // back through the manager.
                    syncServicePlaylist(Audio132523.this.playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (updateService) {
                        Audio132523.this.audioService.setPlaylist(Audio132523.this.playlist);
                        Audio132523.this.audioService.playerType = 1;
                    }

                    updateHeader();
                    setupSeekBar();
                    updateCacheState();
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so one is built from the resource arrays; EXPANDED
                // arrives later.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for LOADED, except that no save is started here, because
                // expandPlaylist already asks the manager to save after expanding.
                if (Audio132523.this.audioService != null
                        && (Audio132523.this.audioService.getPlaylist() == null
                        || Audio132523.this.audioService.getPlaylist().isSamePlaylist(Audio132523.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio132523_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    Audio132523.this.playlist = expandedPlaylist;
                    Audio132523.this.playlist.repeatMode = repeatMode;
                    Audio132523.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio132523.this.playlist);
                    refreshAdapter();

                    if (updateService) {
                        Audio132523.this.audioService.setPlaylist(Audio132523.this.playlist);
                        Audio132523.this.audioService.playerType = 1;
                    }

                    updateCacheState();
                }

                // The progress indicator is hidden even when no playlist came back, so a failed
                // expansion does not leave it running.
                hideProgressAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only an expansion error ends the progress
                    // indicator; load and save errors are ignored here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the playback service's current track. It returns whether anything changed, and the
     * `activity` field must be set before execute because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio132523 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when a record changed and the task was not cancelled, since
            // onStop cancels it while the screen is going away.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                CacheItem.CacheState itemState;
                CacheItem cacheItem;

                // See if playlist matches audio service playlist
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in, so
                    // isSameAs matches no row and every row counts as not current.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem()
                                                            : AudioItem.empty();
                    int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);

                            // Only items the cache service already tracks get their records
                            // checked; untracked items skip straight to the playing-state update
                            // below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    // A saved record stays saved only when all of these hold:
                                    // Wi-Fi is reported, the record names a non-empty file, and
                                    // that file exists under the cache path. Otherwise the saved
                                    // flag is cleared.
                                    boolean fileExists = wifi
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                                                        cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record is promoted to saved when the same check
                                    // passes and reset to NONE when it fails; in both cases the
                                    // row has changed.
                                    boolean fileExists = wifi
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                                                        cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                itemState = cacheItem.state;

                                // Queued items are queued again only while online, and only when
                                // they are cacheable and not live streams.
                                if (online && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING)
                                        || (itemState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is reset to STOPPED, which clears
                                    // stale markers left by earlier playback.
                                    if (!playlistMatches || !isSameTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service writes
                            // nothing.
                            if (playlistMatches && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                                    : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setItemStatus(uri, itemState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;

                                    activity.audioCacheService.setItemStatus(uri, itemState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the file checks run; playing markers are left
                    // as they are.
                    int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    boolean fileExists = wifi
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifi
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned boxed because the raw AsyncTask types pass results as Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}

    }

    /**
     * Builds the "listening to" text for one item. With title T, artist A, album B and year Y it
     * gives "T (A, B, Y)"; with only album and year it gives "T (B, Y)"; with only a year it gives
     * "T (Y)". For shareable items the URI is appended after a space. An item without a title
     * falls back to its URI alone.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the storage-permission step of setting a sound. The request code (1 ringtone, 2
     * notification, 3 alarm) is stored with the track index so that the dialog or the permission
     * callback can resume the request. When permission is already held it runs setAsSound directly
     * and clears the pending pair.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the request is made only after the user presses
            // OK; any other button, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used here instead of the parameter,
                                        // so onRequestPermissionsResult receives the same 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Audio132523.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio132523.this.pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio132523.this.pendingRequestCode = -1;
                                        Audio132523.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio132523.this.pendingRequestCode = -1;
                                Audio132523.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm). These are the values getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.action.LOAD", null, this,
                Audio132523_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132523_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from a lookup result. With info, a title "X" and a current song
     * "Y" become "X", two line separators, then "Y", and the stream text lists status, current and
     * unique listeners, peak, max and bitrate on separate lines. Artist, album and year are always
     * blanked, so their dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        // A null result or the empty TrackInfo2 falls back to the item's own title with no stream
        // section.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackTitle = item.title;
            shoutcastText = "";
        }

        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Callback for a finished track info lookup. The pending task and item are cleared at once, so
     * a recreation after this point does not restart the lookup. The dialog work is posted to the
     * handler so that it runs on the activity's thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so the new info starts at the top.
                    Audio132523.this.removeDialog(3);
                    Audio132523.this.setTrackInfo(item, info);
                    Audio132523.this.trackInfoScrollY = 0;
                    Audio132523.this.showingTrackInfo = true;
                    Audio132523.this.showDialog(2);
                    Audio132523.this.isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores it under "REPEAT_MODE",
     * where getRepeatMode reads it back. commit writes synchronously. A null or empty message
     * skips the toast, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean setupSeekBar() {
        return false;
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI is never treated as new.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with request code 50, which onActivityResult turns back into the storage-permission step;
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                Audio132523.this.startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio132523.this.pendingRequestCode = -1;
                                Audio132523.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio132523.this.pendingRequestCode = -1;
                        Audio132523.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the playback service while keeping the service's place in it. If the
     * service's playlist differs but has the same identity, the current index is carried over; a
     * playlist with another identity returns early and the service keeps its own. The service's
     * playback position is copied in as well.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first by
                    // identity and then by URI. For example, a track that moved from index 3 to
                    // index 5 ends up with current index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                playlist.playbackPosition = this.audioService.getPlaybackPosition();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can restore it. The view is
     * looked up again on demand because playTrack and onStop drop it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Selects and plays one track. The playlist's current index moves even when nothing is played.
     * Playback starts only if the adapter has a row at that index and the service is known. The
     * play intent goes through startService so the service keeps running after unbinding, and a
     * bind is added if none is active.
     */
    private void playTrack(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(intent);

            // The cached title view is dropped, so the next title update finds the view again.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item with soundType 1, 2 or 4. Each precondition
     * that fails shows its own toast and stops: storage not mounted, no playlist, no valid item, a
     * live stream, or a ringtone on a device without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean updateCacheState() {
        return false;
    }

    /**
     * Maps the sound type codes used by setAsSound to display names: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private static boolean updateHeader() {
        return false;
    }

    private static String analyticsEventName() {
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result. A bare playlist carrying the id, modes and class name is registered with the
     * manager before the service starts, so the expansion has it to fill. The refresh indicator
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio132523_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so both paths produce
        // playlists with the same identity.
        expander.id = "Audio132523/playlist_589630_617121_132523";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio132523_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio132523_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio132523_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio132523_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio132523_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132523_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping
     * playlists afterwards, then restores the saved scroll row. It then performs any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio132523));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // "listIndex" is written by saveScrollPosition; 0 is used when nothing has been saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Because && binds tighter than ||, playback starts when the service is stopped,
                // or when it is paused on another playlist. A service already playing, or paused
                // on this playlist, is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches)
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else {
                // With no auto-play request, the method returns here and leaves autoPlayPending
                // untouched.
                if (!this.autoPlayPending)
                    return;

                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches)
                    playTrack(0);
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Reads the repeat mode stored under "REPEAT_MODE", defaulting to OFF. valueOf throws for a
     * stored name that matches no constant. Without preferences it falls back to the playlist's
     * mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;

        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null)
                return this.playlist.repeatMode;
            if (this.audioService != null)
                return this.audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * As written this always yields SEQUENTIAL, whatever the playlist or service hold.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null)
                return this.playlist.shuffleMode;
            if (this.audioService != null)
                return this.audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshAdapter. -1, meaning no row
     * is fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private void setTimeCurrentText(String text) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    /**
     * True when the service holds this screen's playlist, whether or not it is currently playing.
     * Receivers and the previous and next buttons use it to decide who owns navigation.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so the check only
     * applies from 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A device whose phone type is NONE has no telephony. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu has not been built
     * yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showProgressAction() {
        boolean pending;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.actionProgressPending = pending;
    }

    private void hideProgressAction() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.actionProgressPending = false;
    }

    /**
     * The playlist is registered with the manager before the save service starts, so the service
     * saves this playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.action.SAVE", null, this,
                Audio132523_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132523_playlist.json");
        Audio132523_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132523");
    }

    /**
     * Builds a row's context menu. Each entry's group selects the action in onContextItemSelected
     * (1 ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row position, which
     * becomes the track index there.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null)
            return;

        if (!this.playlist.isValidIndex(position))
            return;

        AudioItem item = this.playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check in setAsSound.
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio132523.this.getString(R.string.Audio132523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }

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

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio132523.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The grant is read again rather
     * than trusting resultCode. If it is now granted and a request is pending, the
     * storage-permission step resumes; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
                    checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service. Previous and next go
     * to the service only when it holds this playlist; otherwise they just move the local current
     * index and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (this.audioService == null)
                return;

            // The service gets this playlist before the play intent, and the intent carries the
            // playlist's current index, or 0 when there is no playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());

            int currentIndex = 0;
            if (this.playlist != null)
                currentIndex = this.playlist.getCurrentIndex();

            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio132523");
        } else if (viewId == R.id.pause) {
            if (this.audioService == null)
                return;

            startService(new Intent(this.audioService.getPauseAction(), null, this,
                    this.audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (this.audioService == null)
                return;

            startService(new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass()));
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newShuffleMode;
            String shuffleStringKey;

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                shuffleStringKey = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleStringKey = getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            String repeatMessage;
            Playlist.RepeatMode currentMode = getRepeatMode();

            switch (currentMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, repeatMessage);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, repeatMessage);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    repeatMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, repeatMessage);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs context menu actions. The item id is the row index and the group selects the action; an
     * id of -1 goes to the superclass. Any case that breaks out of the switch still reports the
     * item as handled, because the final return is true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int commandId = item.getItemId();

        if (commandId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Setting a sound needs the write-settings permission first, and only then the
                    // storage permission. Both paths keep the request code and track index pending
                    // until they finish.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, commandId);
                    } else {
                        requestWriteSettingsPermission(1, commandId);
                    }

                    return true;
                }

                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, commandId);
                    } else {
                        requestWriteSettingsPermission(2, commandId);
                    }

                    return true;
                }

                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, commandId);
                    } else {
                        requestWriteSettingsPermission(3, commandId);
                    }

                    return true;
                }

                break;
            }
            case 4: { // Share
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(commandId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // A share text with no characters is replaced with the app name
                            // version, so the share intent always has some text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getName(this, this.appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                        return true;
                    }
                }
                break;
            }
            case 6: { // Track info
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();

                        // Only the pending item is recorded here; showing dialog 3 makes
                        // onPrepareDialog start the actual lookup.
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: { // Download and play
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                String title = null;

                if (playlist == null)
                    return true;

                AudioItem audioItem = playlist.getItem(trackIndex);

                // Non-cacheable items and live streams are skipped silently, but the menu event
                // still counts as handled.
                if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    return true;

                // The play and load PendingIntents use two different request codes from
                // RequestCodes.next(). PendingIntent matching ignores extras, so two intents with
                // the same request code could resolve to one shared PendingIntent.
                int requestCode = RequestCodes.next();

                title = audioItem.title;
                Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
                        AudioService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                if (playlist != null)
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);

                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio132523_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                }

                Intent playlistIntent = Audio132523_PlaylistManager.createLoadIntent(this,
                                                                                  "Audio132523_playlist.json");
                PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodes.next(),
                                                                      playlistIntent, 0);
                // The load-playlist PendingIntent goes with the play intent, so the service can
                // reload this saved playlist when the download finishes.
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                PendingIntent playTrack = PendingIntent.getService(this, requestCode,
                                                                   intent, 0);
                if (playTrack != null) {
                    if (this.audioCacheService != null) {
                        // The download fires playTrack when it completes. Without a bound cache
                        // service the same request goes through a DOWNLOAD intent carrying
                        // AUTOPLAY and the PendingIntent.
                        audioCacheService.download(audioItem.uri, false, true, playTrack);
                    } else {
                        Intent dlIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                     null, getApplicationContext(),
                                                     AudioCacheService.class);
                        dlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        dlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                        dlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playTrack);

                        startService(dlIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio132523");

                return true;
            }

            case 12: { // Queue download
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if (playlist == null)
                    return true;

                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    return true;

                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);
                    return true;
                }

                Intent dlIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                             getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                dlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);

                startService(dlIntent);

                return true;
            }

            case 13: { // Cancel download
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                // Cancelling needs the bound cache service; without it the request is dropped.
                if ((playlist == null) || (audioCacheService == null))
                    return true;

                String uri = null;

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                    uri = audioItem.uri;
                else
                    return true;

                this.audioCacheService.cancelDownload(uri);

                return true;
            }

            case 19: { // Delete from cache
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if (playlist == null)
                    return true;

                String uri = null;

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                    uri = audioItem.uri;
                else
                    return true;

                // Deletion uses the bound cache service when there is one, and otherwise a DELETE
                // intent to AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(uri);
                } else {
                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", uri);

                    startService(intent);
                }

                return true;
            }

            case 14:
            case 15:
                playTrack(commandId);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio132523");

                return true;

            case 16: { // Pause
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if (this.audioService == null)
                    return true;

                // Pause acts only on the row that is the service's current track in this playlist;
                // any other row falls through to the final return true without effect.
                boolean playlistMatches = (playlist != null)
                        && playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean isCurrentItem = playlistMatches
                        && (playlist != null)
                        && playlist.isCurrentIndex(trackIndex);

                if (playlistMatches && isCurrentItem) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                                      this.audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }

                break;
            }

            case 17: { // Stop
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if (this.audioService == null)
                    return true;

                boolean playlistMatches = (playlist != null)
                        && playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean isCurrentItem = playlistMatches
                        && (playlist != null)
                        && playlist.isCurrentIndex(trackIndex);

                if (playlistMatches && isCurrentItem) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                                   this.audioService.getClass());
                    startService(stopIntent);

                    return true;
                }

                break;
            }
            case 18: { // Restart from the beginning
                Playlist playlist = this.playlist;
                int trackIndex = commandId;

                if ((this.audioService == null) || (playlist == null))
                    return true;

                boolean update = false;

                // On the current track the service seeks to 0 and the stored progress is reset. On
                // any other track only the stored progress is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null)
                        this.audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                    update = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    update = true;
                }

                if (update) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads the launching intent's
     * auto-play extras, then builds or requests the playlist. An expandable playlist is loaded
     * through the manager, unless the manager is already busy, in which case the running job is
     * left to report back. A non-expandable playlist is built in place from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio132523_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        boolean needLoad = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at recreation leaves its item here, which later forces
            // the reload to ignore cached age.
            if (this.pendingTrackInfoItem != null)
                needLoad = true;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading or expanding, a second request is not started. The
        // flags are recomputed only on a fresh start, because a saved state already restored them,
        // and the indicator is shown if an expansion is running.
        if (!Audio132523_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132523_track_types,
                    R.array.Audio132523_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 86400000 ms lets a saved playlist up to a day old be used. A maximum age of 0 is
                // passed when a track info dialog or lookup is being restored.
                long maxCacheAge = (!this.showingTrackInfo && !needLoad) ? 86400000L : 0L;
                loadPlaylist(maxCacheAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio132523/playlist_589630_617121_132523";
                Playlist.PlaylistExpander expander;

                expander = builder.withResources(this, R.array.Audio132523_track_files,
                                                 R.array.Audio132523_track_titles,
                                                 R.array.Audio132523_track_descriptions,
                                                 R.array.Audio132523_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                this.playlist = expander.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio132523_track_types, R.array.Audio132523_track_files);

            if (Audio132523_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation at creation is the baseline onPause compares against.
        if (display != null)
            this.initialRotation = display.getRotation();

    }

    /**
     * Dialog 2 shows track info in an inflated view, which is kept so that onPrepareDialog can
     * fill it. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup,
     * clears the pending item and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Audio132523.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio132523.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio132523.this.pendingTask != null) {
                            Audio132523.this.pendingTask.cancel(true);
                            Audio132523.this.pendingTask = null;
                            Audio132523.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item only when showShareAction is set. The refresh item is kept, and any
     * deferred progress is replayed, only when needRefreshAction is true; otherwise
     * refreshMenuItem is nulled so showProgressAction defers again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.actionProgressPending) {
                showProgressAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the screen is really finishing, but not on a configuration change. It
     * also cancels any track info lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if ((this.audioService != null) && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass()));
        }

        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu commands. The three repeat radio items fall through into one block:
     * each case fills radioRepeatMode only while it is still null, so entering at
     * repeat_mode_single yields ONE_TRACK and keeps it. The mode is applied without a toast, and
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode radioRepeatMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio132523");
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                radioRepeatMode = Playlist.RepeatMode.OFF;
                // Fall-through
            case R.id.repeat_mode_single:
                if (radioRepeatMode == null)
                    radioRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                // Fall-through
            case R.id.repeat_mode_all:
                if (radioRepeatMode == null)
                    radioRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (this.playlist != null) {
                    repeatMode = radioRepeatMode;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.share: {
                String shareText = "";
                // While the service is active, the share text is built from its now-playing text
                // (skipped when it equals the no-track string) plus the URI of a shareable item.
                // Otherwise it falls back to describing the playlist's current item.
                if ((this.audioService != null) && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getName(this, this.appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.stop:
                if (this.audioService == null)
                    return true;

                startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Stops playback when the screen is paused without a change in display rotation. For example,
     * created at rotation 0 and still at 0 means a real pause, so playback stops; at rotation 1
     * playback continues through the recreation. The scroll row is saved and the retain flag is
     * cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((this.audioService != null) && this.audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                // Stop playback unless the pause is caused by a rotation
                if (this.initialRotation == currentRotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            }
        }

        saveScrollPosition();

        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills each section of the info view and hides the heading, divider and text of
     * every section whose field is empty. For dialog 3, starts the lookup that suits the pending
     * item; its result later arrives through onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = ((this.trackTitle != null) && (this.trackTitle.length() > 0))
                                ? this.trackTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackDescription != null)
                            && (this.trackDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {

                            textView.setText(this.trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out; an earlier scrollTo would be clamped to the
                                // old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio132523.this.trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            AudioItem item = this.pendingTrackInfoItem;

            // With no pending item, for instance after a recreation in which the lookup had
            // already finished, the progress dialog removes itself from a posted runnable instead
            // of starting a lookup.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Audio132523.this.pendingTrackInfoItem == null) {
                                // User probably rotated screen, just bail
                                removeDialog(3);
                                return;
                            }
                        }
                    });
                }

                return;
            }

            // A live stream is looked up only when isNewTrack accepts its URI; otherwise the empty
            // result is delivered at once, which replaces the progress dialog with the basic info.
            if (item.type.isLiveStream()) {
                if (isNewTrack(item.uri)) {
                    this.pendingTrackInfoItem = item;

                    Audio132523TrackDownloadListener callback = new Audio132523TrackDownloadListener(this, item);

                    StreamInfoTask2 task = new StreamInfoTask2(callback);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    onTrackInfoLoaded(item, TrackInfo2.empty());
                }
            } else {
                this.pendingTrackInfoItem = item;

                Audio132523TrackInfoListener callback = new Audio132523TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.pendingTask = task;

                    try {
                        String filename = item.uri;
                        // Asset paths are prefixed with the playlist folder when it has one. A
                        // failure to open the file clears the pending state and posts
                        // Audio132523ShowInfoRunnable instead of running a task.
                        String folderName = this.playlist != null ? this.playlist.folder : null;
                        if (folderName != null && !"".equals(folderName))
                            filename = folderName + "/" + filename;

                        final AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio132523ShowInfoRunnable(this, item));
                        }
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Checks the radio item that matches the current repeat mode; any mode other than ALL_TRACKS
     * or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                item = null;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a runtime permission request started by checkStoragePermission. Codes 1, 2 and 3
     * map to sound types 1, 2 and 4, and act only if the first result is granted. The pending
     * request is cleared afterwards in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 1);
                }


                break;
            case 2:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 2);
                }

                break;
            case 3:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 4);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // For expandable playlists the manager's last status decides the next step: EXPANDED
        // triggers a fresh expansion, SAVED a reload that accepts a file up to a day old. Any
        // other status does nothing.
        if (this.playlistExpandable) {

            AdManager.refresh();

            // Check whether playlist is loaded or needs loading or needs expansion
            PlaylistStatus status = Audio132523_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change, so onDestroy does not stop playback.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and menu flags under the same keys that onCreate reads back. The
     * info dialog's scroll offset is taken from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.actionProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    /**
     * Binds to the playback service and registers the three local receivers. The bind is skipped
     * while one is active or pending. Each receiver is registered only when its field is null, and
     * onStop nulls the fields, so every start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.sourceType = PodcastPreferences.getPlayerType(this);

        // Connect to the player and register for status changes
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 1 to SoundboardService; the
            // connection callback then performs the playlist reconciliation.
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);

            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is still busy with it. A
     * running cache sync is cancelled, the playback service is unbound, all receivers are
     * unregistered and cached views are dropped, and the refresh indicator is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio132523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset only after a real unbind, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        // -1 is taken to mean no accent color, so the previous toolbar color is kept.
        if (accentColor != -1)
            this.toolbarColor = accentColor;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app through a user action such as Home stops playback, except during a
        // configuration change.
        if ((this.audioService != null) && !this.retainingConfig && this.audioService.isPlaying())
            startService(new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass()));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
