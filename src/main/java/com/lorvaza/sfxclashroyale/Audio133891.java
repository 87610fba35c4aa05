/*
 * Soundboard screen that lists a playlist of audio tracks in a RecyclerView and drives a bound
 * audio service to play, pause, stop and step through them. The playlist is either built directly
 * from resource arrays or, when it can expand, loaded, expanded and saved by a separate
 * playlist-manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the broadcast receivers,
 * and onStop unbinds and unregisters them, so the service fields can be null between those calls.
 * Per-track context-menu actions assign ringtones, notification and alarm sounds once the
 * write-settings and storage permissions are granted, and also cover sharing, cache downloads and
 * a track-info dialog filled by background tasks. Repeat mode is kept in shared preferences, and
 * playback is stopped when the user leaves the screen or it is paused without a rotation.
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
 * Serves as the row-click and row-context-menu listener of PlaylistAdapter and as the click
 * listener for the transport buttons; refreshAdapter passes this activity for all three roles when
 * it creates the adapter.
 */
public class Audio133891 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean usesAlternateUI = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
     * Attributes
     */

    private Playlist playlist;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These views are looked up lazily with findViewById when first needed; onStop clears seekBar
     * and titleView so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Last text given to setStatusText; it is saved under "StatusText" and reapplied in onCreate
     * so the message survives recreation.
     */
    private String statusText;

    /**
     * One Toast is reused by setRepeatMode, so rapid taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * -1 means unset; onCreate fills it from AppNames.getDefaultIndex, and the share fallbacks
     * pass it to AppNames.getName.
     */
    int sourceIndex = -1;

    private int unsetMarkerPrimary = 0xDFFFFFFF;

    private int unsetMarkerSecondary = 0xDFFFFFFF;

    /**
     * Both service references are filled by their connection callbacks and stay null until a
     * connection arrives; onDestroy also clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistLoader serviceHandle;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested stops onStart
     * from issuing a second bind while one is still pending, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected; share starts off, so group 4 is neither offered nor acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * shareMenuVisible decides whether onCreateOptionsMenu keeps the share toolbar item;
     * statusTextVisible holds the current phase of the blink toggle.
     */
    private boolean shareMenuVisible = false;
    private boolean statusTextVisible = false;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; onDestroy and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean retainingInstance;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; track-info results go through it so dialog and field changes run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Cancelled and dropped in onStop so a pending sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;

    /**
     * refreshMenuItem exists only when needRefreshAction keeps the refresh item in the menu;
     * refreshProgressActive records a progress start that must wait for that item, and all three
     * flags are saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the audio service are available;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * True while dialog 2 shows track info; the strings below are its content and, with the scroll
     * offset, are saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Running lookup task and the item it is for; the progress dialog's cancel listener and
     * onDestroy cancel the task, and onTrackInfoReady clears both.
     */
    TrackInfoTask trackInfoLoadTask;
    AudioItem pendingTrackItem;
    /**
     * URI of the last live stream whose lookup failed with code -1 or -3, saved under
     * "LastBad7Html"; a later lookup of the same URI is skipped. It is volatile because it is
     * written from a task callback.
     */
    volatile String lastErrorHtml;

    /**
     * Display rotation seen in onCreate; onPause compares against it to tell a rotation from a
     * real pause.
     */
    private int lastDisplayRotation = -1;

    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * applies to, kept across the permission dialogs and system screens; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionAction = -1;

    private int pendingRequestCode = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is cleared once
     * playback is started for it.
     */
    private int autoPlayTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * When the service connects, its playlist and this screen's playlist are reconciled before any
     * pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service; a cleared reference yields null, and
            // the null check below skips the merge in that case.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Three cases: the service has no tracks, so it receives this playlist; it holds a
            // playlist with the same identity, so the activity adopts the service's instance to
            // share its current index and state and points the adapter at it; or it plays some
            // other playlist, which is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track request wins over the generic autoplay; for example
                    // AutoPlayTrack 4 calls playTrackAt(4), and both markers are cleared so a
                    // later reconnect does not start it again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect this selects the shared "audio_cache.dat" cache and merges the activity-specific
     * cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio133891_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;

            serviceHandle = null;
        }
    };


    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with the player's state; the activity field must be set before execute because all state
     * is read through it. The result is true when at least one record was changed, which triggers
     * a list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio133891 activity;

        @Override
        protected final Boolean doInBackground(Void... notUsed) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            AudioItem playlistItem;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Network state is read once for the whole pass; online decides whether queued
                // items are handed to the download queue.
                final boolean enableNetwork = NetworkState.isWifi();
                final boolean online = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // null, so isSameAs still gets a real object.
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int numItems = activity.playlist.size();

                    changed = false;

                    // isCancelled is checked on every item so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        final String uri = playlistItem.uri;
                        final boolean matchesCurrentItem = playlistItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item marked saved loses that mark when its file can no longer be
                            // confirmed, so the list stops offering it as stored.
                            if (cacheItem.saved) {
                                // make sure that the saved file still exists
                                boolean fileExists = (enableNetwork && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (enableNetwork && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // handle our download queue
                            if (online && (state == CacheItem.CacheState.QUEUED)) {
                                if ((playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream())) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if ((!playingPlaylist) || (!matchesCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // reflect the player state on the current item
                        if (playingPlaylist && matchesCurrentItem) {
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playerState = CacheItem.CacheState.PAUSED;
                            } else {
                                // When the player is neither playing nor paused the item's status
                                // is left as it is and no change is counted.
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, playerState);

                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; player states are not
                    // touched.
                    final int numItems = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        final String uri = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                // make sure that the saved file still exists
                                boolean fileExists = (enableNetwork && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (fileExists) {
                                    // Saved items whose file is confirmed need no update, so the
                                    // change flag stays as it is.
                                    continue;
                                }

                                activity.audioCacheService.setItemSaved(uri, false);
                            } else {
                                // Items neither saved nor DOWNLOADED are skipped; only these two
                                // states are checked against disk.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean fileExists = (enableNetwork && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after a cancel; a single notifyDataSetChanged redraws every row because the pass
         * does not track which rows changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // an item's cache status changed, so the list needs a refresh
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Registered in onStart for five service actions; only state, position and error are acted on
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are ignored, so another list's
            // player does not move this seek bar or title.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found again here because onStop clears the cached reference;
                // without it in the layout the position update is dropped.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar == null) {
                    return;
                }

                // The same value feeds the seek bar and TimeFormatter.format, so both use the unit
                // the service sends; a missing extra reads as 0.
                final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Follows the playlist manager's results: loaded and expanded playlists are adopted, a failed
     * load falls back to expanding, and an expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service without a playlist also counts as matching.
                boolean listenerMatches = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // The current modes are read first and copied onto the new playlist, so the user's
                // repeat and shuffle choices carry over.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; null means there is nothing to
                // adopt and this screen keeps its playlist.
                Playlist playlist2 = Audio133891_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    // After a load the adopted playlist is handed back to the manager and saved.
                    savePlaylistState();

                    if (listenerMatches) {
                        // the player and this list share the same playlist, so update the player.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listenerMatches = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio133891_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();

                    if (listenerMatches) {
                        // the player and this list share the same playlist, so update the player.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Runs even when no playlist was delivered, so the refresh progress cannot stay
                // visible.
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        // Loading and saving errors leave the screen unchanged; only an expanding
                        // error ends the refresh progress.
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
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

    /**
     * Each run shows the time view when the flag is true and hides it otherwise, then flips the
     * flag, so successive runs alternate visible and invisible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                statusTextVisible = !statusTextVisible;
            }
        }
    }
    );

    /**
     * Polls the service for its position and reposts itself on the seek bar every 1000 ms for as
     * long as the service reports playing; once playback stops the loop ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekTime = audioService.getCurrentPosition();
            // -1 means the service has no position; the other branch then shows 0:00.
            if (seekTime != -1) {
                seekBar.setProgress(seekTime);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekTime));
                }
            } else {
                // reset the progress and show that we are now at 0.
                seekBar.setProgress(seekTime);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /*
     * Implementation
     */
    private void playTrackAt(int trackIndex) {
        // The playlist cursor moves before the checks below, so the row is marked current even
        // when the service is not connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter's playlist; an index outside it yields null and
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if ((item == null) || (audioService == null)) {
            return;
        }

        // The service is given this playlist before the play intent so TRACK_INDEX is read against
        // the same list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        // Starting the service with the play action keeps it running beyond the binding; the index
        // travels as an extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes setStatusText look it up again after the track
        // change.
        titleView = null;

        // When no connection is live this binds with the same intent, and onServiceConnected then
        // reconciles the playlists.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service or a playlist there is nothing to attach.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        final Playlist currentPlayer = audioService.getPlaylist();

        if (currentPlayer != null) {
            Playlist.prepare();

            // Index mapping runs only when the service's playlist does not match the activity's
            // playlist field, and a service playlist with another identity makes the method return
            // without attaching anything.
            if (!currentPlayer.matches(playlist)) {
                if (!currentPlayer.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int oldIndex = currentPlayer.getCurrentIndex();

                // The old index is trusted only if it still points at the item the service is on.
                // Example: the service is on item X at index 3, but index 3 now holds another
                // item; X is found at index 5 in the new list, by identity first and then by URI,
                // and 5 becomes current.
                if ((oldIndex == -1) ||
                        (!AudioItem.areSame(currentPlayer.getItem(oldIndex), audioService.getCurrentItem()))) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        oldIndex = newPlaylist.indexOf(item);
                        if (oldIndex == -1) {
                            oldIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        oldIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's own current index as it
                // was.
                if (newPlaylist.isValidIndex(oldIndex)) {
                    newPlaylist.setCurrentIndex(oldIndex);
                }
            }

            // This is written after the branch above. Whenever the service already had a playlist,
            // the position reported by the service is the one that stays.
            newPlaylist.playbackPosition = audioService.getPlaybackPosition();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * True only when a service is connected and it holds a playlist with the same identity as this
     * screen's.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 (M) apps need no runtime grant to change system settings, so the check passes
     * outright.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return (true);
        }

        return (Settings.System.canWrite(this));
    }

    /**
     * The stored name defaults to OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException. Because getString with a default returns that default, the
     * fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return (playlist.repeatMode);
            } else if (audioService != null) {
                return (audioService.getRepeatMode());
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    /**
     * Shuffle mode is not read from storage; the result is SEQUENTIAL, which is what the playlist
     * builders and the shuffle toggle receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                return (playlist.shuffleMode);
            } else if (audioService != null) {
                return (audioService.getShuffleMode());
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }


    /**
     * The mode goes to the service, the playlist and the REPEAT_MODE preference in that order;
     * commit writes synchronously, so getRepeatMode reads the new value straight away. A null or
     * empty toastText, as the menu items pass, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {

            if ((toastText != null) && (toastText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The text is stored before the view update, so it is saved even when the title view is not in
     * the layout.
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
     * Each failed check shows a toast and returns: no mounted external storage, no playlist, an
     * invalid index, a live stream, or a ringtone request on a device without telephony. Only then
     * is SetRingtoneService started.
     */
    private void setItemAsRingtone(int itemID, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(itemID) ? playlist.getItem(itemID) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            final String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
        // device.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService; its
        // result broadcasts are what SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value; setItemAsRingtone uses it to build its error messages.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return (getString(R.string.ringtone));
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return (getString(R.string.notification_sound));
            }
            case RingtoneManager.TYPE_ALARM: {
                return (getString(R.string.alarm_sound));
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The same click listener serves both buttons, so each caller's listener branches on which
     * button was pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First step for devices that need the write-settings grant: the action and index are stored
     * so onActivityResult can continue after the system settings screen returns.
     */
    private void requestWriteSettingsPermission(final int settingsAction, final int itemID) {
        pendingPermissionAction = settingsAction;
        pendingRequestCode = itemID;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request code 50 is the one onActivityResult checks; the package URI
                        // opens the settings page for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // Declining or dismissing clears the pending action so a later result cannot
                    // apply it.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionAction = -1;
                        pendingRequestCode = -1;
                        break;
                    }
                    default: {
                        pendingPermissionAction = -1;
                        pendingRequestCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * Second step: when storage access is granted the item is set immediately; otherwise the
     * permission is requested with the action code (1, 2 or 3) as request code, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermissionAndSet(final int settingsAction, final int itemID) {
        pendingPermissionAction = settingsAction;
        pendingRequestCode = itemID;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // request permission
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and the request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio133891.this, new String[]{permission}, pendingPermissionAction);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionAction = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                            default: {
                                pendingPermissionAction = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, settingsAction);
            }
        } else {
            // we have permission
            switch (settingsAction) {
                case 1: {
                    setItemAsRingtone(itemID, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsRingtone(itemID, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsRingtone(itemID, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the immediate path so a later permission callback cannot repeat the
            // action.
            pendingPermissionAction = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return ("Soundboard".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Soundboard");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * The reachability decision is delegated to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio133891_activity_title));
    }

    /**
     * Sets up the list, restores saved fields, then either asks the playlist manager to load,
     * builds a fixed playlist from resources, or joins a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio133891_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip relayout of its own size when the adapter
        // content changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppNames.getDefaultIndex(this);
        }

        /* Restoring instance */
        final boolean[] wasShowingTrackInfo = new boolean[1];
        wasShowingTrackInfo[0] = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo[0] = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status puts the last message back on the title view after
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a track to start once the service and playlist are ready; -1 means
        // none.
        final Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expand already running in the manager is not started again; its broadcast will
        // deliver the playlist.
        if (!Audio133891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133891_track_types, R.array.Audio133891_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // MAX_AGE_MILLISECS is 0 when track info was showing or pending, otherwise
                // 86,400,000 ms, which is 24 hours (24 × 60 × 60 × 1000).
                long maxAge = (wasShowingTrackInfo[0] || (showingTrackInfo)) ? 0L : 86400000L;
                loadPlaylist(maxAge);

            } else {
                // The id is concatenated the same way as in expandPlaylist, so playlists from both
                // paths carry the same id and isSamePlaylist can match them.
                final String playlistKey = ("Audio133891/" + "playlist_" + 589630 + "_" + 617121 + "_" + 133891);
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = playlistKey;
                builder = builder.withResources(this, R.array.Audio133891_track_files, R.array.Audio133891_track_titles, R.array.Audio133891_track_descriptions, R.array.Audio133891_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed again; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio133891_track_types, R.array.Audio133891_track_files);
            }

            if (Audio133891_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream instead of the ringer while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded for onPause, which stops playback only when the rotation has
        // not changed.
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
    }

    /**
     * Saves the track-info dialog state, the refresh-progress flags and the status text that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is shown; otherwise the last
        // stored offset is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * After the write-settings screen returns, a granted permission continues to the storage step
     * with the stored action and index; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionAction != -1) && (pendingRequestCode != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionAction, pendingRequestCode);
                }
            } else {
                pendingPermissionAction = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 came from requestStoragePermissionAndSet; an empty grantResults array,
     * as on an interrupted request, counts as denied. The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionAction = -1;
        pendingRequestCode = -1;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress; both are managed dialogs,
     * created once and reused until removeDialog, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                return (dialog);
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress stops the lookup task, clears the pending item and
                // removes the dialog so the next showDialog(3) builds it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return (dialog);
            }
        }

        return (super.onCreateDialog(id));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View view, lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the "no title" string; the
                        // other fields are hidden instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    // Each optional field repeats one pattern: heading, divider line and text are
                    // shown together when the value is non-empty and all set to GONE otherwise, so
                    // no empty section remains.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out; done
                            // earlier, the scroll view could not yet scroll to the stored offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A live stream whose URI matches the last failed lookup is not fetched
                        // again; an empty result is shown at once.
                        boolean differentHtml = isDifferentFromLastHtml(item.uri);

                        if (differentHtml) {
                            pendingTrackItem = item;

                            final StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    onTrackInfoReady(item, trackInfo);
                                }

                                public void onError(String url, int errorCode) {
                                    // Only error codes -1 and -3 record the URL; other errors
                                    // leave the next attempt free to run.
                                    if (errorCode == -1 || errorCode == -3) lastErrorHtml = url;
                                }
                            };

                            // get the stream info based on the url
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoLoadTask = task;

                            task.execute(item.uri);
                        } else {
                            TrackInfo2 trackInfo = TrackInfo2.empty();

                            onTrackInfoReady(item, trackInfo);
                        }
                    } else {
                        pendingTrackItem = item;

                        final TrackInfoListener callback = new Audio133891TrackInfoListener(this, item);

                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example folder "sfx" and URI "a.mp3" open "sfx/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoadTask = task;

                            try {
                                String uriString = item.uri;
                                String folderString = playlist != null ? playlist.folder : null;
                                String assetFileName = ((folderString != null) && (!"".equals(folderString))) ?
                                        folderString + "/" + uriString : uriString;

                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                task.execute(fd);
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                trackInfoLoadTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;

                                            pendingTrackItem = null;
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoadTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoTitle = null;
                            trackInfoShoutcast = null;
                            trackInfoArtist = null;
                            trackInfoAlbum = null;
                            trackInfoYear = null;
                            trackInfoDescription = null;
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * A null URI counts as not different, so the lookup is skipped.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        if (uri == null) {
            return (false);
        }

        return (!uri.equals(lastErrorHtml));
    }

    /**
     * Called from the lookup callbacks; the task and pending item are cleared at once, and all
     * dialog work is posted to the UI handler.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoLoadTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as an empty result.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        final String NEWLINE = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty song title is added under the item title after two line
                            // separators; for example "Intro" and "Live Set" give "Intro", a blank
                            // line, then "Live Set".
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream-status text lists online or offline, then current and unique
                        // listeners, peak and max listeners, and bitrate, one per line.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NEWLINE + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEWLINE + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEWLINE + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so fresh info opens at the top instead of where
                    // an earlier dialog was left.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Removes the share item unless shareMenuVisible, and the refresh item unless
     * needRefreshAction; a progress start deferred until now is carried out once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload takes the inflater and a flag in addition to the menu.
        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The submenu entry for the current repeat mode is checked; any mode other than ONE_TRACK and
     * ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action; an id of -1
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;

        final int itemID = menuItem.getItemId();
        if (itemID == -1) {
            return (super.onContextItemSelected(menuItem));
        }

        int groupID = menuItem.getGroupId();

        switch (groupID) {
            // Groups 1 to 3 ask for the write-settings grant first when it is missing, then for
            // storage, and finally set the item.
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, itemID);
                } else {
                    requestWriteSettingsPermission(1, itemID);
                }

                break;
            }

            case 2: {
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, itemID);
                } else {
                    requestWriteSettingsPermission(2, itemID);
                }

                break;
            }

            case 3: {
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, itemID);
                } else {
                    requestWriteSettingsPermission(3, itemID);
                }

                break;
            }

            // Builds a plain-text share intent for the item; without a playlist or a valid item a
            // toast explains instead.
            case 4: {
                if (!shareAllowed) {
                    break;
                }

                Intent intent = null;

                String contentDescription = "";
                if (playlist != null) {
                    item = playlist.getItem(itemID);
                    if (item != null) {
                        contentDescription = buildListeningToText(item);
                        // When the built text is empty, a generic text naming the app source is
                        // shared instead.
                        if (contentDescription.length() == 0) {
                            contentDescription = getString(R.string.listening_to, AppNames.getName(this, sourceIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, contentDescription);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }

            // The lookup itself starts in onPrepareDialog(3), which reads pendingTrackItem, so the
            // item must be set before showDialog.
            case 6: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(itemID);
                if (item == null) {
                    break;
                }

                item.type.isLiveStream();

                pendingTrackItem = item;
                showDialog(3);

                break;
            }

            // Downloads the item and plays it when done: the cache service receives a pending play
            // intent, which also carries the playlist id and a pending load intent so the player
            // can rebuild the playlist.
            case 11: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(itemID);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }

                final int requestCode = RequestCodes.next();

                {
                    final Playlist attachedPlaylist = playlist;
                    final String title = item.title;
                    final Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemID);
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    if (attachedPlaylist != null) {
                        startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", attachedPlaylist.id);
                    }
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio133891_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                    }

                    final Intent loadIntent = Audio133891_PlaylistManager.createLoadIntent(this, "Audio133891_playlist.json");
                    // Each PendingIntent gets its own code from RequestCodes.next(). Intents are
                    // matched without their extras, so with flags 0 and a reused code the system
                    // could hand back an older PendingIntent holding a different TRACK_INDEX.
                    final PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                    if (autoPlayIntent != null) {
                        // A connected cache service is called directly; otherwise the download
                        // request is sent as a started-service intent with the same URI and
                        // autoplay data.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio133891");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Queues the item for download without playing it, directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(itemID);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.queueDownload(item.uri);
                } else {
                    final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            }

            // Cancelling needs a connected cache service; without one the request is ignored.
            case 13: {
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }

                item = playlist.getItem(itemID);
                if (item == null) {
                    break;
                }

                audioCacheService.cancelDownload(item.uri);

                break;
            }

            // Both groups simply play the item and log a play event.
            case 14:
            case 15: {
                playTrackAt(itemID);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio133891");

                break;
            }

            // Pause and stop apply only when this playlist is the one playing and the item is its
            // current track.
            case 16: {
                if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(itemID))) {
                    break;
                }

                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }

            case 17: {
                if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(itemID))) {
                    break;
                }

                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }

            // For the current track of the playing playlist this seeks to 0 and resets the stored
            // progress; for any other item only the stored progress is reset, which needs a
            // connected cache service.
            case 18: {
                boolean currentTrackUpdated = false;

                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemID))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
                        }

                        currentTrackUpdated = true;
                    } else if (audioCacheService != null) {
                        // restart the track from the beginning next time
                        audioCacheService.setItemProgress(playlist.getUri(itemID), 0);

                        currentTrackUpdated = true;
                    }

                    if (currentTrackUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file through the connected cache service or through a DELETE
            // intent.
            case 19: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(itemID);
                if (item == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item.uri);
                } else {
                    final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                    startService(intent);
                }

                break;
            }

            default: {
                return (super.onContextItemSelected(menuItem));
            }
        }

        // Every recognised group reports true, including those whose checks stopped early.
        return (true);
    }

    /**
     * Cases set handled only when they acted; unhandled ones, such as the shuffle items or repeat
     * items without a playlist, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String listeningToText = "";
                // A running service supplies the share text: its now-playing text unless it is the
                // "no track" string, plus the URI of a shareable item. Without one, the playlist's
                // current item is described instead.
                if ((audioService != null) && audioService.isActive()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) && (!trackText.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable())) {
                        if (listeningToText.length() > 0) {
                            listeningToText += (" ");
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    listeningToText = buildListeningToText(item2);
                }

                // An empty text falls back to a generic one naming the app source.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppNames.getName(this, sourceIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // This entry only shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                handled = true;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // the shuffle mode is not applied here, so the item is left unhandled
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                break;
            }

            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistScroll();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133891");

                handled = true;
                break;
            }

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return (true);
            }
        } else {
            return (true);
        }

        return (false);
    }

    /**
     * Example: title "Hog", artist "Ann", album "Vol 2" gives "Hog (Ann, Vol 2)", and a shareable
     * item adds a space and its URI. Without a title only the URI is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = trackTitle;
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }

                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += (" ");
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences; refreshAdapter scrolls back to it.
     */
    private void savePlaylistScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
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
     * When coming back, an expandable playlist is rebuilt if the manager last expanded it, or
     * reloaded with the 24-hour maximum age if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio133891_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The refresh item's action view is expanded to show progress; when the menu is not built yet
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // started once the refresh menu item exists
            refreshProgressActive = true;
        }
    }

    /**
     * Clears the deferred flag too, so a later menu rebuild does not start progress again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    /**
     * Creates the adapter the first time and later swaps in the current playlist, restores the
     * saved scroll row, and then runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133891));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only when the player is stopped, or paused on another playlist.
        if ((playlist != null) && (audioService != null)) {
            // The requested track plays only when the player is stopped, or paused on a different
            // playlist; a player busy with this playlist is not interrupted.
            if (autoPlayTrackIndex >= 0) {
                boolean listenerMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // play the requested track if the player is stopped or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !listenerMatches)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                // The request is cleared whether or not it played, so it is tried once.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean listenerMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // play the first track if the player is stopped or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !listenerMatches)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.action.LOAD", null, this, Audio133891_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133891_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The manager's current playlist is set to a fresh builder result before the service starts,
     * and the manager fills it from the resource arrays named in the extras; SAVE_AFTER_EXPANDING
     * makes it save the result, and PLAYLIST_EXPANDED reports back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio133891_PlaylistManager.class);
        // Same id as the one built in onCreate, so both playlists count as the same.
        final String playlistKey = ("Audio133891/" + "playlist_" + 589630 + "_" + 617121 + "_" + 133891);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = playlistKey;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio133891_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133891_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133891_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133891_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133891_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133891_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager saves whatever is in its current slot, so the playlist is placed there before
     * the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.action.SAVE", null, this, Audio133891_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133891_playlist.json");
        Audio133891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        // -1 means no color was found, so the previous value is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Leaving through Home stops playback unless the activity is being kept for a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }


    /**
     * Reads the player type, binds the service once, and registers each receiver that onStop
     * removed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binds to SoundboardService with player type 1; the connection callback casts what
            // the binder holds to AudioService.
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters and clears
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * sync task, unbinds, unregisters all receivers and stops refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio133891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            // unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // These views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Playback is stopped here unless a configuration change is retaining the instance; the lookup
     * task is cancelled so its callback does not reach a dead activity.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * A pause with unchanged rotation stops playback; a rotation keeps it running across
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((audioService != null) && audioService.isPlaying()) {
            final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            if (display != null) {
                int displayRotation = display.getRotation();
                // stop playback unless the activity is only being rotated
                if (lastDisplayRotation == displayRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        savePlaylistScroll();

        // Reset here so only a retain request made after this pause, as during a configuration
        // change, protects playback in onDestroy.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Android calls this between onStop and onDestroy during a configuration change, so setting
     * the flag here keeps onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }


    /**
     * Negative positions, which adapters can report for rows no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int itemID) {
        if (itemID < 0) {
            return;
        }

        playTrackAt(itemID);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133891");

    }

    /**
     * Entries use group ids 1 to 4 with the playlist index as item id, which onContextItemSelected
     * decodes; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemID) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(itemID)) {
            return;
        }

        item = playlist.getItem(itemID);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemID, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, itemID, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, itemID, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, itemID, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return ((phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * Play, pause and stop go to the connected service; previous and next go to the service when
     * it plays this playlist and otherwise move the local cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent as TRACK_INDEX, or 0 when there is no playlist.
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio133891");

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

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
            // the new shuffle mode is computed but not applied
            Playlist.ShuffleMode mode = getShuffleMode();
            String toastText;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            String toastText = null;
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    return;
                }
            }

            setRepeatMode(mode, toastText);
        }
    }
}
