/*
 * Drives a screen that lists short audio clips in a RecyclerView and controls their playback
 * through a bound playback service, which it drives by sending intents. The playlist either comes
 * straight from resource arrays or arrives later through a playlist-manager service. Broadcasts
 * from that service, handled by PlaylistManagerReceiver, replace the shared playlist field, hand
 * it to the playback service and rebind the adapter. Playback state comes back as local broadcasts
 * to AudioServiceReceiver, which redraws rows, the seek bar and the status text. Long-press menus
 * set a clip as ringtone, notification or alarm sound after permission round trips, and also share
 * it, cache it or show its info. Services are bound and receivers registered in onStart and
 * released in onStop, so the service field is only usable between those calls.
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
 * UI for main audio playback.
 *
 */
public class Audio137676
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen uses the same checker; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static ParentChecker parentLookup = new ParentChecker();

    /**
     * Shows the playlist rows; refreshAdapter creates its adapter only once and afterwards pushes
     * new playlist data into the existing adapter instead of replacing it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks in
     * onPrepareDialog and showTrackInfo run their dialog and view changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Name of the stored playlist file; the load, save and expand requests and the reload intent
     * built for download-and-play all pass this same name, so they read and write one file.
     */
    private static final String saveFileName = "Audio137676_playlist.json";

    /**
     * True when the track-type and file resource arrays need expansion by the playlist manager;
     * this chooses between asynchronous load/expand and building the playlist at once, and it
     * gates saving in onStop and reloading in onRestart. It is kept across recreation in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * The screen's current playlist. Manager broadcasts replace it as a whole, and on service
     * connect it may be swapped for the service's own instance so both sides share one object and
     * its current index.
     */
    private Playlist playlist;

    /**
     * Index handed to AppNames.getName to build the fallback share text; -1 means unset, and
     * onCreate then fills it with the default index.
     */
    int stationId = -1;

    /**
     * Display rotation captured at the end of onCreate; onPause compares the live rotation with it
     * to tell a rotation from other pauses. Stays -1 if no display was available.
     */
    private int initialRotation = -1;

    private static boolean firstRun = true;

    /**
     * One toast kept for setRepeatMode, so repeated taps replace the text of the same toast
     * instead of queueing a new one per tap.
     */
    private Toast toast = null;

    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; whichever of
     * onServiceConnected or refreshAdapter sees both first consumes it and clears it.
     */
    private boolean startFromBeginning;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over startFromBeginning and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared at the end of onPause; while it is true, onUserLeaveHint and onDestroy do not stop
     * playback.
     */
    private boolean retainingInstance;

    /**
     * True while the track-info dialog (id 2) is meant to be visible; it is saved and restored
     * with the fields below, so the dialog's content and scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState only while the
     * dialog shows, and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value
     * after restore means a fetch was running, which makes onCreate reload the playlist with a
     * zero age limit.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info query failed with code -3 or -1; isNewBadHtml
     * compares against it so that stream is not queried again. Declared volatile, so writes are
     * visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * Local broadcast manager that registers and unregisters all three receivers; it is obtained
     * in onCreate, before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by playbackConnection when the binder arrives; cleared on disconnect and after unbinding
     * in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request as already made, so onStart does not bind a second time while a
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder on connect and nulled in onDestroy; every use in this class checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters and nulls it, so the null check in onStart prevents a
     * double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;

    /**
     * Flags that decide which long-press entries onCreateItemContextMenu adds;
     * onContextItemSelected checks the same flag again before acting on a chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean showShareAction = false;

    /**
     * Whether the options menu keeps the refresh item; saved across recreation so a recreated menu
     * matches.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item whose action view serves as a progress indicator; null before the menu
     * exists or when refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before refreshItem existed; onCreateOptionsMenu applies
     * it once the item is found.
     */
    private boolean progressPending;

    /**
     * Last status or error text shown in the title view; saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Looked up lazily by setStatusText; onStop and playTrack null it so the next use finds the
     * view again.
     */
    private TextView trackTitleView;

    /**
     * Found lazily on the first POSITION_CHANGED broadcast and dropped in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row index remembered across a
     * permission round trip; -1 means none. The group number doubles as the requestPermissions
     * request code, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;

    private int toolbarColor;

    /**
     * Reconciles the screen's playlist with the service's on connect and then starts any playback
     * that was requested before the service was ready.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service; the cast relies on
            // the bound service returning that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty playlist that is the same playlist, the
                // screen adopts the service's instance so the current index and state stay shared;
                // if the service holds nothing, the screen's playlist is handed over. A different
                // non-empty service playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto-play wins over start-from-beginning; returning early keeps track 0 from
                // also being played. For example, AutoPlayTrack=3 plays index 3 and clears both
                // requests.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                    return;
                }

                if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio137676_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // toggles the current time text on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view may not have been looked up yet, so ticks before that do nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes successive ticks alternate between VISIBLE and
                // INVISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while playback runs; it reposts itself only while
     * isPlaying() is true, so the loop ends on its own when playback stops.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the time label shows
                // "0:00" instead of a formatted value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Audio137676.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lowercases the activity type, giving "soundboard_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio137676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137676_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sets the default index; a value already set is kept.
        if (stationId == -1)
        {
            stationId = AppNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info dialog state, status text and menu flags written by
        // onSaveInstanceState; each key string must match the one used there exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was in progress, which later forces a fresh
            // playlist load.
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text in the title view again.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra leaves -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //either load the saved playlist or build it from the resource arrays
        startFromBeginning = false;
        // If the playlist manager is not already busy for this screen, a playlist source is chosen
        // now; otherwise the screen waits for the manager's broadcast and only fixes up its flags.
        if (!Audio137676_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137676_track_types,
                    R.array.Audio137676_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The age limit travels to the manager in the load intent; if no suitable saved
                // copy exists, the manager answers PLAYLIST_NOT_LOADED and the receiver then calls
                // expandPlaylist. 86400000 ms is 24 × 60 × 60 × 1000.
                long maxAgeMillis = 86400000L; //24 hours

                // When track info was showing or being fetched at save time, a zero age limit is
                // passed instead of the day-long one.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                //read list from resource arrays and convert to AudioItems
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so a list built here and one expanded
                // later carry the same id.
                expander.id = "Audio137676/" + "playlist_589630_617121_137676";

                Playlist.PlaylistExpander itemsExpander = expander.withResources(this, R.array.Audio137676_track_files,
                        R.array.Audio137676_track_titles, R.array.Audio137676_track_descriptions,
                        R.array.Audio137676_track_types);
                // Built lists are marked MANUAL and take their repeat and shuffle modes from the
                // same getters expandPlaylist uses.
                itemsExpander.source = Playlist.PlaylistSource.MANUAL;
                itemsExpander.shuffleMode = getShuffleMode();
                itemsExpander.repeatMode = getRepeatMode();
                itemsExpander.className = getClass().getName();
                playlist = itemsExpander.build();

                // Binds the new list and may start a pending auto-play if the service is already
                // connected.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are derived from resources; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio137676_track_types, R.array.Audio137676_track_files);

                refreshNeeded = playlistExpandable;
            }

            // showRefreshProgress only records a pending request if the menu is not built yet;
            // onCreateOptionsMenu then shows it.
            if (Audio137676_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Baseline for onPause's rotation check.
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when already bound or when a bind is still pending; BIND_AUTO_CREATE
        // creates the service if needed, and the PLAYER_TYPE extra of 1 matches the value this
        // class writes to audioService.playerType everywhere.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            //this actually starts the service if not already running
            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the playback service's state, text, position, track and error broadcasts;
        // the null check prevents double registration if onStart runs again without an onStop.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this screen.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Views come from the control layout; a null view is ignored.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            // The screen's playlist is handed to the service first, so the play intent's index
            // refers to this list; the index defaults to 0 when no playlist exists.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                int track = 0;
                if (playlist != null)
                {
                    track = playlist.getCurrentIndex();
                }

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", track);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                final String event = getAnalyticsEvent();
                final String activityTitle = getActivityTitleForAnalytics();

                Analytics.logEvent("Soundboard", "Play", "Audio137676");
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go through startService intents, so the service handles them like any
            // other command.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // If the service is on this playlist it moves tracks itself; otherwise only the local
            // index moves and the rows are redrawn to show the new selection, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        }
        else if (id == R.id.next)
        {
            // Same rule as previous: the service advances when it plays this list, else only the
            // local index moves with reason MANUAL.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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

        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleModeValue = Playlist.ShuffleMode.SHUFFLE;
                final String message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode shuffleModeValue = Playlist.ShuffleMode.SEQUENTIAL;
                final String message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode; for
            // example, a tap while ONE_TRACK is active switches to ALL_TRACKS and shows the
            // repeating-all message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    final String message = getString(R.string.repeating_current_song);

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK:
                {
                    final String message = getString(R.string.repeating_all_songs);

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS:
                {
                    final String message = getString(R.string.repeat_is_off);

                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        final String event = getAnalyticsEvent();
        final String activityTitle = getActivityTitleForAnalytics();

        Analytics.logEvent("Soundboard", "Play", "Audio137676");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // Uses the track title as the header, falling back to a generic title when the row has
            // no item.
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the row position, which onContextItemSelected reads back. The ringtone
        // entry appears only on devices with phone service.
        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position travels as the menu item id; NO_POSITION goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            int groupIndex = item.getGroupId();
            Intent shareIntent = null;
            // The group id selects the action; groups handled here either return true themselves
            // or break to the final return true, and unknown groups go to the superclass.
            switch (groupIndex)
            {
                // ringtone
                case 1:
                {
                    // On Android M and later, changing system sounds needs write-settings access
                    // first; with it, the storage permission step follows, and without it the user
                    // is asked to open the settings screen. True is returned even when the flag is
                    // off, so the menu event counts as consumed.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1,
                                    position);
                        }
                    }

                    return true;
                }

                // notification sound
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2,
                                    position);
                        }
                    }

                    return true;
                }

                // alarm sound
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    return true;
                }

                // play
                case 14:
                case 15:
                {
                    // Plays the long-pressed row and logs a play event.
                    playTrack(position);

                    final String event = getAnalyticsEvent();
                    final String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Soundboard", "Play", "Audio137676");

                    break;
                }

                // share
                case 4:
                {
                    if (shareAllowed)
                    {
                        // Builds share text for the chosen item; if that text is empty, the app
                        // name stands in. Without a playlist or an item, a toast is shown and no
                        // share intent is started.
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                            {
                                String nowPlayingText = buildNowPlayingText(item1);
                                if (nowPlayingText.length() == 0)
                                {
                                    String appName = AppNames.getName(this, stationId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            // When no intent was built, the break below still ends in returning
                            // true.
                            return true;
                        }
                    }
                    break;
                }

                // track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            boolean isStream = item1.type.isLiveStream();

                            // Only remembers the item and shows the progress dialog;
                            // onPrepareDialog for dialog 3 starts the actual fetch.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }

                    return true;
                }

                // download and play
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded.
                        if (item1 != null && item1.isRemote() && !item1.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so one created for another row does not replace
                            // this one.
                            final int key = RequestCodes.next();

                            final Playlist list = playlist;
                            String trackTitle = item1.title;
                            PendingIntent playIntent = null;

                            // Packs everything the playback service needs to play this row later
                            // (index, player type, playlist id, manager prefix, title, and a
                            // nested PendingIntent that reloads the saved playlist file), then
                            // hands it to the cache as its autoplay intent.
                            Intent playTrackIntent = new Intent(
                                    "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playTrackIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                            playTrackIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                            if (list != null)
                            {
                                playTrackIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                        list.id);
                            }

                            playTrackIntent.putExtra(
                                "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio137676_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playTrackIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Audio137676_PlaylistManager.createLoadIntent(this,
                                    saveFileName);

                            playTrackIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistLoadIntent, 0));

                            playIntent = PendingIntent.getService(this, key, playTrackIntent, 0);

                            if (playIntent != null)
                            {
                                // A bound cache is called directly; otherwise the same download is
                                // requested by intent, with the autoplay flag and intent as
                                // extras.
                                if (cacheService != null)
                                {
                                    boolean autoPlay = true;
                                    cacheService.download(item1.uri, false, autoPlay, playIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(intent);
                                }
                            }
                            else
                            {
                                // With no PendingIntent to hand over, the user is told the audio
                                // service could not start and nothing is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            final String event = getAnalyticsEvent();
                            final String activityTitle = getActivityTitleForAnalytics();

                            Analytics.logEvent("Soundboard", "Play", "Audio137676");
                        }
                    }
                    break;
                }

                // queue download
                case 12:
                {
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLiveStream())
                        {
                            // Queues the download without autoplay; returns true whenever a
                            // playlist exists, even if the item could not be queued.
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(item1.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }

                        return true;
                    }

                    break;
                }

                // cancel queued download
                case 13:
                {
                    // Cancelling needs a bound cache; there is no intent fallback, so without one
                    // the menu falls through.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            cacheService.cancelDownload(item1.uri);
                        }

                        return true;
                    }
                    break;
                }

                // delete file
                case 19:
                {
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            // Deletes the cached copy by URI, directly or by DELETE intent to the
                            // cache service.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // pause
                case 16:
                {
                    if (audioService != null)
                    {
                        final Playlist service_playlist = audioService.getPlaylist();
                        // Acts only when the long-pressed row is the current track of the playlist
                        // the service holds; for example, with the service on this list at index
                        // 2, pausing row 2 sends a pause, while row 4 just breaks and the method
                        // returns true.
                        boolean currentPlaylist = playlist != null &&
                                playlist.isSamePlaylist(service_playlist);
                        boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(position);
                        if (currentTrack)
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // stop
                case 17:
                {
                    // Stop follows the same current-track rule as pause.
                    if (audioService != null)
                    {
                        final Playlist service_playlist = audioService.getPlaylist();
                        boolean currentPlaylist = playlist != null &&
                                playlist.isSamePlaylist(service_playlist);
                        boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(position);
                        if (currentTrack)
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;
                }

                // play from beginning, resetting the saved position
                case 18:
                {
                    if (audioService != null)
                    {
                        boolean doRefresh = false;

                        // For the current track, playback seeks to 0 and the saved progress is
                        // reset; for any other row only the saved progress is reset, which needs a
                        // bound cache. Rows are redrawn so the progress display updates.
                        if (playlist != null)
                        {
                            final Playlist service_playlist = audioService.getPlaylist();
                            boolean currentPlaylist = playlist.isSamePlaylist(service_playlist);
                            boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(position);
                            if (currentTrack)
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                doRefresh = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                    doRefresh = true;
                                }
                            }

                            if (doRefresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Shows share as a toolbar action with an icon when enabled, otherwise removes it.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when needed; a progress request made before the menu
        // existed is applied now that the item is known.
        if (refreshNeeded)
        {
            boolean delayedProgress = false;

            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                delayedProgress = true;
            }
            if (delayedProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Dropping the reference keeps later progress calls from touching a removed item.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                // Checks the submenu entry that matches the stored repeat mode, with OFF as the
                // default.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem item = repeatModeSubMenu.findItem(checkId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        // Items that set handled to false, including both shuffle choices, are passed to the
        // superclass.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Saves the scroll position first, so refreshAdapter can restore it once the
                // expansion broadcast arrives.
                saveListIndex();
                expandPlaylist();

                final String event = getAnalyticsEvent();
                final String activityTitle = getActivityTitleForAnalytics();

                Analytics.logEvent("Soundboard", "Refresh", "Audio137676");
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists, and without a toast;
                // otherwise the superclass gets the item.
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String message = "";
                // Prefers the service's now-playing text while it is active, skipping its "no
                // track" placeholder, and appends the item URI when the current item is shareable;
                // for example, text "Boom" with a shareable URI gives the listening-to message, a
                // space, then the URI.
                if (audioService != null && audioService.isActive())
                {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);
                        if (!status.equals(noTrackText))
                        {
                            message = getString(R.string.listening_to, status);
                        }
                    }

                    String now_playing_text_string = "";
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.isShareable())
                        {
                            if (message.length() > 0)
                            {
                                now_playing_text_string = message + " ";
                            }
                            else
                            {
                                now_playing_text_string = message;
                            }

                            now_playing_text_string += item1.uri;

                            message = now_playing_text_string;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // Without an active service, the share text comes from the playlist's current
                    // item, if one is selected.
                    int track = playlist.getCurrentIndex();
                    if (track != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item1);
                    }
                }

                // The last fallback names the app through the same listening-to format.
                if (message.length() == 0)
                {
                    String appName = AppNames.getName(this, stationId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, the manager's last status decides what happens: EXPANDED asks for
        // a new expansion and SAVED reloads with the one-day age limit. Any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio137676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L; //24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs during a configuration change; the flag keeps onDestroy from stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys mirror the reads in onCreate; the info scroll offset is stored only while the
        // dialog shows, otherwise restore falls back to 0.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving by the user's own navigation stops playback, unless a configuration change is
        // under way.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // stop playback unless the pause comes from a rotation
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }

        }

        // Stores the first fully visible row on every pause so the list can return there later.
        saveListIndex();

        // Cleared here so a later, unrelated teardown does not inherit the flag from a previous
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable list only while the manager is neither saving nor expanding, so it
        // does not overlap with the manager's own write.
        if (playlistExpandable && !Audio137676_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset as well, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the layout is recreated.
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress view and clears any pending request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Stops playback before teardown unless the instance is being retained for a configuration
        // change.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clearing the service reference makes the null checks elsewhere treat the service as
        // gone.
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A swatch of -1 leaves the previous toolbar colour in place.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the cached dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fills the info dialog from the trackInfo fields; each optional section (heading,
            // divider line and text) is shown only when its value is non-empty and is set to GONE
            // otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String titleValue;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleValue = trackInfoTitle;
                    }
                    else
                    {
                        // An empty or missing title shows a placeholder string instead.
                        titleValue = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleValue);
                }

                View artistHeadingView = trackInfoView.
                        findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.
                        findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.
                        findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.
                        findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.
                        findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.
                        findViewById(R.id.year_line);

                TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.
                        findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.
                        findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.
                        findViewById(R.id.description_line);

                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams are queried only if their URL differs from the last failed one; a
                // known-bad URL shows the dialog at once with empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
                        {
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int errorCode)
                            {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }

                        };

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoListener trackInfoTaskListener = new Audio137676TrackInfoListener(this, item);

                    // Asset items are read from the APK assets with the playlist folder as a
                    // prefix; for example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    // Other items are queried by URL with StreamInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String trackName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                trackName = audioFolder + "/" + trackName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog removal and toast are posted, so they run after the current
                            // dialog preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        int idResource = R.string.asset_not_found;
                                        Toast.makeText(Audio137676.this, idResource, Toast.LENGTH_LONG).show();
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item to fetch, the progress dialog is removed by a posted runnable.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewBadHtml(String urlString)
    {
        // True for a non-null URL that differs from the last failed one; for example, if
        // lastBadHtml is "u1", then "u2" gives true, "u1" gives false, and null gives false.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
                // Clears the fetch state at once, then does the UI work on the handler: the
                // progress dialog is removed, the info fields are filled and dialog 2 is shown.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);

                            String titlePart = null;
                            String shoutcastPart = "";
                            // Info is compared by reference with TrackInfo2.empty(); only real
                            // info adds the song title and the status lines.
                            if (info != null && info != TrackInfo2.empty())
                            {
                                final String lineSep = System.getProperty("line.separator");

                                titlePart = item.title;
                                if (info.getSongTitle().length() > 0)
                                {
                                    // For example, item title "Radio" and song title "Tune" give
                                    // "Radio", a blank line, then "Tune".
                                    titlePart += lineSep + lineSep +
                                            info.getSongTitle();
                                }
                                trackInfoTitle = titlePart;

                                // Status 0 selects the offline text and any other value the online
                                // text, followed by lines for current and unique listeners, peak,
                                // maximum and bitrate.
                                shoutcastPart = getString(info.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online);
                                shoutcastPart += lineSep +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners);
                                shoutcastPart += lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);
                                shoutcastPart += lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners);
                                shoutcastPart += lineSep +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcastPart;
                            // Artist, album and year are always blanked here, so onPrepareDialog
                            // hides those sections, and the scroll offset restarts at 0.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewBadHtml(item.uri);
                        }
                    });
                }
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check for write-settings access, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(final int type, int position)
    {
        // Remembers which action and row to resume once the user returns from the settings screen.
        pendingPermissionRequest = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user grants this package
                                // write-settings access; request code 50 routes the return to
                                // onActivityResult.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining or dismissing drops the pending action.
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // We need to handle the WRITE_SETTINGS permission flow separately from Marshmallow style requestPermissions
        if (requestCode == 50)
        {
            // The permission is checked again rather than reading resultCode; if granted, the
            // remembered action continues with the storage permission step.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPosition != -1)
                {
                    saveTrackWithPermission(pendingPermissionRequest, pendingPosition);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // The request code equals the menu group, so codes 1, 2 and 3 map to ringtone,
                // notification and alarm; the first result alone decides whether the action runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared after every result, whether granted, denied or unknown.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    private boolean hasPhoneService()
    {
        boolean hasService = false;

        // Returns true unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also
        // counts as having phone service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Note: devices without phone service will have PHONE_TYPE_NONE

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasService = true;
        }

        return hasService;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    private void playTrack(int position)
    {
        // The local index is set first, so the adapter marks the row even when nothing can be
        // played.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        // Nothing is sent when the adapter has no item at that row or the service is not
        // connected.
        if (item == null || audioService == null)
        {
            return;
        }

        // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
        // list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;

        // If not bound, the same play intent is used to bind, and onServiceConnected then
        // reconciles the playlists.
        if (!serviceBound)
        {
            serviceStarted = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back or outside taps.
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void setAsRingtone(int position, int ringtoneType)
    {
        // Setting a sound needs mounted external storage; any other state shows a toast naming the
        // sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // storageState can also be MEDIA_SHARED meaning external storage has been turned on for computer
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                // Live streams cannot be set, and a ringtone is refused on devices without phone
                // service; only then is the item, folder and type sent to SetRingtoneService.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                }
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
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        // The new mode goes to the service, the playlist and the shared preferences under
        // REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read back.
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // A toast is shown only for a non-empty message, so menu choices, which pass null, change
        // the mode silently.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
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

    private void setStatusText(String statusValue)
    {
        // The text is stored even if the view is missing, so it can be saved and shown again
        // later.
        statusText = statusValue;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(statusValue);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // Looked up lazily and cached for later ticks and position updates.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void saveTrackWithPermission(int ringtoneType, int position)
    {
        // Stored before any dialog so the permission callbacks can resume this action.
        pendingPermissionRequest = ringtoneType;
        pendingPosition = position;

        // Without storage permission, either an explanation dialog runs first or the request goes
        // out at once; the request code is the ringtone group (1 to 3), and
        // onRequestPermissionsResult finishes the action later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.
                    WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio137676.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio137676.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            return;
        }

        // With permission already granted, groups 1, 2 and 3 map at once to ringtone, notification
        // and alarm; other values do nothing.
        switch (ringtoneType)
        {
            case 1:
            {
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null)
        {
            // Reads the stored name with OFF as the default; Enum.valueOf throws
            // IllegalArgumentException if the stored text names no constant.
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // The playlist, then the service, then OFF serve as fallbacks only when no preference
        // value was obtained.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Starts from SEQUENTIAL and returns it, so expandPlaylist, onCreate and the playlist
        // receivers get sequential order.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio137676_PlaylistManager.class);

        // Gives the manager a playlist carrying only id, source, modes and class name; the manager
        // then expands it from the four resource arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137676/" + "playlist_589630_617121_137676";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio137676_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio137676_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio137676_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137676_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio137676_track_types);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", saveFileName);
        // Asks the manager to save after expanding, so the next load within a day can reuse the
        // file; the progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as click and menu listener; later calls
        // only give the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio137676);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        //and go back to same place in list

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row saved by saveListIndex, or to 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handles at most one pending auto-start; it plays only when the service is stopped, or
        // paused on a different playlist, so a session of this same list is not interrupted.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (startFromBeginning)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, the method returns without touching startFromBeginning.
                return;
            }

            startFromBeginning = false;
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            // When the service's list differs from the screen's old list but is the same playlist
            // as the new one, its current index is carried over; an index that no longer points at
            // the service's current item is found again in the new list by item, then by URI. A
            // different playlist returns without handing anything over.
            if (service_playlist != null)
            {
                Playlist.prepare();
                if (!service_playlist.matches(playlist))
                {
                    if (!service_playlist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int track = service_playlist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(service_playlist.getItem(track),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null)
                        {
                            track = newPlaylist.indexOf(item2);
                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(item2.uri);
                            }
                        }
                        else
                        {
                            track = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The playback position is carried over whenever the service had a playlist, so
                // resuming continues from the same point.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved file if it is no older than maxAgeMillis; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.action.LOAD",
                null,
                this,
                Audio137676_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", saveFileName);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.action.SAVE",
                null, this, Audio137676_PlaylistManager.class);
        // The SAVE intent carries only the file name, so the list to write is handed over first
        // through setCurrentPlaylist.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", saveFileName);
        Audio137676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListIndex()
    {
        //save list position so if activity is destroyed, recovers to same position
        //when we come back to this activity

        int index = 0;

        if (layoutManager != null)
        {
            // Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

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
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        // True only when both exist and the service's list is the same playlist as the screen's.
        if (audioService != null && playlist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(service_playlist))
            {
                result = true;
            }
        }

        return result;
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String now_playing_text_string = "";

        // Builds "title (album, artist, year)" from the fields present, adds " URI" for shareable
        // items, and falls back to the URI alone when the title is empty; the result is wrapped in
        // the listening-to format. For example, title "Boom", album "Hits", artist "Band" gives
        // "Boom (Hits, Band)".
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                now_playing_text_string = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    now_playing_text_string += " (";

                    if (hasAlbum)
                    {
                        now_playing_text_string += album;
                        if (hasArtist)
                        {
                            now_playing_text_string += ", " + artist;
                        }
                        if (hasYear)
                        {
                            now_playing_text_string += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            now_playing_text_string += artist;
                            if (hasYear)
                            {
                                now_playing_text_string += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            now_playing_text_string += year;
                        }
                    }

                    now_playing_text_string += ")";
                }

                if (item.isShareable())
                {
                    if (now_playing_text_string.length() > 0)
                    {
                        now_playing_text_string += " ";
                    }

                    now_playing_text_string += item.uri;
                }
            }
            else
            {
                name = item.uri;
                if (name != null && name.length() > 0)
                {
                    now_playing_text_string = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, now_playing_text_string);
    }

    private void showRefreshProgress()
    {
        // without the menu item yet, progress is shown once the options menu is created
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows the progress indicator.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            // Collapses the indicator if the item exists; the pending flag is cleared in either
            // case, so a later menu creation does not show it again.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // A loaded list replaces the screen's playlist, keeps the screen's repeat and shuffle
            // modes, goes to the service, is rebound to the adapter and is saved again.
            if ("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the same one as the old list.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio137676_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // If the service was idle or on this list, it is given the new instance again
                    // after updateServicePlaylist.
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved copy, so the list is built again from resources.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as a load, except that no save is issued because the expansion
                // request already asked the manager to save; the progress indicator is then
                // hidden.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio137676_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Status names map onto PlaylistStatus by valueOf; only an expansion error
                    // changes the UI, by hiding the progress indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts about another playlist the service is playing are ignored.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int playerTypeOrdinal = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
                        0);

                // A state change redraws all rows, so the play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    // Position updates move the seek bar and show the formatted time, finding both
                    // views on first use.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
            {
                // Error messages replace the status text, which is also kept for recreation.
                final String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state off the UI
     * thread; the activity field must be set before execute, because doInBackground reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio137676 activity;

        protected void onCancelled()
        {
        }

        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean hasPermission = NetworkState.isWifi();
                boolean hasNetworkConnection = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    final Playlist service_playlist = activity.audioService.getPlaylist();
                    // When the service plays this list, its current item identifies the current
                    // track; otherwise AudioItem.empty() stands in and no row counts as current.
                    final boolean handleServiceTrack = activity.playlist.isSamePlaylist(service_playlist);
                    final AudioItem audioItem = handleServiceTrack ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem1 = activity.playlist.getItem(i);
                        if (audioItem1 != null)
                        {
                            final String uri = audioItem1.uri;
                            final boolean isCurrentTrack = audioItem1.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An unsaved DOWNLOADED record is marked saved if its file exists,
                                // otherwise reset to NONE; a saved record whose file is gone is
                                // unmarked.
                                if (!cacheItem.saved)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean foundFile = hasPermission && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (foundFile)
                                        {
                                            activity.cacheService.setItemSaved(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                                else
                                {
                                    boolean foundFile = hasPermission && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!foundFile)
                                    {
                                        activity.cacheService.setItemSaved(uri, false);

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState queueStatus = cacheItem.state;
                                // Queued items are queued again while a network connection exists,
                                // but only if remote and not live; PLAYING or STREAMING records
                                // for rows other than the service's current track are set to
                                // STOPPED.
                                if (hasNetworkConnection && queueStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem1.isRemote() && !audioItem1.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(audioItem1.uri);
                                    }
                                }
                                else if (queueStatus == CacheItem.CacheState.PLAYING ||
                                        queueStatus == CacheItem.CacheState.STREAMING)
                                {
                                    if (!handleServiceTrack || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            //entries for downloading and playing audioItems don't have table record entries
                            //handle separately
                            if (handleServiceTrack && isCurrentTrack)
                            {
                                CacheItem.CacheState status = null;
                                if (activity.audioService.isPlaying())
                                {
                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null)
                                {
                                    activity.cacheService.setItemStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file existence is reconciled; continue skips rows
                    // whose saved file is still present.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (!cacheItem.saved)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean foundFile = hasPermission && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (foundFile)
                                        {
                                            activity.cacheService.setItemSaved(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                                else
                                {
                                    boolean foundFile = hasPermission && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (foundFile)
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemSaved(uri, false);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled and changed at least one record.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
