/*
 * Shows a list of sound clips and plays them through a bound soundboard audio service, which runs
 * playback, while the activity sends it commands as intents. The playlist comes from one of two
 * places. Either it is built straight from resource arrays, or a playlist manager service loads or
 * expands it and PlaylistManagerReceiver hands the result to the adapter and the service. onStart
 * binds the service and registers three local broadcast receivers, and onStop undoes both, so
 * receivers exist only while the activity is started. Long-press menu entries lead either to the
 * ringtone flow (settings and storage permissions, then SetRingtoneService) or to the track-info
 * flow (a progress dialog, a background lookup, then an info dialog built from saved fields).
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
 * Soundboard screen that lists the Audio137665 tracks.
 */

public class Audio137665 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstInstance = true;

    /**
     * The layout manager also saves and restores the scroll position: saveListIndex stores the
     * first fully visible row under "listIndex", and updateAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy, so it is null
     * before the first bind and after destruction; the code checks it before use.
     */
    private AudioService audioService;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is built from expandable track resources.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is waiting, the next connection or adapter update starts
     * track 0; each of those paths clears it after acting.
     */
    private boolean pendingRefresh;
    /**
     * onPause clears this and the retain callback, which runs after onStop, sets it again, so
     * onDestroy sees true only when the activity is being recreated and then leaves playback
     * running.
     */
    private boolean retainingConfig; // set by onRetainCustomNonConfigurationInstance
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remembers a refresh-spinner request made before the options menu existed; it is saved in
     * instance state, and onCreateOptionsMenu starts the spinner when it is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it follows
     * playlistExpandable, because only an expandable playlist can be reloaded.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Tracks the cache service connection handled by cacheConnection, alongside the service
     * reference in audioCacheService below.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Each tick toggles the current-time view. Starting from blinkVisible false, the first run
     * hides the view and sets the flag to true, and the next run shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView may be null if the current activity has
            //  been pushed to the background.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Local broadcasts stay within this app's process; the service, ringtone and playlist-manager
     * receivers are all registered through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so its loop stops at the next item check.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Stream URI whose track info could not be read the last time.
     */
    volatile String lastBadHtml;
    /**
     * Replaced when the service already holds the same playlist, and when the playlist manager
     * reports a loaded or expanded playlist.
     */
    private Playlist playlist;
    private TextView trackTitleView;

    /**
     * Updates the seek bar and the current time while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position, so the label shows "0:00" instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives broadcasts from the AudioService when the service state
     * or track changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // A state change can alter the icons of any row, so the whole adapter is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears the cached seek bar, so it is looked up again here on the first
                // position update after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                return;
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // The error text goes to the title line through setStatusText, which also keeps it
                // in statusText so it is restored after recreation.
                String errorMessage = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                // Show the error message in the status line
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Brings the cache states of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The outer activity, reached through this field so the loop reads the activity's current
         * playlist and services.
         */
        Audio137665 activity;

        CacheRefreshTask(Audio137665 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService1 = activity.audioCacheService;
                }
            } else {
                // Saved files count only on Wi-Fi; queued downloads may restart on any connection.
                boolean allowCache = NetworkState.isWifi();
                boolean allowQueue = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service is playing another playlist, an empty item stands in for
                    // the current one, so isSameAs matches no row.
                    boolean playingThis = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = (playingThis) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {

                        // Checked once per item, so a cancel from onStop ends the loop before the
                        // next entry.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(playingItem);

                            // If the item has a cached item, we may have to change
                            //  its state to match the player state.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);

                                // A saved entry loses its saved flag when caching is not allowed
                                // or its file is gone. For example, off Wi-Fi, every saved entry
                                // is marked unsaved.
                                if (cacheItem.saved) {
                                    // Is the cached file still available?
                                    if (!allowCache || !activity.isCachedFileAvailable(
                                            cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(
                                            cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // This item may be in the queue
                                if (allowQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Ok to start downloading queued items
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    // Only PLAYING and STREAMING are corrected: if this row is not
                                    // the service's current track in this playlist, its entry is
                                    // set to STOPPED.
                                    switch (cacheState) {
                                        case PLAYING:
                                        case STREAMING:
                                            if (!playingThis || !isCurrent) {
                                                activity.audioCacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }

                                            break;
                                    }
                                }
                            }

                            // If the item is playing or paused, its cache item's state
                            //  should be changed to match the player
                            if (playingThis && isCurrent) {
                                boolean isPlaying = activity.audioService.isPlaying();

                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Playlist is not running, but it may have previous entries
                    //  with states that need to be reset.

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.saved) {
                                if (!allowCache || !activity.isCachedFileAvailable(
                                        cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.isCachedFileAvailable(
                                        cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Nothing is redrawn after a cancel or when no entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adopts or supplies the playlist once the soundboard service binds, then starts any track
     * requested before the connection existed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null check below covers a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist == null || audioService == null) {
                return;
            }

            Playlist currentPlaylist = audioService.getPlaylist();

            // If the service already has this playlist, use the service's copy.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (samePlaylist) {
                    playlist = currentPlaylist;
                    // Player type 1 and autoplay off are set each time the activity hands the
                    // service a playlist or command.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            }

            // A track from the launch intent wins over pendingRefresh; both are consumed here so a
            // later reconnect does not replay them.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                playTrack(0);
                pendingRefresh = false;
            }
        }

        // Called when the connection with the service is no longer established
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBindRequested stays set until onStop resets
            // both, so onStart does not bind again in between.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects "audio_cache.dat" as the cache, then calls mergeAndDelete with this
     * activity's own "Audio137665_cache.dat", so the selection happens before that call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) (
                    (ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio137665_cache.dat");
        }

        // Called when the connection with the service is no longer established
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Items handled here return true; the rest go to the base class, whose answer is returned as
     * is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Each repeat choice applies only when a playlist exists and passes no message, so no
            // toast appears; without a playlist the base class gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            }

            // This entry always shows the no-current-track toast, whatever the player state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expanding so updateAdapter can restore it once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio137665");
                break;
            }

            // The share text is built in order of preference. While the service is active it uses
            // the now-playing text, unless that is empty or equals the no-track string, followed
            // by a remote item's URI. Otherwise it uses describeItem on the playlist's current
            // entry. If both give nothing, it falls back to the app name.
            case R.id.share: {
                String post = "";

                if (audioService != null && audioService.isActive()) {

                    String status = audioService.getNowPlayingText();

                    if (status != null && status.length() > 0
                            && !status.equals(
                            getString(R.string.no_track))) {

                        post = getString(R.string.listening_to, status);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (post.length() > 0) {
                            post += " ";
                        }

                        post += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    post = describeItem(nowPlayingItem);
                }

                // Reached when the service is active but has neither usable now-playing text nor a
                // remote item, or when there is no current playlist entry.
                if (post.length() == 0) {
                    post = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }

                // Announce the current track:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, post);
                startActivity(intent);
                break;
            }

            // Stop goes through startService with the service's stop action rather than a direct
            // call on the bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(service);
                }

                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds the phrase for sharing one item. With a title, the album, artist and year that are
     * present follow in brackets: title "Horn" with artist "Crew" gives "Horn (Crew)", and adding
     * album "Set 1" gives "Horn (Set 1, Crew)". A remote item also gets its URI appended. An
     * untitled item uses its URI alone.
     */
    private String describeItem(AudioItem audioItem) {
        String playingTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                StringBuilder builder;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // When none of album, artist or year is present, the bare title is used with no
                // brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    playingTitle = title + " (";

                    if (hasAlbum) {
                        playingTitle += album;

                        if (hasArtist) {
                            playingTitle += ", " + artist;
                        }

                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(playingTitle);
                            playingTitle = ", ";
                            playingTitle = builder.append(playingTitle).append(year).toString();
                        }
                    } else {
                        if (hasArtist) {
                            playingTitle += artist;

                            if (hasYear) {
                                builder = new StringBuilder();
                                builder.append(playingTitle);
                                playingTitle = ", ";
                                playingTitle = builder.append(playingTitle).append(year).toString();
                            }
                        } else if (hasYear) {
                            playingTitle += year;
                        }
                    }

                    playingTitle += ")";
                } else {
                    playingTitle = title;
                }

                if (audioItem.isRemote()) {
                    if (playingTitle.length() > 0) {
                        playingTitle += " ";
                    }

                    playingTitle += audioItem.uri;
                }
            } else {
                // Without a title the URI stands in; if that is empty too, playingTitle stays ""
                // and the listening-to phrase is formatted with nothing.
                title = audioItem.uri;

                if (title != null && title.length() > 0) {
                    playingTitle = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string resource, even for a null item.
        return getString(R.string.listening_to, playingTitle);
    }

    /**
     * Set to a playlist item index to play once the service is connected.
     * The index is set to -1 once the track has been started.
     */
    private int autoPlayTrack = -1;

    /**
     * onPause compares the current rotation with this value; if they are equal the activity is
     * being left rather than rotated, and playback is stopped.
     */
    private int initialRotation = -1; // detect rotation by saving the initial value

    /**
     * Last status or error line; saved in instance state and shown again in onCreate.
     */
    private String statusText;

    // Pending ringtone request, kept while permissions are requested
    private int pendingRequestCode = -1;
    /**
     * List position of the item waiting for the permission result; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // The toast displayed when the user changes the repeat mode.

    private Toast toast = null;

    /**
     * Updated by onToolbarSwatchReady whenever the swatch color is not -1.
     */
    private int toolbarColor;
    private int defaultValueA = -536870913;
    private int defaultValueB = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * When onStart is called, if serviceBound is false and serviceBindRequested
     * is also false, the service is bound.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which long-press entries are added and whether a chosen entry acts; with
     * these values, ringtone, notification and alarm are offered and share is not.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = false;

    /**
     * The next visibility the blink timer applies to the current-time view.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137665_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The activity class names listed in the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Before API 23 write-settings access is granted at install, so only newer systems are asked
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone entry is still
     * offered; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 returns from the write-settings screen started in requestWriteSettings. The
     * result code is ignored and the permission is checked again: if it is now granted the pending
     * ringtone request is retried, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before the receivers are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137665_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // optimize by indicating all items same size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name has been chosen yet, so the default index from AppNames is used.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        Intent launchIntent = null;
        boolean hadTrackInfo = false;

        // Each key read here is written by onSaveInstanceState; a missing key yields false, null
        // or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A track-info lookup was still running when the activity was destroyed; this forces
            // the playlist load below to use a max age of 0.
            if (pendingTrackInfoItem != null) {
                hadTrackInfo = true;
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

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        launchIntent = getIntent();

        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the manager is not already busy, an expandable playlist is loaded from its saved JSON
        // file, and any other playlist is built from resources right away. If the manager is busy,
        // as after a rotation mid-load, only the flags and spinner are restored and the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio137665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137665_track_types,
                    R.array.Audio137665_track_files);

            if (playlistExpandable) {
                // expand the playlist
                needRefreshAction = true;

                // The max age is 0 when track info is being shown or fetched, and otherwise
                // 86400000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || hadTrackInfo) ?
                        0L : 86400000L;

                startPlaylistLoad(maxAge);
            } else {
                // The playlist is built directly from the four track resource arrays, with the
                // same id, source, modes and class name that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio137665/playlist_589630_617121_137665";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Audio137665_track_files, R.array.Audio137665_track_titles,
                        R.array.Audio137665_track_descriptions, R.array.Audio137665_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                this.playlist = loadedExpander.build();

                updateAdapter();
            }
        } else {
            // With saved state these flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio137665_track_types,
                        R.array.Audio137665_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio137665_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        // Detect rotation by saving the initial rotation value.
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Binds the soundboard service at most once per start cycle and registers each receiver only
     * if it is not already registered; onStop reverses both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            // The bind intent names SoundboardService with the START action and player type 1;
            // with BIND_AUTO_CREATE the service is created if it is not running.
            Intent serviceIntent = new Intent(
                    "com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);

            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");

            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        audioServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_LOADED");

            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        audioServiceFilter);
            }
        }
    }

    /**
     * Sets the playlist on the adapter, restores the list position and
     * starts any pending playback.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio137665));
        } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Playback starts only if the service is stopped, or is paused on a different playlist. A
        // service paused on this same playlist keeps its paused track, and the request is still
        // consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                boolean playNeeded = audioService.isStopped()
                        || (audioService.isPaused()
                        && !isServicePlaylist);

                if (playNeeded) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending refresh the method returns here and leaves pendingRefresh
                // untouched.
                if (!pendingRefresh) {
                    return;
                }

                boolean isServicePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                boolean playNeeded = audioService.isStopped()
                        || (audioService.isPaused()
                        && !isServicePlaylist);

                if (playNeeded) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * A delayed ad load fills the same banner container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stops playback on pause unless the display rotation differs from the one at creation. For
     * example, created at rotation 0 and paused at rotation 1, playback continues through the
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                // Stop playback unless the activity is only being rotated.
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause, and retainingConfig is cleared so only a
        // later retain callback can set it again.
        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache refresh, unbinds
     * the service, unregisters all three receivers, drops cached views so they are looked up again
     * after restart, and collapses the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is not being saved or expanded, save the existing playlist.
        if (playlistExpandable && !Audio137665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called only for a configuration-change recreation, after onStop and before onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated for a configuration change.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Playback is stopped here unless the activity is being recreated; the running track-info task
     * is cancelled so its callback does not update a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingConfig) {
            // Stop the currently playing track
            // but only if the configuration is not changing

            if (audioService.isPlaying()) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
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

    /**
     * Leaving by the user's own action, such as the Home button, stops playback unless a
     * recreation is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
    }

    /**
     * The share item is pinned to the toolbar with an icon only when showShareAction is set, and
     * the refresh item is kept only for expandable playlists; a spinner requested earlier starts
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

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

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean playerControlChecked = true;

        return super.onCreateOptionsMenu(inflater, menu, playerControlChecked);
    }

    /**
     * The repeat submenu's checked radio item follows the stored repeat mode, defaulting to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {

            SubMenu repeatModeMenu = repeatMode.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int radioId = R.id.repeat_mode_off;

                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = repeatModeMenu.findItem(radioId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Found lazily by the service receiver and cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * The item id carries the list position and the group id carries the action, as added in
     * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to
     * 19 drive downloads and playback. Only 11, 14 and 15 fall through to the play analytics event
     * at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuIndex = item.getGroupId();

        switch (menuIndex) {
            case 1:
                // Each sound type needs write-settings access first; without it the request is
                // parked and the user is sent to the settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }

                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }

                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }

                return true;

            case 4:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");

                            share.putExtra(
                                    Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                return true;

            // Only the progress dialog is shown here; onPrepareDialog starts the lookup for
            // pendingTrackInfoItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }

                return true;

            // Play-after-download: a PLAY intent for the audio service is wrapped in a
            // PendingIntent and handed to the cache service, so playback starts once the download
            // completes. Live streams and items that cannot be cached are ignored.
            case 11: { // Play
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null || !audioItem.isCacheable()
                        || audioItem.type.isLiveStream()) {
                    return true;
                }

                // Each PendingIntent here takes its own request code from RequestCodes.next.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent intent = new Intent(
                        "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                        null, this, AudioService.class);

                intent.putExtra(
                        "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        position);

                intent.putExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
                        1);

                if (currentPlaylist != null) {
                    intent.putExtra(
                            "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }

                intent.putExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio137665_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    intent.putExtra(
                            "com.lorvaza.sfxclashroyale.extra.TITLE",
                            title);
                }

                // The load intent lets the receiving service reload this soundboard's playlist
                // from "Audio137665_playlist.json".
                Intent loadIntent = Audio137665_PlaylistManager.createLoadIntent(
                        this, "Audio137665_playlist.json");

                intent.putExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this,
                        requestCode, intent, 0);

                if (autoplayIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // Download the track, then play it.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri,
                            false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    downloadIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                            audioItem.uri);

                    downloadIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                            true);

                    downloadIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                            autoplayIntent);

                    startService(downloadIntent);
                }

                break;
            }

            // Queues a download for cacheable, non-stream items, either through the bound cache
            // service or by a DOWNLOAD intent with autoplay off.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null
                            && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    audioItem.uri);

                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }

                return true;

            case 13: // Cancel downloading
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current index; otherwise they do nothing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }

                return true;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }

                return true;

            // Rewind seeks the service to 0 when the row is the current track; in every case a
            // bound cache service gets the row's saved progress reset to 0, and the list is
            // redrawn.
            case 18: // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean redisplayPlaylist = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }

                        redisplayPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        redisplayPlaylist = true;
                    }

                    if (redisplayPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached file through the bound cache service, or by a DELETE intent when
            // it is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137665");
        return true;
    }

    /**
     * Parks the request, then asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, and any other outcome clears the parked request.
     */
    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Entries are added only for a valid position. Each uses the position as item id and the
     * action number as group, which onContextItemSelected decodes; the ringtone entry needs
     * telephony as well.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the status text and displays it in the track title view.
     */
    private void setStatusText(String text) {
        // The text is stored before the view is checked, so it survives even when the view does
        // not exist yet.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up once and keeps it; the blink timer hides or shows the same view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Dialogs created here are cached by id until removeDialog is called, and their contents are
     * filled each time in onPrepareDialog. Closing the info dialog clears showingTrackInfo so it
     * is not shown again after recreation. Cancelling the progress dialog cancels the lookup and
     * removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);

                // This layout is for the main part of the dialog.
                View contentView = inflater.inflate(
                        R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll position.
                trackInfoView = contentView;

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                // Set the title and content of the dialog.
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(contentView);

                // Set the label and listener for the OK button.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
            }

            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, the title falls back to a no-title string. Each of artist, album, year,
     * stream data and description shows its heading, rule and value when the text is non-empty,
     * and hides all three otherwise. For the progress dialog, the lookup that fills those fields
     * is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // The info dialog is filled only while it is flagged as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            View contentView = trackInfoView;
            View headingView;
            View ruleView;
            View valueView;
            TextView textView;

            textView =
                    (TextView) contentView.findViewById(R.id.title_text);

            if (textView != null) {
                String title = getString(R.string.track_has_no_title);

                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }

                textView.setText(title);
            }

            headingView = contentView.findViewById(R.id.artist_heading);
            ruleView = contentView.findViewById(R.id.artist_line);
            valueView = contentView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.VISIBLE);
                }

                textView = (TextView) valueView;

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headingView = contentView.findViewById(R.id.album_heading);
            ruleView = contentView.findViewById(R.id.album_line);
            valueView = contentView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.VISIBLE);
                }

                textView = (TextView) valueView;

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headingView = contentView.findViewById(R.id.year_heading);
            ruleView = contentView.findViewById(R.id.year_line);
            valueView = contentView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.VISIBLE);
                }

                textView = (TextView) valueView;

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headingView = contentView.findViewById(R.id.shoutcast_heading);
            ruleView = contentView.findViewById(R.id.shoutcast_line);
            valueView = contentView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.VISIBLE);
                }

                textView = (TextView) valueView;

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headingView = contentView.findViewById(R.id.description_heading);
            ruleView = contentView.findViewById(R.id.description_line);
            valueView = contentView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.VISIBLE);
                }

                textView = (TextView) valueView;

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) contentView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The ScrollView isn't laid out yet, so the scroll is postponed.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (ruleView != null) {
                    ruleView.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Live streams use StreamInfoTask2 unless their URI failed last time, in which case
            // empty info is shown at once. Assets are read through AssetInfoTask from an asset
            // file descriptor. Any other item goes to StreamInfoTask by URI. With no pending item,
            // a toast explains the failure.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Skip streams whose info could not be read last time.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error codes -1 and -3 record the URL as failed, and later
                                // requests for it are skipped.
                                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    lastBadHtml = audioItem.uri;
                                    // A null result also marks the URI as failed, and the dialog
                                    // is shown with empty info.
                                    info = TrackInfo2.empty();
                                }

                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;

                // The result is applied through handler.post, so the dialog changes and field
                // writes happen on the handler's thread.
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTrackInfoItem = null;
                        trackInfoTask = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                    trackInfoTitle = audioItem.title;
                                    // A null TrackInfo leaves artist, album and year empty, which
                                    // hides their rows.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;

                    try {
                        String assetName = audioItem.uri;
                        // The asset path is the playlist folder joined to the item URI when the
                        // folder is non-empty. For example, folder "sounds" and URI "horn.mp3"
                        // give "sounds/horn.mp3".
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + assetName : assetName;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                    Toast.makeText(Audio137665.this,
                                            getString(R.string.unable_to_get_track_info_no_file),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }
                }

                StreamInfoTask contentInfoTask =
                        new StreamInfoTask(callback);

                trackInfoTask = contentInfoTask;
                contentInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // No item was pending, as after a recreation with nothing saved, so the progress
            // dialog is removed with a toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                        Toast.makeText(Audio137665.this,
                                getString(R.string.unable_to_get_track_info_no_item),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, saves it to
     * shared preferences and shows the message, if any, as a toast.
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist and the preferences under "REPEAT_MODE",
        // where getRepeatMode reads it back; commit writes synchronously before the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings =
                getSharedPreferences(
                        "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * These track-info fields survive recreation through instance state and feed onPrepareDialog;
     * pendingTrackInfoItem is saved under "GettingTrackInfo".
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled on destroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * The type number 1, 2 or 3 doubles as the storage-permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. When permission is already
     * granted, the sound is set at once and the pending request is cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio137665.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setSound(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 match the ringtone, notification and alarm request codes; the stored item index
     * is used, and the pending pair is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Storage must be mounted, the index valid, the item not a live stream, and a ringtone needs
     * telephony; only then is SetRingtoneService started with the item, the playlist folder and
     * the type. Each failed check shows its own toast.
     */
    private void setSound(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType));

                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration).show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Can't set ringtone on devices without telephony
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    duration).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);

                            setRingtoneIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);

                            setRingtoneIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            setRingtoneIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(setRingtoneIntent);
                        }
                    }
                } else {

                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    duration).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and the callers
     * here pass only the three types.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Lowercases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        String activityLabel =
                "Soundboard".toLowerCase();

        return activityLabel + "_event";
    }

    /**
     * Registers a playlist built from an expander with this screen's id and modes as the manager's
     * current playlist, then starts EXPAND with the resource array ids and the JSON filename,
     * asking the manager to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio137665_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137665/playlist_589630_617121_137665";

        expander.source = Playlist.PlaylistSource.MANUAL;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;

        expander.className = getClass().getName();

        Audio137665_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio137665_track_files);

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio137665_track_titles);

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137665_track_descriptions);

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio137665_track_types);

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio137665_playlist.json");

        intent.putExtra(
                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the track info dialog for a stream, using the stream's metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            String description = "";

                            // The identity comparison means only the very object returned by
                            // TrackInfo2.empty() counts as empty.
                            if (info == null ||
                                    info == TrackInfo2.empty()) {
                                trackInfoTitle = item.title;
                            } else {
                                String lineSeparator =
                                        System.getProperty("line.separator");

                                // A song title is added after a blank line. For example, item
                                // "Radio" with song "Tune" gives "Radio", two line separators,
                                // then "Tune".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + lineSeparator +
                                                    lineSeparator + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // The description lists, one per line, the online or offline
                                // status, current and unique listeners, peak listeners, maximum
                                // listeners and bitrate.
                                int resId = R.string.metadata_status_offline;

                                if (info.status != 0) {
                                    resId = R.string.metadata_status_online;
                                }

                                String statusLine = getString(resId);
                                description = statusLine + lineSeparator;

                                statusLine =
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners);

                                description += statusLine + lineSeparator;

                                statusLine =
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);

                                description += statusLine + lineSeparator;

                                statusLine =
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners);

                                description += statusLine + lineSeparator;

                                statusLine =
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);

                                description += statusLine;
                            }

                            trackInfoShoutcast = description;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * False for a null URI and for the URI of the last failed lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137665");
        }
    }

    /**
     * The playlist index moves even without a service, but a PLAY command is sent only when both
     * the adapter item and the service exist. The item comes from the adapter, so recyclerView
     * must already be set. The cached title view is dropped so the next status update looks it up
     * again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (playlistAdapter != null)
                ? playlistAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // If the service was not bound, the PLAY intent is also used to bind, so the
            // connection callback runs later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws for a stored name that is not a
     * RepeatMode. The fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings =
                getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                        Context.MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            String name = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Supplies the shuffle mode given to every playlist built or loaded here; it starts at
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode =
                Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row; when none is fully visible, or the list is empty, 0 is
     * stored. getPreferences uses this activity's own preference file.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * The keys written here must match those read in onCreate; the info dialog's scroll offset is
     * read from the live view just before saving.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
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

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * stored status: re-expanded when it was EXPANDED, or reloaded with a 24-hour max age when it
     * was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio137665_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Handles the player bar. Play uses the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist, and otherwise only move the
     * local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio137665");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());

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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(
                        Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Hands a playlist from the playlist manager to the service, keeping
     * the service's current track where the service plays this playlist.
     */
    private void setCurrentPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = audioServicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Applies playlist-manager results. A load adopts the manager's playlist, gives it the stored
     * modes, passes it to the service and adapter, and saves it. A failed load triggers expansion
     * from resources. An expansion is applied like a load, without the save, and ends the spinner.
     * An ERROR_EXPANDING status also ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, so it tests whether the service held
                // nothing or the previous playlist.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio137665_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromManager(playlist);
                    updateAdapter();

                    savePlaylistToFile();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio137665_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromManager(playlist);
                    updateAdapter();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the manager sends a status name that PlaylistStatus does
                    // not have.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ids passed to showDialog and removeDialog for the managed dialogs.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Asks the manager to load "Audio137665_playlist.json" with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.action.LOAD",
                null, this, Audio137665_PlaylistManager.class);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio137665_playlist.json");

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Expanding the refresh item's action view serves as the spinner; without a menu item, the
     * flag defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts, and the filename
     * matches the one used for loading.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.action.SAVE",
                null, this, Audio137665_PlaylistManager.class);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio137665_playlist.json");

        // The playlist manager service saves this playlist.
        Audio137665_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Created during construction, on the main thread, and used to move task results onto it.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate picks the default app name index; it is used in the fallback share text.
     */
    int appNameId = -1;

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
