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

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.lorvaza.sfxclashroyale.Playlist.AdvanceReason;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistSource;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives list taps and context-menu requests from PlaylistAdapter, which gets this activity as
 * both listeners in refreshAdapter, plus clicks on the player buttons through
 * View.OnClickListener.
 */
public class Audio434361 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, so every command path checks it first, and auto-play requests made
     * earlier are replayed from onServiceConnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, read from its ScrollView in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2. They are filled either by setStreamTrackInfo
     * or by the tag listener in onPrepareDialog, and are saved and restored through the bundle so
     * the dialog can be rebuilt after recreation. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null means a lookup is under way. It is saved as
     * "GettingTrackInfo" and, when found in onCreate, forces the playlist load to use a zero max
     * age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata query failed with code -3 or -1; isNewBadHtml compares
     * against it so that stream is shown without a new query. Volatile, so a write from any thread
     * is visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist the manager must expand. It decides between the
     * manager path and the direct build in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; set false in onCreate,
     * consumed by refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, so onDestroy and onUserLeaveHint leave playback running;
     * onPause sets it back to false.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely and refreshMenuItem stays
     * null.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means unset; onCreate replaces it with AppNames.getDefaultIndex, and the share paths use
     * it for the fallback text.
     */
    int sourceId = -1;
    /**
     * Context-menu group (1, 2 or 3) waiting on a permission step, or -1 for none. It doubles as
     * the permission request code, so onRequestPermissionsResult can map it back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; both are reset to -1 together on every finish,
     * cancel or denial.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queueing
     * new ones.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int alternateFlags = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    private boolean timeHidden = false;
    /**
     * Created during construction on the main thread, so runnables posted by task callbacks run on
     * the UI thread, where dialogs may be shown.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation captured in onCreate; onPause stops playback only when the rotation is still this
     * value.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef; get() yields the live service
            // instance.
            Audio434361.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio434361.this.serviceBound = true;
            // Playlist hand-off: when the service already holds a non-empty list, this activity
            // adopts the service's instance only if it is the same playlist, keeping the service's
            // current index and state. A different list is left untouched so its playback
            // continues. When the service holds nothing, it receives this activity's list.
            if (Audio434361.this.playlist != null && Audio434361.this.audioService != null) {
                Playlist servicePlaylist = Audio434361.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio434361.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio434361.this.playlist = servicePlaylist;
                        Audio434361.this.audioService.playerType = 1;
                        Audio434361.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio434361.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter must point at the adopted instance too, or rows would
                            // show the old object's current index.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio434361.this.audioService.setPlaylist(Audio434361.this.playlist);
                    Audio434361.this.audioService.playerType = 1;
                    Audio434361.this.audioService.setAutoPlay(false);
                }
                // Auto-play requested before binding is done here, since refreshAdapter skips it
                // while audioService is null. The explicit track wins: the return skips the
                // track-0 request, which is cleared as well.
                if (Audio434361.this.autoPlayTrack >= 0) {
                    Audio434361.this.playTrack(Audio434361.this.autoPlayTrack);
                    Audio434361.this.autoPlayTrack = -1;
                    Audio434361.this.autoPlayPending = false;
                    return;
                }
                if (Audio434361.this.autoPlayPending) {
                    Audio434361.this.playTrack(0);
                    Audio434361.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio434361.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as the audio connection: the cache service comes from
            // serviceRef.get().
            Audio434361.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio434361.this.cacheServiceBound = true;
            // selectCache runs before mergeAndDelete, so the shared cache file is chosen before
            // the per-activity file name is passed in.
            Audio434361.this.cacheService.selectCache("audio_cache.dat");
            Audio434361.this.cacheService.mergeAndDelete("Audio434361_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio434361.this.cacheServiceBound = false;
            // The helper is tied to the cache service, so it is dropped along with the connection.
            Audio434361.this.cacheHelper = null;
        }
    };
    // Toggles the current time view between visible and invisible.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio434361.this.currentTimeView != null) {
                if (Audio434361.this.timeHidden) {
                    // INVISIBLE keeps the view's space, so the layout does not shift while it
                    // blinks.
                    Audio434361.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio434361.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips on each tick, so two ticks make one full blink; it starts false,
                // so the first tick hides the time.
                Audio434361.this.timeHidden = !Audio434361.this.timeHidden;
            }
        }
    });
    // Refreshes the seek bar once a second while the service is playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio434361.this.audioService != null) {
                if (Audio434361.this.seekBar != null) {
                    // A position of -1 means the service has none. The bar still gets -1, which
                    // the SeekBar clamps into its range, and the label shows "0:00".
                    int position = Audio434361.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio434361.this.seekBar.setProgress(position);
                        Audio434361.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio434361.this.seekBar.setProgress(position);
                        Audio434361.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the loop ends on pause or
                    // stop and a new post is needed to restart it.
                    if (Audio434361.this.audioService.isPlaying()) {
                        Audio434361.this.seekBar.postDelayed(Audio434361.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the service are dropped unless it plays this activity's playlist, so
            // playback started from another screen never moves this seek bar or label.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the per-track play state follows the
                // service.
                RecyclerView.Adapter adapter = Audio434361.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar, so the view is looked up again on the first position
                // broadcast after a restart.
                if (Audio434361.this.seekBar == null) {
                    Audio434361.this.seekBar = (SeekBar) Audio434361.this.findViewById(R.id.seekbar);
                }
                if (Audio434361.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio434361.this.seekBar.setProgress(seekPosition);
                    Audio434361.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else {
                if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                        // The error text goes to the title view through showStatusText, which also
                        // stores it so onSaveInstanceState keeps it across recreation.
                        String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio434361.this.showStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with the audio service's play state, returning a Boolean telling whether any record
     * changed. The activity field must be set before execute, since doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio434361 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // A saved file counts as present only when storageReady, taken from
                // NetworkState.isWifi(), is true; re-queuing downloads needs downloadAllowed,
                // taken from NetworkState.isConnected().
                boolean storageReady = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isCurrent is combined with playingThisPlaylist wherever it matters below.
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Saved records whose file is missing lose the saved flag. A
                                // DOWNLOADED but unsaved record becomes saved when its file
                                // exists, otherwise it drops back to NONE. Example: a record
                                // DOWNLOADED with fileName "a.mp3" that is absent on disk ends as
                                // NONE and sets changed.
                                if (cacheItem.saved) {
                                    if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // A QUEUED item is handed to the downloader again only while
                                // connected, and only when cacheable and not a live stream,
                                // matching the context-menu download checks.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it was.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left
                    // alone because nothing reports them.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // isCancelled is checked again because onStop cancels the task, and a late result must
            // not touch the adapter of a stopped activity.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old list: the service is updated only when it has no playlist or plays the list
                // being swapped out.
                boolean updatePlaylist = Audio434361.this.audioService != null && (Audio434361.this.audioService.getPlaylist() == null || Audio434361.this.audioService.getPlaylist().isSamePlaylist(Audio434361.this.playlist));
                // Modes are read before the swap so the freshly loaded list keeps the user's
                // repeat and shuffle choice rather than whatever it was stored with.
                RepeatMode repeatMode = Audio434361.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio434361.this.getShuffleMode();
                Playlist currentPlaylist = Audio434361_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio434361.this.playlist = currentPlaylist;
                    Audio434361.this.playlist.repeatMode = repeatMode;
                    Audio434361.this.playlist.shuffleMode = shuffleMode;
                    Audio434361.this.syncServicePlaylist(Audio434361.this.playlist);
                    Audio434361.this.refreshAdapter();
                    // Only a loaded list is saved here; the expand request already asks the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    Audio434361.this.savePlaylist();
                    if (updatePlaylist) {
                        Audio434361.this.audioService.setPlaylist(Audio434361.this.playlist);
                        Audio434361.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED.
                Audio434361.this.expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = Audio434361.this.audioService != null && (Audio434361.this.audioService.getPlaylist() == null || Audio434361.this.audioService.getPlaylist().isSamePlaylist(Audio434361.this.playlist));
                RepeatMode repeatMode = Audio434361.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio434361.this.getShuffleMode();
                Playlist currentPlaylist = Audio434361_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio434361.this.playlist = currentPlaylist;
                    Audio434361.this.playlist.repeatMode = repeatMode;
                    Audio434361.this.playlist.shuffleMode = shuffleMode;
                    Audio434361.this.syncServicePlaylist(Audio434361.this.playlist);
                    Audio434361.this.refreshAdapter();
                    if (updatePlaylist) {
                        Audio434361.this.audioService.setPlaylist(Audio434361.this.playlist);
                        Audio434361.this.audioService.playerType = 1;
                    }
                }
                // The animation started by expandPlaylist stops even when the manager returned no
                // playlist.
                Audio434361.this.stopRefreshAnimation();
                return;
            }
            // The first test is implied by the second, so the branch runs only for the ERROR
            // action; PLAYLIST_SAVED is received but causes nothing.
            if (!"com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus. Only an expansion error stops the refresh animation.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio434361.this.stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
            String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the share sentence for one item. With a title, artist, album and year are appended in
     * parentheses in that order, comma-separated. Example: title "Hog", artist "A", no album, year
     * "2016" gives "Hog (A, 2016)", and a remote item then gets " " plus its URI. Without a title
     * the URI alone is used; a null item gives an empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringBuilder = new StringBuilder(title);
                    stringBuilder.append(" (");
                    if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasAlbum) {
                            stringBuilder.append(", ").append(album);
                        }
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        stringBuilder.append(album);
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    title = stringBuilder.toString();
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Here menuGroup is the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * trackIndex is the track index. Both are stored first, because the dialog,
     * permission-request and settings paths finish later and read them back.
     */
    private void ensureStoragePermission(int menuGroup, int trackIndex) {
        // Storage permission is the last gate before setAsSystemSound; callers reach it only after
        // canWriteSettings has passed.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        this.pendingRingtoneType = menuGroup;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog runs only when the system reports the user denied before.
            // Otherwise the request is made directly, and either way the work resumes in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which uses the DialogInterface button constants: -1 is the positive
                        // button and -2 the negative.
                        switch (which) {
                            case -2:
                                Audio434361.this.pendingRingtoneType = -1;
                                Audio434361.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // pendingRingtoneType is the request code, so the result handler
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio434361.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio434361.this.pendingRingtoneType);
                                return;
                            default:
                                Audio434361.this.pendingRingtoneType = -1;
                                Audio434361.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio434361.this.pendingRingtoneType = -1;
                        Audio434361.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, menuGroup);
            return;
        }
        // Groups map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Any
        // other group does nothing but still clears the pending pair.
        switch (menuGroup) {
            case 1:
                setAsSystemSound(trackIndex, 1);
                break;
            case 2:
                setAsSystemSound(trackIndex, 2);
                break;
            case 3:
                setAsSystemSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system-settings writes. Confirming opens the system screen with
     * request code 50, and onActivityResult then re-enters ensureStoragePermission with the
     * pending pair, which is why both values are stored before the dialog shows.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        this.pendingRingtoneType = menuGroup;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio434361.this.pendingRingtoneType = -1;
                        Audio434361.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is scoped to one app by a "package:" URI.
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio434361.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio434361.this.pendingRingtoneType = -1;
                        Audio434361.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio434361.this.pendingRingtoneType = -1;
                Audio434361.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity and treated as no metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title from the stream, the dialog title becomes the item title, two line
            // separators, then the song. Example: item "Radio" and song "Tune" give "Radio", blank
            // line, "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // A non-zero status shows as online. The following lines give current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator
                    + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator
                    + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from a task callback, so the dialog work is posted to uiHandler. The task and
     * pending item are cleared first, so a later onSaveInstanceState no longer records a lookup in
     * progress.
     */
    void showStreamTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) rebuilds it and onPrepareDialog starts a fresh lookup.
                    Audio434361.this.removeDialog(3);
                    Audio434361.this.setStreamTrackInfo(audioItem, metadata);
                    Audio434361.this.trackInfoScrollY = 0;
                    Audio434361.this.showingTrackInfo = true;
                    Audio434361.this.showDialog(2);
                    Audio434361.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service builds for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Hands the activity's playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is tested against the activity's current list. When it fails but the
                // service plays the same playlist as the new one, the service's current track is
                // located in the new list. The service's index is used when it still points at the
                // service's current item; otherwise the item is searched by identity, then by URI.
                // Example: the current track moved from 3 to 5 after a re-expand, so indexOf
                // returns 5.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is carried over whenever the service had a playlist, so
                // playback continues from where it was.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            // Looked up lazily because the view reference is not stored in onCreate.
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * From API 23 writing system settings is a special permission checked at run time; below that
     * it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. The current playlist is set to an empty
        // expander-built list first, then the resource array ids, file name and save flag are
        // passed so the manager can fill and save it. The result comes back as PLAYLIST_EXPANDED
        // or ERROR.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio434361_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio434361/playlist_589630_617121_434361";
        playlistExpander.source = PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio434361_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio434361_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio434361_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio434361_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio434361_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434361_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid; every caller of setAsSystemSound passes one of these, so the
     * exception is reached only by a new caller with another value.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            // The mode is stored by enum name; valueOf throws IllegalArgumentException on an
            // unknown stored name, and a missing key gives OFF.
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // The playlist, then the service, are consulted only when no preferences object is
        // returned.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL and is never null, so the method always returns
        // SEQUENTIAL and the fallbacks below are not reached.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as telephony,
        // so only a device that reports no radio hides the ringtone item and blocks ringtone
        // setting.
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private boolean isNewBadHtml(String uri) {
        // With lastBadHtml null, every non-null URI counts as new; a null URI never does.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing, so callers may use audioService right after a true
        // result.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds; callers pass 86400000, which is 24 hours,
     * or 0. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.LOAD", null, this, Audio434361_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434361_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            // The index is set on the activity's list even when no item can be played, so the row
            // highlight moves regardless.
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already exist; it is set in onCreate before any path that calls this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            // The play command goes through startService with TRACK_INDEX, so the service keeps
            // running on its own beyond the binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next showStatusText look it up again.
            this.trackTitleView = null;
            // Flag 1 is Context.BIND_AUTO_CREATE. serviceStartRequested stops onStart from binding
            // a second time while this bind is pending.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter is created once, with this activity as context and both listeners;
                // later calls only swap the playlist in.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio434361));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Restores the first fully visible row saved by saveListIndex, or 0 when none was
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // Auto-play starts only when the service is stopped, or paused on another list.
                // Example: service paused on this same list leaves it paused, and the request is
                // still consumed. With no service yet, nothing is cleared and onServiceConnected
                // handles it.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE intent starts, since the intent
        // carries only the file name.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.SAVE", null, this, Audio434361_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434361_playlist.json");
        Audio434361_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void saveListIndex() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    // commit writes synchronously, so the value is on disk before the activity may
                    // be stopped.
                    edit.commit();
                }
            }
        }
    }

    // Sound type: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setAsSystemSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        Intent intent;
        // "mounted" is Environment.MEDIA_MOUNTED. The checks run in order: storage, playlist,
        // valid item, not a live stream, and, for ringtones only, telephony. Each failure shows
        // its own toast and stops.
        if ("mounted".equals(externalStorageState)) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The actual change is done by SetRingtoneService, which receives the item,
                    // the playlist folder and the sound type.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The mode is applied to the service, the playlist and the preferences, so getRepeatMode reads
     * it back. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so quick taps replace the
            // message instead of stacking toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside taps go to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showStatusText(String statusText) {
        // Stored before display so onSaveInstanceState keeps the text even when the view is not
        // found.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress; without the item yet,
            // the request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared unconditionally so a stale deferred request is not replayed when the menu is
        // next built.
        this.startProgressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio434361");
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row position, which onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSystemSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio434361_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. resultCode is not read;
        // canWriteSettings decides, and a refusal drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    ensureStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play re-sends the activity's list and its current index, or 0 without a list, so the
            // service plays what this screen shows.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio434361");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself; otherwise only the
                // list's own index moves and the rows are redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 has no track position, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 pass the write-settings check before the storage permission; every handled
        // group returns true even when its action is skipped.
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // With an empty share text, the app name for sourceId is used instead.
                            String text = getShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.sourceId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        // showDialog(3) triggers onPrepareDialog, which starts the lookup for
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Download-then-play applies only to cacheable items that are not live
                    // streams.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // The play intent and the load intent each get a fresh request code, so
                        // their PendingIntents do not replace earlier ones built from equal
                        // intents.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio434361_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio434361_PlaylistManager.createLoadIntent(this, "Audio434361_playlist.json");
                        // The load intent lets the service reload the saved playlist by file name
                        // when it plays after the download.
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio434361");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            // Queue-only download: the unbound fallback sends AUTOPLAY false and
                            // no play intent.
                            this.cacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio434361");
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // Restart from the beginning: the current track is sought to 0 and its stored
                    // progress reset; other rows only have stored progress reset. changed is false
                    // when neither was possible, skipping the redraw.
                    boolean changed = true;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent with the item's URI.
                            this.cacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean gettingTrackInfo = false;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio434361_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // sourceId starts at -1, so the default is looked up on each creation.
        if (this.sourceId == -1) {
            this.sourceId = AppNames.getDefaultIndex(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // gettingTrackInfo records that a track-info lookup was under way before
                // recreation.
                gettingTrackInfo = true;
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
                // A restored status text is put back into the title view at once.
                showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load already running in the manager, for example across recreation, is not started
        // again. On a fresh start only the expandable flag is computed, and the refresh animation
        // resumes if the manager is expanding.
        if (Audio434361_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio434361_track_types, R.array.Audio434361_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio434361_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio434361_track_types, R.array.Audio434361_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally and 0 when a track-info dialog was
                // showing or being fetched.
                loadPlaylistIfStale(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the resource arrays and shown
                // without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio434361/playlist_589630_617121_434361";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio434361_track_files, R.array.Audio434361_track_titles, R.array.Audio434361_track_descriptions, R.array.Audio434361_track_types);
                playlistExpander.source = PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshAdapter();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stored for the rotation test in onPause.
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being re-shown
                        // after recreation.
                        Audio434361.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio434361.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Canceling the progress dialog cancels the lookup and removes the dialog
                        // so it is rebuilt on the next request; with no task running, nothing
                        // changes.
                        if (Audio434361.this.trackInfoTask != null) {
                            Audio434361.this.trackInfoTask.cancel(true);
                            Audio434361.this.trackInfoTask = null;
                            Audio434361.this.pendingTrackInfoItem = null;
                            Audio434361.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share appears in the action bar with an
                // icon.
                findItem.setShowAsAction(2);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // The refresh item is captured for the animation methods, and a request made before
            // the menu existed is replayed here.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped on a real finish but left running across a configuration change,
        // when retainingConfig is true.
        if (!(this.audioService == null || this.retainingConfig || !this.audioService.isPlaying())) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshAdapter scrolls back to it
                // once the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio434361");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // An active service supplies the text. Its now-playing string is skipped when
                // empty or equal to the no_track placeholder, and a remote item's URI is appended.
                // Without an active service the list's current item is used through getShareText.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(this.playlist.getCurrentItem());
                }
                // Fallback when neither source gave text: "listening to" with the app name for
                // sourceId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.sourceId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen pauses with the same rotation it was created with. A
        // rotation gives a new rotation value, so playback continues through the recreation; for
        // example, created at 0 and paused at 1 leaves it running.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        saveListIndex();
        // Reset here because onRetainCustomNonConfigurationInstance, which sets it, runs only
        // later in a configuration change.
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, shoutcast, description) is hidden with
                    // GONE when its text is null or empty. Its heading and divider line are
                    // hidden with it.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has no laid-out content yet
                        // when the dialog is prepared, and an immediate scrollTo would be lost.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio434361.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use the metadata task, unless the URL matches the last failed one,
                // in which case the dialog shows at once with empty metadata and only the item's
                // title and description.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener metadataListener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                Audio434361.this.showStreamTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 streamMetadataTask = new StreamInfoTask2(metadataListener);
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                // Non-stream items read their tags either from a bundled asset or from the URI.
                this.pendingTrackInfoItem = audioItem;
                TrackInfoListener tagsListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // The task and pending item are cleared before posting, so a save taken
                        // meanwhile no longer records a lookup in progress.
                        Audio434361.this.trackInfoTask = null;
                        Audio434361.this.pendingTrackInfoItem = null;
                        if (Audio434361.this.uiHandler != null) {
                            Audio434361.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio434361.this.removeDialog(3);
                                    if (tags != null) {
                                        // A tag title that is null or empty falls back to the
                                        // item's own title; a null tags object blanks artist,
                                        // album and year.
                                        Audio434361.this.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                        Audio434361.this.trackInfoArtist = tags.artist;
                                        Audio434361.this.trackInfoAlbum = tags.album;
                                        Audio434361.this.trackInfoYear = tags.year;
                                    } else {
                                        Audio434361.this.trackInfoTitle = audioItem.title;
                                        Audio434361.this.trackInfoArtist = "";
                                        Audio434361.this.trackInfoAlbum = "";
                                        Audio434361.this.trackInfoYear = "";
                                    }
                                    Audio434361.this.trackInfoShoutcast = "";
                                    Audio434361.this.trackInfoDescription = audioItem.description;
                                    Audio434361.this.trackInfoScrollY = 0;
                                    Audio434361.this.showingTrackInfo = true;
                                    Audio434361.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTagsTask = new AssetInfoTask(tagsListener);
                    this.trackInfoTask = assetTagsTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "sfx" and URI "a.mp3" give "sfx/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTagsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio434361.this.removeDialog(3);
                                    Audio434361.this.setStreamTrackInfo(audioItem, null);
                                    Audio434361.this.trackInfoScrollY = 0;
                                    Audio434361.this.showingTrackInfo = true;
                                    Audio434361.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTagsTask = new StreamInfoTask(tagsListener);
                this.trackInfoTask = urlTagsTask;
                urlTagsTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, for example a restored progress dialog whose lookup already
            // finished, so both dialogs are closed.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio434361.this.removeDialog(3);
                        Audio434361.this.removeDialog(2);
                        Audio434361.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default check; ONE_TRACK and ALL_TRACKS select their own radio item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from ensureStoragePermission and map to sound types 1, 2 and
        // 4. Only a granted first result acts; the pending pair is cleared in every case, denial
        // included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: a manager last left EXPANDED expands again, and one
        // left SAVED reloads if its copy is older than 24 hours.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio434361_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs between onStop and onDestroy during a configuration change; the flag tells
        // onDestroy and onUserLeaveHint not to stop playback.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate defaults it to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        IntentFilter intentFilter;
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested guards the window between bindService and onServiceConnected, so a
        // quick stop and start does not bind twice. Flag 1 is BIND_AUTO_CREATE.
        if (!(this.serviceBound || this.serviceStartRequested)) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so they receive only between onStart and onStop.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        boolean shouldSave;
        super.onStop();
        if (this.playlistExpandable) {
            // Saving happens only for expandable lists and only when the manager is not already
            // saving or expanding.
            shouldSave = !Audio434361_PlaylistManager.isSavingOrExpanding(this);
        } else {
            shouldSave = false;
        }
        if (shouldSave) {
            savePlaylist();
        }
        // The sync task is canceled so its result cannot reach the adapter after the screen stops.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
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
        // Cached views are dropped; the title view and seek bar are looked up again when next
        // needed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 is treated as no color and keeps the previous value.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the screen, for example with Home, playback stops unless a
        // configuration change is retaining the activity.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        // Provides the layout that holds the recycler, seek bar, time and title views looked up
        // elsewhere.
        setContentView(R.layout.audio_main);
    }
}
