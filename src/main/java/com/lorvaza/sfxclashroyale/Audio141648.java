/*
 * Shows a soundboard list of tracks and drives playback through a bound audio service, while a
 * separate playlist manager service loads, expands and saves the list as JSON and reports back by
 * local broadcast. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load or expand it. onStart binds the playback service and registers the receivers
 * that onStop removes again. The playlist field is the shared state: receivers, the service
 * connection and the menus replace or read it, and updateServicePlaylist keeps the service's copy
 * aligned with it. Long-pressing a row offers setting the track as a ringtone, notification or
 * alarm sound after two permission checks, plus sharing and cache actions.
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
 * The activity itself is the click target for the transport buttons and for the adapter's row
 * click and context menu callbacks; refreshAdapter passes this instance to the adapter for both
 * roles.
 */
public class Audio141648 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////
    //             Sub-classes           //
    ///////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the playback service are dropped unless the service holds this
            // activity's playlist, so progress or errors from another list never reach this
            // screen's views.
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            // A state change only redraws every row, so each row can show the new playing state.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int activeStreamMode = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time views are looked up lazily and cached; onStop clears the
                // cached seek bar, so it is found again after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) Audio141648.this.findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The reported position is set directly as the seek bar progress and formatted
                    // for the elapsed-time view, so the bar's maximum must use the same unit as
                    // the service's positions.
                    int currentPosition =
                            intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Audio141648.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // An error replaces the track title text; showStatusText also stores it so it
                // survives recreation.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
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
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the field, a missing saved copy triggers an expansion from the resource arrays, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service may take the new list only if
                // it holds no list or holds the same playlist as the one being replaced, so a
                // different list the service is playing is left alone.
                boolean compatible2 = false;
                if (audioService != null) {
                    Playlist s_playlist = audioService.getPlaylist();
                    if (s_playlist == null || s_playlist.isSamePlaylist(playlist)) {
                        compatible2 = true;
                    }
                }
                // Repeat and shuffle modes come from this activity's settings, not from the loaded
                // file, and are copied onto the new playlist before it is used.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio141648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and playback position over to the
                    // new list before the adapter redraws it.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the loaded branch saves; after an expansion the manager was already
                    // told to save by the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    if (compatible2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays; a
                // PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compatible = false;
                if (audioService != null) {
                    Playlist s_playlist = audioService.getPlaylist();
                    if (s_playlist == null || s_playlist.isSamePlaylist(playlist)) {
                        compatible = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio141648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stops the spinner that expandPlaylist started, whether or not a new playlist
                // came back.
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the extra holds a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure has visible work to undo here: the refresh
                            // spinner.
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with what the
     * playback service is doing, off the main thread, then redraws the list if any record changed.
     * It reads everything through the activity field, which has to be assigned before execute.
     * Cancelling stops the item loop between items, and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio141648 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedPlaylist = false;
            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Files are checked only on Wi-Fi; with allowSave false the existence flags below
                // stay false, so saved items are marked unsaved and downloaded items are reset to
                // NONE. Queued downloads need any connection.
                boolean allowSave = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    // When the service plays another list an empty placeholder stands in for the
                    // current item, and play states of this list's rows are then set to STOPPED
                    // below.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    int i = 0;
                    // The cancel flag is read on every pass, so a cancel from onStop ends the scan
                    // at the next item.
                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved record whose file no longer exists is downgraded to
                                // unsaved.
                                if (cacheItem.saved) {
                                    boolean isSaved = false;
                                    if (allowSave && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isSaved = file.exists();
                                        }
                                    }
                                    if (!isSaved) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (allowSave && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isCached = file.exists();
                                        }
                                    }
                                    if (isCached) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // The state comes from the record fetched before the updates
                                // above. Queued items go to the downloader only with a connection,
                                // and only when cacheable and not a live stream.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // current track of the list the service plays is set to
                                    // STOPPED.
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // the record unchanged.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedPlaylist = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedPlaylist = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no playback service only file existence is reconciled; play states and
                    // queued downloads are left untouched.
                    int itemCount = activity.playlist.size();
                    int i = 0;
                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean isCached = false;
                                    if (allowSave && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isCached = file.exists();
                                        }
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (allowSave && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isCached = file.exists();
                                        }
                                    }
                                    if (isCached) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // The result says whether any record changed, which decides the redraw in
            // onPostExecute.
            return new Boolean(changedPlaylist);
        }

        @Override
        protected void onPostExecute(Boolean changedPlaylist) {
            if (!isCancelled()) {
                if (changedPlaylist) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////////////////
    //             Variables             //
    ///////////////////////////////////////

    private AudioService audioService;
    /**
     * Set by cacheConnection once bound; the cache task and the context-menu cache actions read it
     * and fall back to service intents while it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means unset; onCreate fills it with AppNames' default index, used for the fallback share
     * text.
     */
    int appNameResId = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;

    // Options menu
    private MenuItem refreshItem;

    /**
     * Result of Playlist.isExpandable for the resource track lists; decides whether onStop saves
     * the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides the section of each null or
     * empty one.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); kept in the saved state
     * so the fetch starts again after recreation, cleared once results arrive.
     */
    AudioItem pendingTrackItem;
    /**
     * Last message shown in the title view, saved and shown again in onCreate.
     */
    private String statusText;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean progressRunning;

    // Dialogs
    private View trackInfoView;

    // Track info
    volatile String lastBadHtml;

    // Lifecycle
    private boolean needRefreshAction;
    /**
     * True when the activity is kept across a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running; onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Request to start the first track once both the list and the service are ready; onCreate sets
     * it false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * refreshAdapter or onServiceConnected, whichever has both list and service first.
     */
    private int autoPlayTrack = -1;

    // Layout elements
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached view lookups; onStop clears the seek bar so it is looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoadTask;

    // Service support
    private boolean bindRequested;
    /**
     * bindRequested stops onStart from binding twice before the connection callback arrives;
     * onStop resets both after unbinding.
     */
    private boolean serviceBound;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Switches for the context menu entries and the share toolbar action: an entry is added in
     * onCreateItemContextMenu and acted on in onContextItemSelected only when its switch is on.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = false;
    private boolean shareActionEnabled = false;

    // User interface
    private int pendingRequestPosition = -1;
    /**
     * Records a set-as-sound request across permission round trips: pendingRequestPosition holds
     * the menu group used as request code (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the list position; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private static boolean sFirstRun = true;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text rather than queueing
     * several toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private int customTextColor = -536870913;
    private int customBackgroundColor = -536870913;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation at creation; onPause compares against it to tell leaving the screen apart
     * from rotating it.
     */
    private int startRotation = -1;

    // Animations
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn ? View.VISIBLE : View.INVISIBLE));
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Set from onToolbarSwatchReady; a -1 swatch is ignored.
     */
    private int toolbarSwatchColor;

    ///////////////////////////////////////
    //             Methods               //
    ///////////////////////////////////////

    private String buildNowPlayingText(AudioItem track) {
        // Builds the share text: the title, then album, artist and year in parentheses, each only
        // if non-empty and comma-separated, then the uri for shareable items, all wrapped in the
        // listening_to string. Title T with only artist A and year Y gives T (A, Y); with none of
        // them just T. With no title the uri alone is used, and a null track still yields
        // listening_to with an empty argument.
        String fullText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String append = title + " (";
                    if (haveAlbum) {
                        append += album;
                        if (haveArtist) {
                            append += ", " + artist;
                        }
                        if (haveYear) {
                            append += ", " + year;
                        }
                    } else if (haveArtist) {
                        append += artist;
                        if (haveYear) {
                            append += ", " + year;
                        }
                    } else if (haveYear) {
                        append += year;
                    }
                    append += ")";
                    title = append;
                }
                // The uri follows after one space, so a shareable item T with album B becomes T
                // (B) and then its uri.
                if (track.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                fullText = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    fullText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullText);
    }

    /**
     * From API 23 writing system settings needs a grant checked with Settings.System.canWrite;
     * below that the method reports it as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }
        return writeSettingsAllowed;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141648_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Reads the mode name stored by setRepeatMode from the shared preferences file, OFF when none
     * is stored; valueOf throws if the stored name is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when no preferences object or mode was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(key);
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
     * Supplies the shuffle mode given to new playlists, the expander and loaded lists; as written
     * it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Maps the sound type codes used by setAsSound (1 ringtone, 2 notification, 4 alarm) to
     * display names for messages; any other code throws IllegalArgumentException, so callers pass
     * only these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Called by a track info listener with fetched metadata: clears the fetch bookkeeping at once,
     * then on the handler closes the progress dialog and opens the info dialog with freshly built
     * texts.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 makes the next request create a new
                    // progress dialog.
                    removeDialog(3);

                    String shoutcast = "";
                    // Without info only the item title shows. With info the stream's song title
                    // goes two line breaks below the item title, and the stats block lists online
                    // status, listeners, peak, maximum and bitrate on separate lines.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String crLf = System.getProperty("line.separator");
                        String streamTitle = trackInfo.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackTitle = item.title + crLf + crLf + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        shoutcast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += crLf;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += crLf;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcast += crLf;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcast += crLf;
                        shoutcast += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the list, persists it with commit so getRepeatMode sees
     * it at once, and shows description in the shared toast when it is non-empty; the options menu
     * passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null uri other than lastBadHtml, the last live stream whose info lookup
     * failed; onPrepareDialog queries a stream only when this holds, otherwise it shows empty info
     * without a request.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAgeMs;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.action.LOAD",
                null, this, Audio141648_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141648_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Stores the menu group and row, then asks the user to confirm before opening the system
     * write-settings screen for this package with request code 50; onActivityResult resumes the
     * request from there. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestPosition = requestCode;
        pendingRequestType = position;
        String message = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system dialog to ask for WRITE_SETTINGS permission.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestPosition = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestPosition = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current-playlist slot, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.action.SAVE", null,
                this, Audio141648_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141648_playlist.json");
        Audio141648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row for refreshAdapter to scroll back to; -1, returned when
     * no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Second permission step after write settings. Without external storage write permission it
     * asks for it, first explaining when the platform says a rationale is due, with requestCode
     * reused as the permission request code so onRequestPermissionsResult knows the sound type.
     * With the permission it maps group 1, 2, 3 to sound types 1, 2, 4, calls setAsSound and
     * clears the pending pair.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestPosition = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestPosition still holds the requestCode stored above,
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio141648.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestPosition);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestPosition = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestPosition = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio141648.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Menu groups 1-3 map to ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            pendingRequestPosition = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Hands the item at position to SetRingtoneService with the playlist folder and the sound
     * type. It stops with a long toast when external storage is not mounted, no playlist exists,
     * the index is invalid, the item is a live stream, or a ringtone is asked for on a device
     * without telephony.
     */
    private void setAsSound(int position, int soundType) {
        if (("mounted").equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean proceed = true;
                        if (!hasTelephony() && soundType == 1) {
                            proceed = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (proceed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the bound service holds this activity's playlist; decides whether transport
     * buttons and incoming broadcasts go through the service or act on the local list.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Moves the list cursor, hands the list to the service with auto-play off and sends a play
     * intent with the index; without a service or an adapter item only the cursor moves. The
     * cached title view is dropped so the next status text looks it up again, and a bind starts if
     * none is active.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list does
     * not match the current field but is the same playlist as the new one, its cursor is reused
     * when it still points at the playing item, else that item is searched in the new list by
     * identity and then by uri. A service list that is a different playlist leaves the service
     * untouched. The playback position is copied whenever the service had a list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int ndx = currentPlaylist.getCurrentIndex();
                    if (ndx == -1 || !AudioItem.areSame(currentPlaylist.getItem(ndx),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            ndx = newPlaylist.indexOf(currentItem);
                            if (ndx == -1) {
                                ndx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            ndx = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(ndx)) {
                        newPlaylist.setCurrentIndex(ndx);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the manager, which saves the
     * result and broadcasts PLAYLIST_EXPANDED. A skeleton with id, source, modes and class name
     * goes through the manager's static slot, while the intent carries the resource ids. The
     * refresh spinner runs until the broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio141648_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio141648/playlist_589630_617121_141648";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio141648_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio141648_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio141648_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio141648_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio141648_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141648_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current list, creating the adapter on first use, scrolls back to the saved row,
     * then serves any pending auto-play. An auto-play starts only when the service is stopped, or
     * paused on another list, so a track already playing from this list is not restarted;
     * autoPlayTrack is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this, this, playlist, R.layout.audio_list_row_audio141648));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        } else {
            return;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a list or a service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean continuePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !continuePlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean continuePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !continuePlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; if the menu is not built yet it sets
     * progressRunning so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        boolean deferProgress = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressRunning = deferProgress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * A phone type of NONE means no ringtone option; a missing telephony manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //Audio Service callback
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through a reference; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist s_playlist = audioService.getPlaylist();
                // If the service already holds the same playlist, its copy with the live cursor
                // and state replaces ours and the adapter switches to it. If it holds nothing,
                // ours is given to it. A different non-empty list is left in place unless an
                // auto-play below replaces it through playTrack.
                if (s_playlist != null && s_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(s_playlist)) {
                        playlist = s_playlist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(s_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Auto-play requests that came before the bind finished are served here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up once and cached.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    // Audio Cache service callback
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Switches the service to the shared audio_cache.dat and folds this screen's own cache
            // file into it, deleting that file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio141648_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself on the seek bar every 1000 ms for as long as the service reports
            // playing, so once playback ends the loop stops after one last update; a position of
            // -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeText = "0:00";
                    }
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio141648.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////
    //          Overridden Methods               //
    ///////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen: with the grant the pending
        // set-as-sound request continues through saveWithPermission, otherwise the pending pair is
        // dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestPosition != -1
                        && pendingRequestType != -1) {
                    saveWithPermission(pendingRequestPosition, pendingRequestType);
                }
            } else {
                pendingRequestPosition = -1;
                pendingRequestType = -1;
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
        // Play, pause and stop need the bound service and act by intent; previous and next go to
        // the service only when it plays this list, otherwise they move the local cursor and
        // redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play starts at the list's cursor, or 0 when there is no list.
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio141648");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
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
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored and not logged.
        if (position >= 0) {
            playTrack(position);
        } else {
            return;
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141648");
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action (1
     * ringtone, 2 notification, 3 alarm, 4 share) and the row position as item id, which is how
     * onContextItemSelected gets both back. A null playlist or invalid position leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        } else {
            return;
        }
        // Ringtone is offered only on devices with telephony, matching the check in setAsSound.
        if (ringtoneOptionEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationOptionEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmOptionEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareOptionEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 3 go through
     * canWriteSettings then saveWithPermission, 4 shares, 6 opens track info, and 11 to 19 drive
     * download, playback and cache actions. Any group that breaks out still returns true at the
     * end, so the event counts as handled; only unknown groups and an id of -1 reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int soundType = item.getGroupId();
            Intent intent = null;
            AudioItem selectedItem = null;
            switch (soundType) {
                case 1:
                case 2:
                case 3:
                    boolean handled = false;
                    switch (soundType) {
                        case 1:
                            if (ringtoneOptionEnabled) {
                                handled = true;
                                boolean canWriteSettings = canWriteSettings();
                                if (canWriteSettings) {
                                    saveWithPermission(1, position);
                                } else {
                                    requestWriteSettings(1, position);
                                }
                            }
                            break;
                        case 2:
                            if (notificationOptionEnabled) {
                                handled = true;
                                boolean canWriteSettings = canWriteSettings();
                                if (canWriteSettings) {
                                    saveWithPermission(2, position);
                                } else {
                                    requestWriteSettings(2, position);
                                }
                            }
                            break;
                        case 3:
                            if (alarmOptionEnabled) {
                                handled = true;
                                boolean canWriteSettings = canWriteSettings();
                                if (canWriteSettings) {
                                    saveWithPermission(3, position);
                                } else {
                                    requestWriteSettings(3, position);
                                }
                            }
                            break;
                    }
                    if (handled) {
                        return true;
                    }
                    break;
                case 4:
                    if (shareOptionEnabled) {
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    String host = AppNames.getName(this, appNameResId);
                                    text = getString(R.string.listening_to, host);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Show the track info dialog
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
                            // for pendingTrackItem when it is shown.
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent so the cache service
                            // can start playback once the download ends. It carries the playlist
                            // id and a second PendingIntent that loads the saved JSON playlist;
                            // separate request codes from RequestCodes.next() keep the two
                            // PendingIntents distinct.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            int trackIndex = position;
                            String mediaTitle = selectedItem.title;
                            intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio141648_PlaylistManager.getActionPrefix());
                            if (mediaTitle != null && !mediaTitle.isEmpty()) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE",
                                        mediaTitle);
                            }
                            Intent playlistIntent = Audio141648_PlaylistManager.createLoadIntent(this,
                                    "Audio141648_playlist.json");
                            PendingIntent playlistManager = PendingIntent.getService(this,
                                    RequestCodes.next(), playlistIntent, 0);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    playlistManager);
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes by a DOWNLOAD intent with the auto-play extras.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true,
                                            autoPlayIntent);
                                } else {
                                    intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio141648");
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Group 12 queues a download without auto-play, directly or by intent.
                            if (cacheService != null) {
                                cacheService.queueDownload(selectedItem.uri);
                            } else {
                                intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        // Group 13 needs the bound cache service; without it the case breaks out
                        // and still returns true.
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row and log a play event.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio141648");
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the list the service holds.
                        boolean currentTrackIsNowPlaying =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrackIsNowPlaying =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Group 18 resets progress: it seeks to 0 when the row is playing now and
                        // zeroes the cache progress record; the rows redraw whenever something was
                        // reset.
                        boolean selectedTrackIsCached = false;
                        boolean currentTrackIsNowPlaying =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            selectedTrackIsCached = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            selectedTrackIsCached = true;
                        }
                        if (selectedTrackIsCached) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Group 19 deletes the cached file, directly or by a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores track-info and spinner state from the bundle, reads the auto-play
     * index from the launching intent, then gets a playlist in one of three ways below, and
     * records the display rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio141648_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getDefaultIndex(this);
        }
        boolean outstandingTrackInfo = false;
        if (savedInstanceState != null) {
            // outstandingTrackInfo is true when the info dialog was up or a fetch was pending; in
            // the load below it makes the max age 0 instead of one day.
            outstandingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = outstandingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                outstandingTrackInfo = true;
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
                showStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding no new request is made, and its
        // broadcast reaches the receiver registered in onStart. Only a fresh start computes the
        // flags, since a restored bundle already holds them.
        if (Audio141648_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio141648_track_types, R.array.Audio141648_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio141648_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio141648_track_types, R.array.Audio141648_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is reused.
                loadPlaylist(!showingTrackInfo && !outstandingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here from the resource arrays and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141648/playlist_589630_617121_141648";
                expander = expander.withResources(this,
                        R.array.Audio141648_track_files, R.array.Audio141648_track_titles,
                        R.array.Audio141648_track_descriptions,
                        R.array.Audio141648_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for onPause, which stops playback only when the rotation is unchanged.
            startRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info box, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate progress box whose cancel stops a running
     * info task and discards the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action only when shareActionEnabled, else removed. The refresh
     * item is kept only when needRefreshAction, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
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
     * Stops playback unless retainingInstance marks a configuration change, cancels any info fetch
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(
                    new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll row is saved first so refreshAdapter can restore it once the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio141648");
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, skipped when it equals no_track,
            // plus the current item's uri when shareable. Without an active service it comes from
            // the list's current item, and with nothing at all the app name goes into
            // listening_to.
            AudioItem item2 = null;
            String statusText = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, trackTitle);
                }
                item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item2.uri;
                }
            } else if (playlist != null) {
                int playlistIndex = playlist.getCurrentIndex();
                if (playlistIndex != -1) {
                    item2 = playlist.getCurrentItem();
                    statusText = buildNowPlayingText(item2);
                }
            }
            if (statusText.length() == 0) {
                String host = AppNames.getName(this, appNameResId);
                statusText = getString(R.string.listening_to, host);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
            handled = true;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Playback stops when the screen pauses at the rotation it was created with; after a rotation
     * change the values differ and playback goes on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (startRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change, which comes after onPause.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track fields and starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section has a heading, a divider line and a text view; all three show when
                // the text is non-empty and are set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            view.setText(trackTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams query stream info unless their uri failed before, assets read
                // metadata from the packaged file, and other items are fetched by uri; each
                // listener ends in showTrackInfo.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask2.DownloadListener shoutcastListener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A null result marks the uri so the stream is not queried
                                    // again.
                                    if (info == null) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else {
                            // A stream that failed before gets empty info straight away.
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                        break;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoListener infoListener = new Audio141648TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            // Asset tracks sit under the playlist folder when one is set, so uri
                            // a.mp3 in folder snd opens snd/a.mp3.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !("").equals(assetPath)) {
                                fileName = assetPath + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened the fetch is dropped, and the handler
                            // removes the progress dialog and shows an error toast.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio141648.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                } else {
                    // With no pending item the dialog is removed at once with an error toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio141648.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry for the stored mode; OFF and any other value check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int ndx = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        ndx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        ndx = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(ndx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2, 3 come from saveWithPermission and map to sound types 1, 2, 4 for the
     * row kept in pendingRequestType; a denied or empty result does nothing. Other codes go to the
     * superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        boolean fileSaveAllowed = (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case 1:
                if (fileSaveAllowed) {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            case 2:
                if (fileSaveAllowed) {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            case 3:
                if (fileSaveAllowed) {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        pendingRequestPosition = -1;
        pendingRequestType = -1;
    }

    /**
     * For an expandable list, refreshes ads and resumes the manager's last step: an EXPANDED
     * status starts a new expansion, a SAVED one loads the copy if it is up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio141648_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys: the pending fetch item, the failed uri,
     * track info texts and scroll, spinner and refresh flags and the status text. The scroll
     * offset is taken from the live view only while the info dialog is showing.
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
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service once, guarded by serviceBound and bindRequested, and registers
     * the three local receivers if they are not yet registered; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // streamMode is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views so they are found
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio141648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressRunning so it is not restarted from saved
        // state.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    /**
     * Leaving by a user action such as Home stops playback unless a configuration change is in
     * progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(
                    new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

}
