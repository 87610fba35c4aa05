/*
 * Shows a soundboard playlist in a RecyclerView and plays its tracks through a bound AudioService.
 * The playlist is built directly from string-array resources in onCreate, or, when those resources
 * mark it expandable, it is loaded, expanded and saved by Audio138979_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; that receiver installs the new
 * playlist, syncs it with the service and rebinds the adapter. The playback binding and the three
 * receivers are set up in onStart and released in onStop. Context-menu actions set a track as
 * ringtone, notification or alarm sound after write-settings and storage permission checks,
 * keeping the request in pendingPermissionRequest and pendingPermissionMode until it resumes.
 * Track info is fetched by background tasks behind progress dialog 3 and shown in detail dialog 2,
 * and the state of both dialogs is saved across recreation.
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
 * The three listener interfaces let PlaylistAdapter call back into onItemClick and
 * onCreateItemContextMenu, and let the transport buttons and the shuffle and repeat indicators
 * reach onClick, which dispatches on the view id. The activity is handed to the PlaylistAdapter
 * constructor in refreshAdapter, so the adapter must exist before any row can deliver clicks or
 * build a context menu.
 */
public class Audio138979 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Max age (in milliseconds) for the loaded playlist before we will query for a new one.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // Context menu groups; the request codes for the ringtone types use the same values.
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * The menu item id, not the group, carries the playlist index: onCreateItemContextMenu adds
     * every entry with the track index as its item id, and onContextItemSelected reads getItemId()
     * back as the position. The group id only chooses the action.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    /**
     * Selecting this group stores the item in pendingInfoItem and shows progress dialog 3;
     * onPrepareDialog for that dialog is what starts the actual info download.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;

    private static final int GET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int GET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int GET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code given to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches it to resume the stored ringtone request once
     * Settings.System.canWrite reports true.
     */
    private static final int CHANGE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean sEnabled = true;

    // If we don't have WRITE_EXTERNAL_STORAGE permission, we'll store the pending request info here
    // until we get it.
    private int pendingPermissionRequest = -1;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    // The broadcast receiver for AudioService events.
    private Audio138979.AudioServiceReceiver audioServiceReceiver;

    // The broadcast receiver for SetRingtoneService events.
    private Audio138979.SetRingtoneReceiver setRingtoneReceiver;

    // The broadcast receiver for PlaylistManager events.
    private Audio138979.PlaylistManagerReceiver playlistManagerReceiver;

    // The reference to the local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // The task used to synchronize cache status.
    private Audio138979.CacheSyncTask cacheSyncTask;
    /**
     * The running track-info download, whichever concrete task onPrepareDialog started for dialog
     * 3 (StreamInfoTask2, AssetInfoTask or StreamInfoTask). It is cancelled when dialog 3 is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;

    private int displayRotation = -1; // the display rotation when the activity was created

    /**
     * The playlist shown by the adapter. It stays null until onCreate builds it from resources or
     * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one, so most handlers null-check
     * it. When the bound service already holds the same playlist, the service connection replaces
     * this reference with the service's own object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Keys for saving state.
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Index into AppNames used only for the fallback share text; -1 means no index has been chosen
     * yet, and onCreate then fills it from AppNames.getDefaultIndex.
     */
    int appNameId = -1;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live view,
     * onPrepareDialog reapplies it with a posted scrollTo after the description is set, and
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The values shown by dialog 2; onPrepareDialog hides the heading, divider line and text of
     * any field that is null or empty. They are written in onSaveInstanceState and read back in
     * onCreate, so a recreated dialog shows the same values.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Track index from the intent.
    private int autoPlayTrack = RecyclerView.NO_POSITION;
    /**
     * When true, track 0 is played as soon as both a playlist and a bound service are available,
     * either in the service connection or in refreshAdapter; both places clear it after use, and
     * onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resources describe a playlist that Audio138979_PlaylistManager must expand. It
     * gates saving in onStop and reloading in onRestart, and it is saved in the instance state
     * because onCreate keeps the restored value when the manager is still busy.
     */
    private boolean playlistExpandable;

    /**
     * Kept only when needRefreshAction is true; showRefreshAction expands its action view and
     * hideRefreshAction collapses it. It is null before the options menu is created, which is why
     * refreshInProgress records requests made too early.
     */
    private MenuItem refreshMenuItem;

    // The item that is pending track info download.
    AudioItem pendingInfoItem;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The last stream URL whose info request failed with error -3 or -1; isNewBadHtml returns
     * false for it, so dialog 3 shows empty info instead of querying that stream again. It is
     * volatile, so a value written by any thread is seen by the next read, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml;

    // The reusable toast.
    private Toast toast = null;

    private int noPositionSentinel = -536870913;
    private int noTrackSentinel = -536870913;

    // The audio service.
    private AudioService audioService;

    // The audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * serviceBound is set only by onServiceConnected and cleared on disconnect or in onStop.
     * serviceStarted marks a bindService call that has been issued, so onStart and playTrack do
     * not bind a second time while that connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, so onDestroy sees true and leaves playback running. onPause
     * resets it, so only a retain call made after the latest pause counts.
     */
    private boolean retainingInstance;

    // Whether to show each context menu option.
    private boolean ringtoneEnabled = true;
    /**
     * Toggles for the context-menu entries. A disabled entry is neither added to the menu nor
     * acted on if its group still arrives in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * action bar with a share icon.
     */
    private boolean shareMenuVisible = false;

    // The primary seekbar.
    private SeekBar seekBar;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. refreshInProgress
     * records that a refresh was shown while refreshMenuItem was still null, so
     * onCreateOptionsMenu can replay showRefreshAction once the item exists; both flags are saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;

    // Whether the track info dialog is showing.
    boolean showingTrackInfo;

    // The view for laying out the track info dialog.
    private View trackInfoView;

    /**
     * Views looked up lazily with findViewById. titleView and seekBar are dropped in onStop, and
     * titleView also in playTrack, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * The last status or error text written into the title view; it is saved and restored so an
     * error message survives recreation.
     */
    private String statusText;

    /**
     * The visibility the blink runnable applies next; it flips after every tick, so successive
     * runs alternate VISIBLE and INVISIBLE.
     */
    private boolean statusVisible = false;

    // The timer to blink the current time view
    private BlinkTimer statusBlinker =
            new BlinkTimer(new Runnable()
            {
                @Override
                public final void run()
                {
                    // currentTimeView is only looked up by setCurrentTimeText, so before the first
                    // time update there is nothing to blink and the tick does nothing, not even
                    // flipping statusVisible.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                        statusVisible = !statusVisible;
                    }
                }
            });

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * activity, the main thread. Runnables posted from showTrackInfo and onPrepareDialog therefore
     * run where dialogs may be removed and shown.
     */
    private final Handler mainHandler = new Handler();

    // The ringtone type of the pending permission request, if any.
    private int pendingPermissionMode = -1;

    // The current toolbar background color, if any.
    private int toolbarColor;

    // Runnable that updates the progress bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing without a service. With a service but no seek bar it falls back to
            // updateProgressControls and does not reschedule itself.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar still
                    // receives that value, but the label shows 0:00 instead of formatting a
                    // negative time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The update repeats every 1000 ms only while the service reports playing.
                    // After a pause or stop the loop ends with this last update, and something
                    // must post progressUpdater again to restart it.
                    if (audioService.isPlaying())
                    {
                        // re-run in a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateProgressControls();
            }
        }
    };

    /**
     * The connection for checking on the state of the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is taken from the binder's serviceRef and checked for null before the
            // playlist work below, because the playlist work calls into it.
            ServiceBinder playbackBinder = (ServiceBinder) binder;
            audioService = (AudioService) playbackBinder.serviceRef.get();
            serviceBound = true;
            updateProgressControls();
            // Three cases follow: if the service already holds the same non-empty playlist, the
            // activity adopts the service's instance so its current index matches what is playing;
            // if the service has no playlist or an empty one, it receives this activity's
            // playlist; a different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        // updatePlaylistCacheStatus always returns false in this class, so this
                        // call turns the service's auto-play off.
                        audioService.setAutoPlay(updatePlaylistCacheStatus());
                        updatePlaylistCacheStatus();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // Give the service our current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updatePlaylistCacheStatus());
                }
                updatePlaylistCacheStatus();

                // A track index from the launching intent takes priority over autoPlayPending.
                // Both are cleared after use, so a later reconnect, for example after onStop and
                // onStart, does not replay the track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    // reset this after playing
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * The connection for checking on the state of the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged and deleted, and only after both steps is the cache status refreshed.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio138979_cache.dat");

            updatePlaylistCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // On disconnect the pending playlist loader reference is dropped together with the
            // bound flag.
            cacheServiceBound = false;
            playlistLoadTask = null;
            updatePlaylistCacheStatus();
        }
    };

    private PlaylistLoader playlistLoadTask;

    /*** Lifecycle methods ***/

    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        // The broadcast manager has to exist before onStart registers the three receivers and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio138979_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A nice performance optimization if contents do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean showTrackInfo;

        // Restores the track-info dialog state. A saved pendingInfoItem means an info download was
        // still running, so showTrackInfo is forced true; it is then used below only to pick a
        // maximum playlist age of 0.
        if (instanceState != null)
        {
            showTrackInfo = instanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = instanceState.getString(KEY_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) instanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
            {
                showTrackInfo = true;
            }
            trackTitle = instanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = instanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = instanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = instanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = instanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = instanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = instanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = instanceState.getString(KEY_STATUS_TEXT);
            // Restoring the status text also writes it into the title view right away.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // These three flags come from the bundle. playlistExpandable is recomputed below
            // unless the manager is busy loading or expanding, in which case the restored values
            // stand.
            refreshInProgress = instanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = instanceState.getBoolean(KEY_NEEDS_REFRESH_ACTION);
            playlistExpandable = instanceState.getBoolean(KEY_EXPANDABLE_PLAYLIST);
        }
        else
        {
            showTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no auto-play. The index is consumed by the service connection or by
            // refreshAdapter, whichever first sees both a playlist and a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example because the activity was
        // recreated during a refresh, no new request is sent; the result arrives later through
        // PlaylistManagerReceiver.
        boolean inManager = Audio138979_PlaylistManager.isLoadingOrExpanding(this);
        if (!inManager)
        {
            // Expandable playlists are loaded asynchronously: loadPlaylist asks the manager for
            // the saved JSON file, and a PLAYLIST_NOT_LOADED reply triggers expandPlaylist
            // instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138979_track_types, R.array.Audio138979_track_files);
            if (playlistExpandable)
            {
                this.needRefreshAction = true;

                // Worked value: with no track-info dialog state the limit is 1000*60*60*24 =
                // 86,400,000 ms, one day; when the dialog was showing or loading, 0 is passed
                // instead.
                long maxAge =
                        (showingTrackInfo || showTrackInfo) ? 0 : MAX_PLAYLIST_AGE_MILLISECS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four string arrays,
                // with the same id that expandPlaylist uses, and refreshAdapter shows it at once.
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
                expander.id = "Audio138979/playlist_589630_617121_138979";
                expander = expander.withResources(this, R.array.Audio138979_track_files, R.array.Audio138979_track_titles,
                                R.array.Audio138979_track_descriptions, R.array.Audio138979_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy there is no bundle, so the flags are
            // computed here; on recreation they already came from the bundle.
            if (instanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio138979_track_types, R.array.Audio138979_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // Currently expanding; show the refresh progress.
            if (Audio138979_PlaylistManager.isExpanding(this))
            {
                // The menu may not exist yet, so showRefreshAction may only set refreshInProgress
                // for onCreateOptionsMenu to act on.
                showRefreshAction();
            }
        }

        // Volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation so onPause can tell a rotation from leaving the activity.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops playback on every pause that is not caused by a rotation: if the display rotation
        // equals the one recorded in onCreate, the user is leaving, so the service is sent its
        // stop action.
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int currentRotation = display.getRotation();
                if (displayRotation == currentRotation)
                {
                    // Not a rotation, so stop playback.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }

        // The first fully visible row is saved, so refreshAdapter can scroll back to it.
        saveListIndex();

        // Cleared so that only a retain call made after this pause affects onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Stops playback again unless the activity is being recreated for a configuration change,
        // when retainingInstance is true.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }

        // A running info task is cancelled so it cannot report to a destroyed activity, and the
        // pending item is dropped with it.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated rather than finished; onDestroy reads this
        // flag right after.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When visible, the share item is forced into the action bar with the share icon;
        // otherwise it is removed, so R.id.share can only come from this menu when sharing is
        // shown.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; otherwise refreshMenuItem is
        // cleared so showRefreshAction and hideRefreshAction have nothing to expand or collapse.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If there's already an expansion in progress (e.g. created before rotation), show it.
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Mirrors the saved repeat mode in the submenu; OFF and any other mode check
                // repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index placed by onCreateItemContextMenu; -1 is not a track
        // index, so the base class handles the item.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case RINGTONE_GROUP_ID:
            {
                // Setting a ringtone needs two grants: the system write-settings permission,
                // checked first and asked for through the settings screen, and storage permission,
                // checked in requestSavePermission. The request code and index are stored, so
                // onActivityResult can resume when the settings screen returns.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(GET_RINGTONE_PERMISSION_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GET_RINGTONE_PERMISSION_REQUEST,
                                position);
                    }
                }
                break;
            }
            case NOTIFICATION_GROUP_ID:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(GET_NOTIFICATION_PERMISSION_REQUEST,
                                position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GET_NOTIFICATION_PERMISSION_REQUEST,
                                position);
                    }
                }
                break;
            }

            case ALARM_GROUP_ID:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(GET_ALARM_PERMISSION_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GET_ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            }

            case SHARE_GROUP_ID:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem current = playlist.getItem(position);
                        if (current != null)
                        {
                            // describeItem always returns the listening_to string, so info is
                            // empty only when that formatted text is empty; the app-name fallback
                            // covers that case.
                            String info = describeItem(current);
                            if (info.length() == 0)
                            {
                                info = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case TRACK_INFO_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(position);
                    if (current != null)
                    {
                        current.type.isLiveStream();
                        // Stored for onPrepareDialog, which starts the info download when dialog 3
                        // is shown.
                        pendingInfoItem = current;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded; any other
                    // item falls through to the final return true.
                    if (current != null && current.isCacheable() && !current.type.isLiveStream())
                    {
                        // Builds a PLAY intent for the service with the index, player type 1,
                        // playlist id, manager action prefix and an optional title, plus a nested
                        // PendingIntent that reloads this playlist's JSON file. The whole intent
                        // is wrapped in a PendingIntent that is handed to the download. A fresh
                        // request code matters because PendingIntent matching ignores extras: with
                        // flags 0, a second download-and-play with the same code would get back
                        // the first PendingIntent, carrying the first track's index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = current.title;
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
                                Audio138979_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio138979_PlaylistManager.createLoadIntent(this,
                                "Audio138979_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with the autoplay extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(current.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", current.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio138979");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Download only.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isCacheable() && !current.type.isLiveStream())
                    {
                        // Queues the download without autoplay, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(current.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", current.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it the selection falls through
                // to the final return true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem current = playlist.getItem(position);
                    if (current != null)
                    {
                        audioCacheService.cancelDownload(current.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the track at the index and log the same analytics
                // event.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138979");
                return true;
            }

            // Pause the current track.
            case 16:
            {
                // Pause and stop apply only when the service is on this same playlist and the
                // chosen row is its current track; otherwise the selection does nothing but is
                // still reported as handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            // Stop the current track.
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            // Rewind to the beginning.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the service's current track the player seeks to 0 and the stored
                    // progress is cleared; for any other row only the cache service's saved
                    // progress is reset. Either change redraws the list so the rows show the
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter ap = recyclerView.getAdapter();
                        if (ap != null)
                        {
                            ap.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete from the cache.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(position);
                    if (current != null)
                    {
                        // Deletes the cached file directly when the cache service is bound;
                        // otherwise sends a DELETE intent to AudioCacheService with the item's
                        // uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(current.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", current.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch, including those whose conditions failed, report the
        // selection as consumed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // goto_current_track always answers with a no-current-track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138979");
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat choices apply only once a playlist exists; with none, handled stays false
                // and the item is offered to the base class.
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String info = "";
                // The share text prefers the service's now-playing text when the service is active
                // and the text is not the no_track string, then appends the playing item's uri if
                // it may be shared. Example: title "Song" with a shareable uri u gives
                // listening_to("Song") + " " + u. Without an active service it describes this
                // playlist's current item.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (info.length() > 0)
                        {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }

                }
                else if (playlist != null)
                {
                    int position = playlist.getCurrentIndex();
                    if (position != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        info = describeItem(item1);
                    }
                }

                if (info.length() == 0)
                {
                    info = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is reported as handled even without a bound service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                handled = false;
        }

        // Anything not handled above, including the shuffle items and repeat items chosen without
        // a playlist, is offered to the base class.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }

        }
        return handled;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded into the same layout that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState
            // reads for the scroll offset. Both the OK button and cancel clear showingTrackInfo,
            // so the dialog state is not saved as showing afterwards.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3:
            {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
                // task and removes the dialog, so it is dropped from the activity's managed
                // dialogs instead of being kept for reuse.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // A null or empty field hides its heading, separator line and text, so the dialog
                // shows only the sections that have data. The title always shows, using
                // track_has_no_title when it is empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            title = trackTitle;
                        }
                        textView.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            String title = trackArtist;
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            String title = trackAlbum;
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            String title = trackYear;
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            String title = trackShoutcast;
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            String title = trackDescription;
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the new text has
                            // not been laid out yet; ScrollView clamps scrollTo to the current
                            // content height, so an immediate call could land short.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }

                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            }

            case 3:
            {
                // Runs every time dialog 3 is shown and starts the download for pendingInfoItem.
                final AudioItem item = pendingInfoItem;

                if (item != null)
                {
                    // A live-stream URL that last failed is not queried again and gets empty info
                    // at once; any other stream runs StreamInfoTask2, whose listener forwards
                    // results to showTrackInfo.
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingInfoItem = item;

                            StreamInfoTask2.DownloadListener infoListener = new StreamInfoTask2.DownloadListener()
                            {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(infoListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Other items use an Audio138979TrackInfoListener. Assets are read through
                        // an AssetFileDescriptor, everything else by URI.
                        pendingInfoItem = item;
                        TrackInfoListener listener = new Audio138979TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try
                            {
                                String fromUri = item.uri;
                                String fileFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "sfx" and uri "a.mp3" give "sfx/a.mp3"; a null
                                // or empty folder uses the uri alone.
                                String path = fileFolder != null && !"".equals(fileFolder)
                                        ? fileFolder + "/" + fromUri : fromUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, no task starts, so the state is
                                // cleared and the progress dialog removed. The removal is posted
                                // so it runs after showDialog has finished, not inside
                                // onPrepareDialog.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });

                                }
                            }

                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }

                    }
                }
                else
                {
                    // With no pending item, for example after a cancel cleared it, the progress
                    // dialog is removed once showDialog returns.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }

                        });

                    }

                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves by choice, such as pressing Home; it stops playback like
        // onPause but without the rotation check, and it is skipped during a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        // The pending item is written only while an info download is in progress; onCreate treats
        // its presence like a showing dialog when it picks the playlist's maximum age.
        if (pendingInfoItem != null)
        {
            icicle.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }

        icicle.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        icicle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live view only while the dialog shows; otherwise
            // no offset is written and onCreate reads the default 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        icicle.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        icicle.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        icicle.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        icicle.putString(KEY_TRACK_INFO_YEAR, trackYear);
        icicle.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        icicle.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        icicle.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshInProgress);
        icicle.putBoolean(KEY_NEEDS_REFRESH_ACTION, needRefreshAction);
        icicle.putBoolean(KEY_EXPANDABLE_PLAYLIST, playlistExpandable);

        icicle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Back from the stopped state, an expandable playlist follows the manager's saved status:
        // EXPANDED starts another expansion, SAVED reloads with the one-day age limit, and any
        // other status keeps the current playlist.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio138979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service unless a connection is bound or a bind is pending.
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then syncs the
        // playlists and handles auto-play.
        if (!(serviceBound || serviceStarted))
        {
            serviceStarted = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);

            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
        // within this app's process. Each one is guarded by a null check so a repeated onStart
        // does not register it twice, and onStop unregisters it and sets it back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the current playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio138979_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling the sync task makes its loop stop at the next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Collapses the refresh action and clears refreshInProgress; an expansion that is still
        // running is shown again by onCreate through isExpanding if the activity is recreated.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no color, and the previous toolbarColor is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CHANGE_SETTINGS_PERMISSION_REQUEST)
        {
            // Back from the write-settings screen: if the grant now holds, the stored request
            // continues to the storage-permission step; if not, the pending request is discarded.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionMode != -1)
                {
                    requestSavePermission(pendingPermissionRequest, pendingPermissionMode);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*****************
     * Custom methods
     *****************/

    /**
     * Handles a click on a playlist item.
     *
     * @param index the index of the item clicked.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138979");
    }

    /**
     * Builds the context menu for a playlist item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds nothing for an index outside the playlist; the header falls back to a generic
        // title when the item is null.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone-capable device, while the notification and alarm
            // entries depend only on their toggles.
            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**********************
     * Inherited protected methods
     **********************/

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio138979_activity_title);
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

    /*********
     * Clicks
     *********/

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Hands the service this playlist and starts playing at its current index, or at 0
            // without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138979");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }

        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

        }
        else if (id == R.id.prev)
        {
            // While the service is on this playlist, prev and next go to the service; otherwise
            // only the playlist's current index moves and the list redraws, with no playback
            // started.
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter ap = recyclerView.getAdapter();
                    if (ap != null)
                    {
                        ap.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ap = recyclerView.getAdapter();
                    if (ap != null)
                    {
                        ap.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle mode is computed but not applied.
            Playlist.ShuffleMode mode = getShuffleMode();
            String toast;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final String toast;
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a saved
            // OFF becomes ONE_TRACK with the repeating_current_song toast. Any other mode returns
            // without changes.
            switch (mode)
            {
                case OFF:
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toast = getString(R.string.repeating_current_song);
                    break;
                }

                case ONE_TRACK:
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    break;
                }

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, toast);
        }
    }

    /*****************
     * Protected methods
     *****************/

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer depends on sParentResolver, shared by all instances of this activity.
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /****************
     * Private methods
     ****************/

    /** Builds the "listening to" text for an item. */
    private String describeItem(AudioItem item)
    {
        // Example: title "Beep", no artist, album "A" and year "Y" give "Beep (A, Y)"; for a
        // shareable item the uri follows after a space. With no title the uri alone is used, and
        // with neither the description is empty; the result is always wrapped in listening_to.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                description = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /** Gets the saved repeat mode for the activity or creates a reasonable one. */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the mode name from shared preferences, defaulting to OFF; RepeatMode.valueOf
        // throws IllegalArgumentException if a stored name matches no constant. setRepeatMode
        // writes the same key in the same file.
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode saved = null;
        if (prefs != null)
        {
            String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            saved = Playlist.RepeatMode.valueOf(key);
        }

        if (saved == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                // haven't created our playlist yet; get the repeat state from the service
                return audioService.getRepeatMode();
            }
            saved = Playlist.RepeatMode.OFF;
        }

        return saved;
    }

    /** Gets the shuffle mode for the activity. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode saved = Playlist.ShuffleMode.SEQUENTIAL;
        if (saved == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            saved = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return saved;
    }

    private void expandPlaylist()
    {
        // Builds a playlist with the id, source, modes and class name, passes it to the manager
        // through its static current-playlist slot, then sends EXPAND with the four resource array
        // ids and the JSON file name. The manager's PLAYLIST_EXPANDED broadcast installs the
        // result and collapses the refresh action.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio138979_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio138979/playlist_589630_617121_138979";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio138979_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio138979_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio138979_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio138979_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio138979_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138979_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // Sends the JSON file name and the age limit to the manager; the outcome comes back as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.LOAD", null,
                this, Audio138979_PlaylistManager.class);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138979_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.SAVE", null,
                this, Audio138979_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138979_playlist.json");
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it must be set before the manager handles SAVE.
        Audio138979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Sets the playlist on the adapter and starts any pending auto-play. */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once with the row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio138979));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads this activity's private preferences from getPreferences, the same store that
        // saveListIndex writes; index 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; if this playlist is paused, the pending index is simply dropped. &&
                // binds tighter than ||, so the test reads stopped || (paused && not this
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Hands the new playlist to the service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist, the new one is handed over directly. If the service's
            // playlist does not match the field playlist, which callers have already set to
            // newPlaylist, a service on an unrelated playlist makes the method return without
            // changes. Otherwise the service's current index is kept when it still points at the
            // playing item; if not, that item is looked up in the new list with indexOf, then by
            // uri. Example: service index -1 while playing X, and X sits at 2 in the new list, so
            // the new current index is 2.
            Playlist serviceTracks = audioService.getPlaylist();
            if (serviceTracks != null)
            {
                Playlist.prepare();
                if (!serviceTracks.matches(playlist))
                {
                    if (!serviceTracks.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = serviceTracks.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceTracks.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is carried over in every case that gets this far,
                // including a matching playlist.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private boolean isPlaybackActive()
    {
        // We're playing this playlist only if it is set and is equal to the current playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23 (Android 6.0); earlier versions are
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isTelephonyAvailable()
    {
        // Without telephony (e.g. on a tablet) the ringtone option is hidden.
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager also counts as available; only PHONE_TYPE_NONE hides the
        // ringtone option.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded now and refreshInProgress stays
        // false; without it, true records the request for onCreateOptionsMenu.
        boolean showRefresh = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefresh = false;
        }
        refreshInProgress = showRefresh;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index is set even when playback cannot start, so the list still reflects
            // the choice.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs an adapter item at the index and a bound service; the service then gets
        // this playlist with auto-play off and a play intent carrying the index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // If the service is not bound, a bind is made with the same play intent and
            // serviceStarted marks it as pending.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // Null URLs are never queried. Any other URL counts as new unless it equals the last
        // failed one; after a -3 error for URL u, u returns false until another failure replaces
        // lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setStatusText(String status)
    {
        // The text is stored before the view lookup, so it is saved even when the title view is
        // not in the layout yet.
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    // Placeholder hooks; they currently do nothing and return false.
    private static boolean updateProgressControls()
    {
        return false;
    }

    private static boolean updateNowPlaying()
    {
        return false;
    }

    private static boolean updatePlaylistCacheStatus()
    {
        return false;
    }

    private static boolean updateHeader()
    {
        return false;
    }

    /** Whether the cached file with the given name exists. */
    private boolean cachedFileExists(String fileName)
    {
        // Resolves the name through the cache service's getFilePath; returns false with no service
        // or an empty name, so CacheSyncTask treats both like a missing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int requestType, int item)
    {
        // The request is stored before the dialog, so onActivityResult can resume it. OK opens
        // ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50; Cancel, back or any
        // other button clears the pending state.
        pendingPermissionRequest = requestType;
        pendingPermissionMode = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // If the user accepts, open the settings screen. Otherwise, cancel.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                    }
                });
    }

    private void requestSavePermission(int requestType, int item)
    {
        // pendingPermissionMode holds the track index here, which onRequestPermissionsResult later
        // passes to setAsRingtoneType.
        pendingPermissionRequest = requestType;
        pendingPermissionMode = item;

        int permissionCheckStore = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a confirm dialog is shown first when the system asks for a
        // rationale, and OK then requests the permission; otherwise it is requested directly.
        // Either way the work resumes in onRequestPermissionsResult under the same request code.
        if (permissionCheckStore != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio138979.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionMode = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                            }
                        });
            }
            else
            {
                // Ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }

        // Permission is already granted: the request code picks the RingtoneManager type, and the
        // pending state is cleared right away.
        switch (requestType)
        {
            case GET_RINGTONE_PERMISSION_REQUEST:
                setAsRingtoneType(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case GET_NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtoneType(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GET_ALARM_PERMISSION_REQUEST:
                setAsRingtoneType(item, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
    }

    /** Asks SetRingtoneService to use the given track as a ringtone, notification or alarm sound. */
    private void setAsRingtoneType(int index, int type)
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for the ringtone type a phone-capable device. Each failure shows a
        // toast and returns.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        else
        {
            item = null;
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService;
        // its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Maps ALARM, RINGTONE and NOTIFICATION to their display names; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // A granted result applies the stored track index with the type that matches the request
        // code; a denial does nothing more. The pending state is cleared afterwards in every case,
        // including codes passed to the base class.
        switch (requestCode)
        {
            case GET_RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GET_NOTIFICATION_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GET_ALARM_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clearing infoTask and pendingInfoItem first stops onSaveInstanceState from saving the
        // item as pending. The UI work is posted to mainHandler, so it runs on the main thread
        // whatever thread calls this.
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String title;
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune". The stream details follow in trackShoutcast one
                        // per line: online or offline status, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;

                        title = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        title += lineSeparator;
                        title += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        title += lineSeparator;
                        title += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        title += lineSeparator;
                        title += getString(R.string.metadata_max_listeners, info.maxListeners);
                        title += lineSeparator;
                        title += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        title = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, stream details and the item's description can show.
                    trackShoutcast = title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service and the playlist, then stores its name with commit,
        // which writes synchronously, in the same preferences file that getRepeatMode reads. A
        // null or empty message shows no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast, if any.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One Toast is reused, so rapid taps replace its text instead of stacking new
                // toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so each listener switches on which; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void saveListIndex()
    {
        if (layoutManager == null)
        {
            return;
        }
        // NO_POSITION (-1), when no row is fully visible, for example on an empty list, is stored
        // as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }

        // Save the list index in shared preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.commit();
            }
        }
    }

    /**
     * Lower-cases the activity type, giving soundboard_event.
     */
    private static String getEventName()
    {
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**********
     * Classes
     **********/

    /**
     * Task to check whether the playlist tracks match existing cache downloads.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * The parent activity.
         */
        Audio138979 owner;

        /**
         * Checks whether an item is played or cached and synchronizes download status accordingly.
         */
        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            // Runs on a background thread and reads owner's fields and services without any
            // locking.
            Playlist current = owner.playlist;
            boolean result = false;

            if (current != null && owner.audioCacheService != null)
            {
                // A saved entry counts as valid only on Wi-Fi and when its file exists. Downloads
                // are re-queued only while connected.
                boolean cacheOkay = NetworkState.isWifi();
                boolean queueDownloads = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem playingItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem currentItem = owner.playlist.getItem(i);
                        if (currentItem == null)
                        {
                            continue;
                        }

                        String mediaUri = currentItem.uri;
                        boolean isCurrentItem = currentItem.isSameAs(playingItem);

                        // For each cached track: a saved entry whose file fails that check loses
                        // its saved flag, and a downloaded but unsaved entry becomes saved if its
                        // file exists or returns to NONE. result records any change, so
                        // onPostExecute redraws only when needed.
                        if (owner.audioCacheService.hasItem(mediaUri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);
                            if (cacheItem.saved)
                            {
                                // A saved file must still exist.
                                if (!(cacheOkay && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCacheService.setItemSaved(mediaUri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheOkay && owner.cachedFileExists(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setItemSaved(mediaUri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            // The state comes from the cacheItem fetched before the updates above,
                            // so a status just set to NONE is not seen here.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads are sent again while connected; PLAYING or
                            // STREAMING marks on rows that are not the service's current track
                            // become STOPPED.
                            if (queueDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                if (currentItem.isCacheable() && !currentItem.type.isLiveStream())
                                {
                                    // Re-queue the download.
                                    owner.audioCacheService.queueDownload(currentItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Re-sync the current item's cache status with the player state.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newStatus = null;
                            // isStreaming picks STREAMING over PLAYING; a track that is neither
                            // playing nor paused keeps its status.
                            if (owner.audioService.isPlaying())
                            {
                                newStatus = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            if (newStatus != null)
                            {
                                owner.audioCacheService.setItemStatus(mediaUri, newStatus);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service is bound.
                    int size = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        String mediaUri = track.uri;
                        if (owner.audioCacheService.hasItem(mediaUri))
                        {
                            CacheItem item = owner.audioCacheService.getCacheItem(mediaUri);
                            // The same saved and downloaded checks as above, without the
                            // player-state parts; continue skips setting result when an entry is
                            // already consistent.
                            if (item.saved)
                            {
                                if (cacheOkay && owner.cachedFileExists(item.fileName))
                                {
                                    continue;
                                }
                                owner.audioCacheService.setItemSaved(mediaUri, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheOkay && owner.cachedFileExists(item.fileName))
                                {
                                    owner.audioCacheService.setItemSaved(mediaUri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refresh the list with current download information.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread and redraws only when the background pass changed something
            // and the task was not cancelled, as onStop does.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter ap = owner.recyclerView.getAdapter();
                if (ap != null)
                {
                    ap.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to AudioService state change and error notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so
            // playback started from another screen does not touch this list.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter ap = recyclerView.getAdapter();
                if (ap != null)
                {
                    ap.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED moves the seek bar and the time label to SEEK_POSITION, looking
                // up the seek bar first if it was dropped in onStop.
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    updateProgressControls();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                updateNowPlaying();
            }
            else if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Processes PlaylistManager load/expand/save broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If there is no current service playlist or it is ours, hand the service the new one.
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode mode2 = getShuffleMode();
                // The new playlist arrives through the manager's static slot, and the saved repeat
                // and shuffle modes replace whatever modes it carried.
                Playlist newPlaylist = Audio138979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio138979.this.playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = mode2;

                    // The service is synced first so the playing track is kept, then the adapter
                    // is rebound, then the playlist is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updateHeader();
                    updateProgressControls();
                    updatePlaylistCacheStatus();
                }
            }

            else if ("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the activity falls back to expansion.
                expandPlaylist();
            }

            else if ("com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED but without a save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode mode2 = getShuffleMode();
                Playlist newPlaylist = Audio138979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio138979.this.playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = mode2;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updatePlaylistCacheStatus();
                }

                // Collapses the refresh action even when no playlist came back.
                hideRefreshAction();
            }

            else if (!"com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the UI, by collapsing the refresh action; load and
                // save errors are ignored here.
                String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Reacts to AudioCacheService events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updatePlaylistCacheStatus();
        }
    }
}
