/*
 * Shows a soundboard playlist in a list and drives playback through a bound audio service.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load or expand it. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver handles by swapping in the new playlist, syncing it to the audio service
 * and refreshing the adapter. onStart binds the audio service and registers the receivers, and
 * onStop undoes both. When the service connects, audioConnection reconciles its playlist with this
 * one and runs any pending auto-play. Setting a track as ringtone, notification or alarm sound
 * passes through write-settings and storage permission steps, which carry the pending choice in
 * fields across dialogs and result callbacks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, which refreshAdapter builds with this activity
 * passed as both listeners.
 */
public class Audio138975 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private static boolean sFirstRun = true;
    private String statusText;
    private boolean cacheServiceBound;
    private PlaylistLoader playlistLoader;
    private CacheStateUpdateTask cacheStateUpdateTask;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean progressWanted;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Track index to start once both the playlist and the service are ready, read from the
     * starting intent's "AutoPlayTrack" extra; -1 means none. onServiceConnected and
     * refreshAdapter each reset it to -1 after acting on it, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    private int lastPositionA = -0x20000001;
    private int lastPositionB = -0x20000001;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one track. With title "Boom", album "B" and no artist or year, the
     * description is "Boom (B)". A remote item then gets " " plus its uri appended. With no title,
     * the uri alone is used, and a null item yields an empty description. Every case is then
     * formatted through the listening_to string resource.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String mediaUrl = audioItem.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    str = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. Fields appear in that order, separated by ", ", so title "T" with
                // only artist "A" and year "Y" becomes "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items carry their uri in the text so the recipient gets the link itself.
                // The space is added only when some title text precedes it.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    str = title + audioItem.uri;
                } else {
                    str = title;
                }
            }
        }
        // The description, even when empty, is always wrapped by the listening_to resource, so
        // callers get a formatted string rather than the raw description.
        return getString(R.string.listening_to, new Object[]{str});
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from the audio service over the LocalBroadcastManager. onStart
     * registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist, so another
            // screen's playback never repaints this list or its seek bar.
            if (!Audio138975.this.isOurPlaylistPlaying()) {
                return;
            }
            // A state change redraws every row so that the per-row playback state shown by the
            // adapter matches the service.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio138975.this.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up again while it is null, for example after onStop
                // clears it. The clock view is looked up lazily because it may not have been found
                // yet.
                if (Audio138975.this.seekBar == null) {
                    Audio138975.this.seekBar = (SeekBar) Audio138975.this.findViewById(R.id.seekbar);
                }
                if (Audio138975.this.seekBar != null) {
                    // The same value, defaulting to 0 when the extra is missing, drives both the
                    // seek bar and the TimeFormatter text, the same unit progressUpdater uses for
                    // getCurrentPosition.
                    int i2 = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio138975.this.seekBar.setProgress(i2);
                    if (Audio138975.this.currentTimeView == null) {
                        Audio138975.this.currentTimeView = (TextView) Audio138975.this.findViewById(R.id.time_current);
                    }
                    if (Audio138975.this.currentTimeView != null) {
                        Audio138975.this.currentTimeView.setText(TimeFormatter.format(i2));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else {
                if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title text through setStatusText, which
                    // also stores it so onSaveInstanceState keeps it across recreation.
                    String stringExtra = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio138975.this.setStatusText(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded playlist becomes the
     * activity's playlist, a not-loaded reply starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio138975 activity = Audio138975.this;
            String action = intent.getAction();
            boolean loaded = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            Playlist playlist;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            if (loaded) {
                boolean playNow = false;
                // Decided before activity.playlist is replaced. playNow is true when the service
                // has no playlist or holds one that isSamePlaylist to the old one, so a playlist
                // from another screen is not displaced.
                if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    playNow = true;
                }
                // Repeat and shuffle modes are read before the swap and then forced onto the
                // loaded playlist, so the user's current modes win over whatever modes were stored
                // with it.
                repeat = activity.getRepeatMode();
                shuffle = activity.getShuffleMode();
                playlist = Audio138975_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.repeatMode = repeat;
                    activity.playlist.shuffleMode = shuffle;
                    // The service is synced first, keeping its current track selected in the new
                    // playlist. Then the list is redrawn and the result saved back through the
                    // manager.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshAdapter();
                    activity.savePlaylist();
                    if (playNow) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the playlist is rebuilt from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                activity.expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;
                if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    playNow = true;
                }
                // Same steps as the loaded branch, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                repeat = activity.getRepeatMode();
                shuffle = activity.getShuffleMode();
                playlist = Audio138975_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.repeatMode = repeat;
                    activity.playlist.shuffleMode = shuffle;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshAdapter();
                    if (playNow) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 1;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress view
                // never stays expanded after an expansion ends.
                activity.hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra does not name a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by hiding the
                    // refresh progress; loading and saving errors return without any visible
                    // change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshAction();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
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
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from the user really leaving.
     */
    private int displayRotation = -1;

    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open. It is saved in the bundle and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so a recreated activity can restart the fetch, and the info callbacks clear it
     * before showing the result.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream url whose info query failed with error -1 or -3. isNewHtml refuses that url so
     * it is not queried again. It is volatile because the StreamInfoTask2 listener writes it from
     * its error callback.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate replaces it with AppNames' default index. It picks the app name used in
     * share text when a track gives no description.
     */
    int audioSourceId = -1;

    private boolean timeVisible = false;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean serviceBound = false;
    /**
     * Set when bindService has been requested but the connection has not yet come back, so onStart
     * does not bind a second time. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;

    /**
     * On connect it reconciles playlists. If the service holds a non-empty playlist that
     * isSamePlaylist to ours, the activity and adapter adopt the service's instance so both share
     * one current index. If the service holds nothing or an empty list, it gets ours with
     * auto-play off. A different non-empty playlist is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only exposes a reference to the service; the null check below covers a
            // get() that returns nothing.
            Audio138975.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the starting intent takes precedence over
                // autoPlayPending. Both are cleared after use so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * True for any non-null url except the one stored in lastBadHtml. Null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private final Handler handler = new Handler();

    /**
     * Each run flips the time label between visible and hidden. Because timeVisible flips after it
     * is applied, the first run hides the label and the next one shows it. Nothing happens while
     * the label has not been found.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (timeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Once connected, the cache service switches to the "audio_cache.dat" cache and merges
     * "Audio138975_cache.dat" into it. On disconnect, playlistLoader is dropped along with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio138975.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio138975_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service resolves the name to a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with files on disk and
     * with the service's playback state. It returns whether any record changed, and onPostExecute
     * redraws the list only then. host must be assigned before execute. onStop cancels the task,
     * and the loops check isCancelled before each item.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio138975 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            CacheItem.CacheState state;
            boolean dirty = false;
            String mediaUrl;
            if (host.playlist != null && host.audioCacheService != null) {
                // useCache is true only on Wi-Fi and gates every file-exists check below. On other
                // networks, saved items lose their saved flag and DOWNLOADED items fall back to
                // NONE.
                boolean useCache = NetworkState.isWifi();
                boolean useQueue = NetworkState.isConnected();

                if (host.audioService != null) {
                    boolean ourPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item so no row is treated as current.
                    AudioItem currItem = ourPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = host.playlist.size();

                    int i = 0;
                    while (i < numTracks) {
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            mediaUrl = item.uri;
                            boolean thisCurrent = item.isSameAs(currItem);
                            if (host.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(mediaUrl);
                                // A saved item whose file cannot be confirmed loses its saved
                                // flag. A DOWNLOADED, not yet saved item becomes saved if its file
                                // exists and otherwise returns to NONE, and both cases mark the
                                // list dirty.
                                if (cacheItem.saved) {
                                    if (!(useCache && host.cachedFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setItemSaved(mediaUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && host.cachedFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemSaved(mediaUrl, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // With a connection, QUEUED items are queued again, but only
                                // remote items that are not live streams. PLAYING or STREAMING
                                // records that are not the current track of this playlist are set
                                // to STOPPED so only one row shows as active.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (useQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !thisCurrent)) {
                                    host.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, untouched when stopped. This
                            // runs even when the cache had no record for the uri.
                            if (ourPlaylist && thisCurrent) {
                                AudioCacheService audioCacheService;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        audioCacheService = host.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = host.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemStatus(mediaUrl, state);
                                    dirty = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded reconciliation
                    // runs, and no playback state is changed.
                    int numTracks = host.playlist.size();

                    int i = 0;
                    while (i < numTracks) {
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            mediaUrl = item.uri;
                            if (host.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(mediaUrl);
                                if (cacheItem.saved) {
                                    if (!(useCache && host.cachedFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setItemSaved(mediaUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && host.cachedFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemSaved(mediaUrl, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }

                }
            } else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean bool = (Boolean) object;
            // A result that arrives after cancel, or a false result, leaves the list alone.
            if (!isCancelled() && bool && host.listView != null) {
                RecyclerView.Adapter adapter = host.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Polls the service for the playback position and shows it on the seek bar and time label. It
     * reposts itself every 1000 ms only while the service reports playing, so polling stops on
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getCurrentPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(ms));
                        }
                    } else {
                        seekBar.setProgress(ms);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ringtone request carried across permission dialogs, the system settings screen and their
     * callbacks; -1 means nothing pending. Types 1, 2 and 3 match context-menu groups ringtone,
     * notification and alarm, and the type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * If storage write permission is already granted, the track is set at once. Otherwise a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
     * request with the fields stored here.
     */
    private void tryRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell which sound to set. The
                                // pending fields are kept for it.
                                ActivityCompat.requestPermissions(Audio138975.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu types map to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other type does nothing, but the
            // pending fields are still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 carry the ringtone type chosen in tryRingtoneWithPermission. Pending fields
     * are cleared for every code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a non-empty result whose first entry is granted counts as a grant. An empty
                // array, as after an interrupted request, counts as denied.
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ? 0 : 1) != 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ? 0 : 1) != 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ? 0 : 1) != 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track index, which onContextItemSelected reads back. The ringtone entry
     * appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index; an item id of -1 goes to
     * super. Any handled group that breaks out of the switch still returns true, even when nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        if (selectedItemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            tryRingtoneWithPermission(1, selectedItemId);
                            break;
                        } else {
                            // On API 23+ without the write-settings grant, the flow moves to the
                            // system settings screen and resumes in onActivityResult with request
                            // code 50.
                            requestWriteSettingsPermission(1, selectedItemId);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            tryRingtoneWithPermission(2, selectedItemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, selectedItemId);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            tryRingtoneWithPermission(3, selectedItemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, selectedItemId);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String shareText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemId);
                            if (audioItem != null) {
                                shareText = buildTrackDescription(audioItem);
                                // Covers the case where the track description comes out empty,
                                // substituting the app name chosen by audioSourceId.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{
                                            AppNames.getName(this, audioSourceId)
                                    });
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareText != null) {
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                        break;
                    }
                    break;
                // Stores the track and opens the progress dialog (id 3). onPrepareDialog for that
                // id starts the actual info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for remote, non-live items. A PLAY intent for AudioService
                // and a playlist-load intent are wrapped as PendingIntents and handed to the cache
                // service, either directly or through a DOWNLOAD start intent when it is not
                // bound. Each PendingIntent gets a fresh RequestCodes.next() code, because Android
                // matches PendingIntents without comparing extras and would otherwise reuse an
                // earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist audioItemPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedItemId);
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (audioItemPlaylist != null) {
                                localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", audioItemPlaylist.id);
                            }
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio138975_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }
                            Intent localIntent2 = Audio138975_PlaylistManager.createLoadIntent(this, "Audio138975_playlist.json");
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), localIntent2, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, localIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio138975");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Queues a remote, non-live track for download without auto-play, through the
                // bound cache service or a DOWNLOAD start intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancels only when the cache service is bound. Otherwise the switch breaks and
                // the method still returns true.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(selectedItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138975");
                    return true;
                // Pauses only when the row is the current track of this playlist inside the
                // service. Other rows fall through and nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean ourSelectedTrackPaused = playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemId);
                        if (ourSelectedTrackPaused) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean ourSelectedTrackStopped = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId);
                        if (ourSelectedTrackStopped) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            Intent intentStopSelectedTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intentStopSelectedTrack);
                            return true;
                        }
                    }
                    break;
                // For the current track this seeks to 0 and resets its stored cache progress. For
                // any other row only the stored progress is reset, which needs the cache service.
                // The list is then redrawn so the row shows the reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean ourSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId);
                        boolean updateList = false;
                        if (ourSelectedTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(selectedItemId), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedItemId), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        break;
                    }
                    break;
                // Deletes through the bound cache service, or starts it with a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Negative positions, such as a row without an adapter position, are ignored. Any other tap
     * plays that row and logs the event.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138975");
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index, or 0 without
     * a playlist. Pause and stop send the service's own action intents. Previous and next go to
     * the service only when it holds this playlist; otherwise just the local current index moves
     * and the list is redrawn.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(localIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138975");
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }

            if (id == R.id.prev) {
                if (isOurPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

            } else if (id == R.id.next) {
                if (isOurPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleIsOnString = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleIsOffString = this.getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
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
                return;
            }
        }
    }

    /**
     * Restores dialog and status state from the bundle, reads the auto-play request and sets up
     * the playlist. If the manager is idle, an expandable playlist is loaded through the manager
     * and a fixed one is built at once. If the manager is busy, its reply will arrive later as a
     * broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent startingIntent;
        boolean gettingTrackInfo = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio138975_activity_title);
        this.listView = (RecyclerView) this.findViewById(R.id.recycler);
        this.listView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.listView.setLayoutManager(layoutManager);

        if (this.audioSourceId == -1) {
            this.audioSourceId = AppNames.getDefaultIndex(this);
        }

        // A saved bundle means this is a re-creation. The track info dialog state, status text and
        // refresh flags come back so the UI continues where it was.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
                this.setStatusText(this.statusText);
            }

            this.progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // -1 when the starting intent has no "AutoPlayTrack" extra.
        if ((startingIntent = this.getIntent()) != null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        if (!Audio138975_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138975_track_types, R.array.Audio138975_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A value of 0 is passed instead when a track info dialog
                // was showing or its info was being fetched.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo) {
                    maxAgeMillis = 0;
                } else if (gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The fixed playlist is built directly from the four resource arrays. Its id
                // string is the same one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio138975/playlist_589630_617121_138975";
                Playlist.PlaylistExpander expander2 =
                        expander.withResources(this, R.array.Audio138975_track_files, R.array.Audio138975_track_titles,
                                R.array.Audio138975_track_descriptions, R.array.Audio138975_track_types);
                expander2.source = Playlist.PlaylistSource.MANUAL;
                expander2.shuffleMode = this.getShuffleMode();
                expander2.repeatMode = this.getRepeatMode();
                expander2.className = this.getClass().getName();
                this.playlist = expander2.build();
                this.refreshAdapter();
            }
        } else {
            // Without a bundle the flags are recomputed here. With one, the saved values already
            // hold them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138975_track_types, R.array.Audio138975_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows its refresh progress, or marks it wanted if the
            // menu does not exist yet.
            if (Audio138975_PlaylistManager.isExpanding(this)) {
                this.updateRefreshVisibility();
            }
        }

        // Hardware volume keys act on the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        // Kept for onPause's rotation test; it stays -1 if no display is returned.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!handleOptionsItem(item)) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns whether the item was handled. Refresh saves the scroll position and rebuilds the
     * playlist. The repeat items apply their mode with no toast, and only while a playlist exists.
     * Stop sends the service's stop action.
     */
    private boolean handleOptionsItem(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138975");
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String repeatMessage = null;
                    this.setRepeatMode(repeatMode, repeatMessage);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatMessage = null;
                    this.setRepeatMode(repeatMode, repeatMessage);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatMessage = null;
                    this.setRepeatMode(repeatMode, repeatMessage);
                    consumed = true;
                }
                break;
            case R.id.share:
                String description = "";
                String audioDescription = "";
                String shareMessage = description;
                // Share text first comes from the service's now-playing text when the service is
                // active, unless that text equals the no_track string. A remote current item then
                // gets its uri appended.
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        audioDescription = this.getString(R.string.listening_to, new Object[]{currentTrackTitle});
                        shareMessage = audioDescription;
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (audioDescription.length() > 0) {
                            audioDescription = audioDescription + " ";
                        }
                        // If the now-playing text was empty, the message is the uri alone.
                        shareMessage = audioDescription + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem appAudioItem = this.playlist.getCurrentItem();
                    audioDescription = this.buildTrackDescription(appAudioItem);
                    shareMessage = audioDescription;
                }
                // Fallback when nothing produced text: the listening_to string formatted with the
                // app name.
                if (shareMessage.length() == 0) {
                    String appName = AppNames.getName(this, this.audioSourceId);
                    shareMessage = this.getString(R.string.listening_to, new Object[]{appName});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * The share item is removed unless showShareAction is set. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored for updateRefreshVisibility. A
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                updateRefreshVisibility();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored repeat mode, defaulting to the
        // "off" entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int checkedMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(checkedMenuItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo so the dialog
     * is not restored after recreation. Dialog 3 is an indeterminate progress dialog, and
     * cancelling it stops a running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancel only dismisses the dialog and leaves
                        // pendingTrackItem set.
                        if (Audio138975.this.trackInfoTask != null) {
                            Audio138975.this.trackInfoTask.cancel(true);
                            Audio138975.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio138975.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty. Otherwise all three are hidden
            // with GONE so no empty block remains.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                            this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the track info
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            // Scrolling right away would act on the old content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that dialog 3 waits for. Live streams use StreamInfoTask2 unless
            // their url is the last failed one, which shows at once with empty info. Asset tracks
            // are read by AssetInfoTask, and other tracks by StreamInfoTask. Each result is posted
            // to the main thread, where it closes dialog 3 and opens dialog 2.
            if (pendingTrackItem != null) {
                // We have a track item that needs its track info. Fetch it now.
                final AudioItem track = pendingTrackItem;
                if (track.type.isLiveStream()) {
                    String mediaUrl = track.uri;
                    if (isNewHtml(mediaUrl)) {
                        this.pendingTrackItem = track;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                showTrackInfo(track, metadata);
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
                        Audio138975.this.trackInfoTask = task;
                        String[] params = new String[1];
                        params[0] = mediaUrl;
                        task.execute(params);
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo assetTrackInfo) {
                            // Cleared before posting so a state save in between does not store the
                            // item and refetch it after recreation.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        // An empty result (null) makes the fields fall back to
                                        // empty strings.
                                        if (assetTrackInfo == null) {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoArtist = assetTrackInfo.artist;
                                            trackInfoAlbum = assetTrackInfo.album;
                                            trackInfoYear = assetTrackInfo.year;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description != null ? track.description : "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        Audio138975.this.trackInfoTask = task;
                        try {
                            String uri = track.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "sounds" and uri
                            // "a.mp3" open "sounds/a.mp3". A null or empty folder uses the uri as
                            // is.
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            Audio138975.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description != null ? track.description : "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        Audio138975.this.trackInfoTask = task;
                        String[] params = new String[1];
                        params[0] = track.uri;
                        task.execute(params);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Leaving with the home key stops playback, except while the instance is being retained for a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Android calls this only when the activity is being recreated for a configuration change,
        // so onDestroy's stop check sees the flag and lets playback continue.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when leaving without a rotation. If the rotation differs from the one
     * recorded in onCreate, a configuration change is under way and playback is left running. The
     * scroll position is saved either way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager = (WindowManager) this.getSystemService("window");
                Display display = windowManager.getDefaultDisplay();
                if (display != null && displayRotation == display.getRotation()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // The track whose info is being fetched is saved so onPrepareDialog can restart the fetch
        // after recreation.
        if (pendingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", progressWanted);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens on return:
     * EXPANDED triggers a fresh expansion, and SAVED loads the stored file with a 24-hour maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio138975_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds the soundboard service with the START action. serviceStartRequested stops a second
        // bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so each start registers them exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache state task, unbinds the service and unregisters the receivers. The bound flags are
     * reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio138975_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheStateUpdateTask != null) {
            this.cacheStateUpdateTask.cancel(true);
            this.cacheStateUpdateTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so the lazy lookups in the receivers and updaters find them again
        // after restart.
        titleView = null;
        seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Playback stops with the activity unless the instance is being retained for a
        // configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(intent);
        }
        // A running info task is cancelled so its result never posts to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio138975.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        // -1 means no swatch color, and the previous toolbar color is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio138975_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the track as current, then sends PLAY with its index to the service. Nothing is sent
     * when the adapter has no item at that index or the service is not bound. If the connection
     * has dropped, the same intent is used to bind again.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

    }

    /**
     * The playlist travels to the manager through setCurrentPlaylist rather than the intent, so it
     * must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.SAVE", null, this, Audio138975_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138975_playlist.json");
        Audio138975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, defaulting to OFF. valueOf throws if the
     * stored text names no RepeatMode constant. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Applies the mode to the service and the playlist, then stores its name with commit, which
     * writes synchronously, so getRepeatMode sees it at once. A single Toast is reused, so quick
     * repeated taps replace its text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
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
    }

    /**
     * Stores the first fully visible row under "listIndex" in the activity's private preferences,
     * where refreshAdapter reads it. -1, meaning no fully visible row as in an empty list, is
     * stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * restores the saved scroll row. Once playlist and service both exist, a pending auto-play
     * runs only when the service is stopped or paused on another playlist, so a track the user
     * paused here is not overridden.
     */
    private void refreshAdapter() {
        if (listView == null) {
            return;
        }
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio138975));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean ourAudioPlaylistPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !ourAudioPlaylistPlaying)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when playback was skipped, so a later refresh does not start it
            // unexpectedly.
            autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
            boolean ourAudioPlaylistPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !ourAudioPlaylistPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;

    }

    /**
     * Asks the manager to read "Audio138975_playlist.json" no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.LOAD", null, this, Audio138975_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138975_playlist.json");
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's id, source, modes and class name,
     * then passes the resource array ids to expand and asks for a save afterwards. The application
     * context is used for the intent, and refresh progress is shown until PLAYLIST_EXPANDED or an
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio138975_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio138975/playlist_589630_617121_138975";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio138975_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138975_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138975_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138975_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138975_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138975_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshVisibility();
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that matches neither the current nor the new playlist is left alone.
        // When one matches only the new playlist, the service's current track is found again in
        // the new list: first by the old index if it still points at that item, then by item, then
        // by uri. The index is applied only if valid, and the playback position is copied so
        // playback continues.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.matches(this.playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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

    /**
     * With the menu item present, its action view is expanded to show progress. Without it,
     * progressWanted records the request so onCreateOptionsMenu applies it.
     */
    private void updateRefreshVisibility() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWanted = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist to this one, whether or not it is
     * playing; false without service or playlist.
     */
    private boolean isOurPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and so is the
     * ringtone type on devices without a phone radio. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneOrNotification) {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int stringResId = R.string.unable_to_set_live_stream;
                        String typeName = getRingtoneTypeName(ringtoneOrNotification);
                        Toast.makeText(this, getString(stringResId, new Object[]{typeName}), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneOrNotification == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneOrNotification);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringResId = R.string.unable_to_set_no_external_storage;
            String typeName = getRingtoneTypeName(ringtoneOrNotification);
            Toast.makeText(this, getString(stringResId, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Writing system settings needs a runtime grant only from API 23. Earlier versions grant it at
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having a radio. PHONE_TYPE_NONE marks devices
     * without one.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasRadio = true;
        }
        return hasRadio;
    }

    /**
     * Keeps the request in the pending fields and, on OK, opens the system write-settings screen
     * for this package. The request resumes in onActivityResult under code 50, and cancel clears
     * the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission continues to the storage permission step
        // with the stored request. A refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    tryRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looking the view up
     * lazily.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Callback for live-stream info. It clears the task state at once and posts to the main
     * thread, which closes dialog 3, fills the dialog fields and opens dialog 2. A non-empty song
     * title is appended to the track title after two line separators. The status block joins five
     * lines: online or offline (non-zero status means online), current and unique listeners, peak,
     * maximum and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackStatus;

                    // Empty metadata is detected by reference comparison with
                    // TrackInfo2.empty(), and the dialog then shows only the track name.
                    if (metadata == null || metadata == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackStatus = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String listenerInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenerInfo = getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        String peakListenerInfo = getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(metadata.peakListeners)});
                        String maxListenerInfo = getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(metadata.maxListeners)});
                        String bitrate = getString(R.string.metadata_bitrate, new Object[]
                                {Integer.valueOf(metadata.bitrate)});

                        trackStatus = listenerInfo + lineSep + currentListenerInfo + lineSep + peakListenerInfo + lineSep + maxListenerInfo + lineSep + bitrate;
                    }
                    trackInfoShoutcast = trackStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

}
