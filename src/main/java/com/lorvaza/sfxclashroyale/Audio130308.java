/*
 * Runs one soundboard screen. It shows a list of audio tracks, plays them through a bound
 * SoundboardService, and lets the user set a row as ringtone, notification or alarm sound. The
 * playlist is built in two ways. A plain one is built at once from resource arrays. An expandable
 * one is loaded or expanded by the Audio130308_PlaylistManager service, which hands it back
 * through its static current playlist and a local broadcast. On that broadcast the activity adopts
 * the playlist, pushes it to the audio service and redraws the list. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so every callback that touches the
 * service or the views assumes it runs between those two calls. Track-info lookups run as
 * background tasks behind a managed progress dialog, and their results are kept in fields so the
 * info dialog survives recreation.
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

import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row taps from PlaylistAdapter arrive at onItemClick, and long presses arrive at
 * onCreateItemContextMenu, because refreshList passes this activity as both listeners when it
 * creates the adapter.
 */
public class Audio130308 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    /**
     * trackInfoScrollY is the vertical offset of the track-info scroll view, saved and restored
     * across recreation. appNameId stays at -1 until onCreate fills it with the default AppNames
     * index, which share messages use as a fallback.
     */
    int trackInfoScrollY, appNameId = -1;
    /**
     * Filled either by the TrackInfoListener in onPrepareDialog or by setStreamInfo, then read by
     * onPrepareDialog to populate the info dialog. All six are written to the saved state, so a
     * rotated screen can redraw the dialog without fetching again.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched. When it is non-null at save time, onCreate restores it,
     * and the managed progress dialog's onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose info fetch failed with error code -1 or -3. hasNewHtml compares
     * against it so that URL is not fetched again, and the dialog shows empty stream info instead.
     * It is volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the managed dialogs that are created through showDialog and torn down with
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    boolean showingTrackInfo;
    /**
     * playlistExpandable means the playlist comes from the manager service rather than being built
     * in place. configChanging is raised in onRetainCustomNonConfigurationInstance, so onDestroy
     * and onUserLeaveHint do not stop playback during a rotation. needRefreshAction decides
     * whether the refresh menu item exists. progressPending remembers a spinner request made
     * before that item was created.
     */
    private boolean playlistExpandable, autoPlayPending, configChanging, needRefreshAction, progressPending;
    private static boolean autoPlayEnabled = true;

    /**
     * Assigned in onServiceConnected. It is not cleared on unbind, only in onDestroy, so it may
     * still refer to the service while serviceBound is false.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * cacheBound and cacheService are set only by cacheConnection. Every cache action checks
     * cacheService for null and falls back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Cancelled and dropped in onStop so a background sync never outlives the started state.
     */
    private CacheSyncTask cacheSync;
    private Playlist playlist;
    private PlaylistLoader pendingLoadTask;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView, currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by setRepeatMode, so a new repeat message replaces the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Context-menu group (1 to 3) and row position waiting for a permission answer; -1 in both
     * means nothing is pending. toolbarColor is set from onToolbarSwatchReady.
     */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1, toolbarColor;
    private int noIndex = -536870913, noIndexAlt = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStarted stops onStart from binding
     * twice before the connection arrives. The enabled flags decide which context-menu entries are
     * added and acted on. shareActionVisible controls the share action in the options menu.
     */
    private boolean serviceBound = false, serviceStarted = false, ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = false, shareActionVisible = false, titleBlinkOn = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it
     * update dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is recorded in onCreate and compared in onPause to tell a rotation from
     * leaving the screen. autoPlayTrack holds the row index from the AutoPlayTrack extra, with -1
     * meaning none; refreshList or onServiceConnected consumes it once both a playlist and the
     * service exist.
     */
    private int displayRotation = -1, autoPlayTrack = -1;

    /* Activity lifecycle */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The recycler lookup below depends on the layout being in place once the base onCreate
        // has run.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio130308_activity_title);

        // initialize the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so item updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppNames.getDefaultIndex(this);

        // Restore from saved instance and/or intent (if available)
        boolean getTrackInfoTask;
        // Restores the track-info dialog state, any pending fetch, the status line and the
        // refresh-spinner flags from the previous instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was cut off. It forces the playlist load below
            // to use a maximum age of 0.
            getTrackInfoTask = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfoTask = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Row to start playing automatically. It is read on every creation, and refreshList or
            // the service connection clears it back to -1 after one attempt.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent; the result will still arrive through PlaylistManagerReceiver once onStart
        // registers it. Expandability is only worked out on a fresh start, because restored state
        // already carries it.
        if (Audio130308_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio130308_track_types, R.array.Audio130308_track_files);
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio130308_PlaylistManager.isExpanding(this)) startRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio130308_track_types,
                    R.array.Audio130308_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age passed to the manager is 0 while the info dialog is shown or a
                // fetch is pending, and otherwise one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = showingTrackInfo || getTrackInfoTask ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays
                // (files, titles, descriptions, types). It gets the same fixed id and current
                // repeat and shuffle modes as an expanded one, so isSamePlaylist can match it
                // against the service's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio130308/playlist_589630_617121_130308";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio130308_track_files, R.array.Audio130308_track_titles,
                        R.array.Audio130308_track_descriptions, R.array.Audio130308_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Stored for onPause, which stops playback only when the rotation has not changed.
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    public void onSaveInstanceState(final Bundle b) {
        super.onSaveInstanceState(b);
        // Written only when non-null; onCreate reads a missing key as null and starts no fetch.
        if (pendingItem != null) b.putParcelable("GettingTrackInfo", pendingItem);
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. It is also
        // copied into the field so a later onPrepareDialog in this instance uses the same value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                b.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
            }
        }
        b.putString("TrackInfoTitle", trackTitle);
        b.putString("TrackInfoAlbum", trackAlbum);
        b.putString("TrackInfoArtist", trackArtist);
        b.putString("TrackInfoYear", trackYear);
        b.putString("TrackInfoShoutcast", trackShoutcast);
        b.putString("TrackInfoDescription", trackDescription);
        b.putBoolean("StartProgressWhenActionReady", progressPending);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle. The play extra marks the player type as 1, the same
        // value every other path in this class writes to the service. onStop resets both flags so
        // the next onStart binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so there is exactly one registration per started period. All three go through
        // LocalBroadcastManager, so they only hear broadcasts sent within this app.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's load, save, expand and error results. PLAYLIST_NOT_LOADED
        // turns into an expansion, and LOADED or EXPANDED replace the playlist.
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to disk on every stop, unless the manager is
        // already saving or expanding, in which case no second request is sent on top of it.
        if (playlistExpandable && !Audio130308_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // serviceStarted is reset together with serviceBound so the next onStart binds again;
        // audioService itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again lazily by showStatusText and the receivers after the
        // screen comes back.
        titleView = null; seekBar = null;
        // Collapses the refresh spinner and clears progressPending, so a stale request does not
        // restart it when the menu is rebuilt.
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped when the activity is destroyed for good. During a rotation
        // configChanging is true and the music keeps going. Stopping is done by starting the
        // service with its own stop action rather than by a direct call.
        if (audioService != null && !configChanging && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        // Cancels any running info lookup so its listener does not fire into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable playlist screen comes back to the front, the manager's stored status
        // decides the next step: EXPANDED triggers a new expansion, and SAVED triggers a load with
        // a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio130308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A new instance created after a rotation records the new rotation in onCreate. Equal
        // values here therefore mean the screen is being left, not turned. For example, if the
        // activity was created at ROTATION_0 and is paused while still at ROTATION_0, the stop
        // action is sent; if it was turned to ROTATION_90 first, the rotations differ and playback
        // continues.
        if (audioService != null && audioService.isPlaying()) {
            // stop playback unless the screen was rotated
            final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // Saved on every pause so refreshList can scroll back to the same row.
        saveListPosition();

        // onRetainCustomNonConfigurationInstance runs between onStop and onDestroy, after this
        // reset. The flag is therefore true only during the teardown of a configuration change and
        // false again for the next pause.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint keep playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves on purpose, for example with the Home key; playback stops
        // unless a configuration change is under way.
        if (audioService != null && !configChanging && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    /* Event dispatchers/listeners */

    @Override
    public void onClick(final View v) {
        // Guard for calls without a view; the switch below relies on the view id.
        if (v == null) return;
        final int id = v.getId();

        // Play hands the current playlist to the service before starting it with the current index
        // (0 when there is no playlist), so the service plays what this screen shows. Nothing
        // happens until the service connection has set audioService.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                Analytics.logEvent("Soundboard", "Play", "Audio130308");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next are sent to the service.
            // Otherwise only the local selection moves and the list redraws to show it.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // the shuffle mode is fixed, so the indicator changes nothing
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows a toast
            // naming the new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without the recycler there is nothing to fill; it is looked up in onCreate.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // set up list view
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener. Later calls only swap in the new playlist, so the listeners stay in place.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio130308));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first fully visible row stored by saveListPosition, or row 0 when
        // nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay never interrupts other audio: it runs only when the service is stopped, or
        // paused on a different playlist. autoPlayTrack is cleared even when nothing plays. For
        // example, with AutoPlayTrack = 3 and a stopped service, row 3 starts; if the service is
        // paused on this same playlist, nothing plays and the index is dropped, so it will not
        // fire later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoplay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (canAutoplay) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoplay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (canAutoplay) playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored. When no row is fully visible the layout
            // manager returns NO_POSITION, which is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    // commit writes synchronously, so the value is on disk before the activity can
                    // be killed after onPause.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Maps the ringtone type values used by setRingtone (1 for ringtone, 2 for notification, 4 for
     * alarm) to display names. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private void setRingtone(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and for ringtones a phone-capable device. Each failure shows its own
        // toast. Only when all pass is the work handed to SetRingtoneService, which reports back
        // through the RINGTONE_SET and ERROR broadcasts.
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                // An invalid index yields null, which takes the "could not get selected item"
                // branch below.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the ringtone
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Publishes an empty skeleton playlist, carrying the fixed id, manual source, current
        // modes and class name, as the manager's current playlist. The manager service then
        // receives the resource array ids to fill it in and is told to save the result to the JSON
        // file. The finished playlist comes back through PLAYLIST_EXPANDED, and the refresh
        // spinner runs until then or until ERROR_EXPANDING.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio130308_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio130308/playlist_589630_617121_130308";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio130308_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio130308_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio130308_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio130308_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio130308_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio130308_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the JSON file, passing maxAge along. The answer is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an
        // expansion.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.LOAD", null,
                this, Audio130308_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio130308_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.SAVE", null, this,
                Audio130308_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio130308_playlist.json");
        // The manager takes the playlist to write from its static current playlist, so this one is
        // published before the save request is started.
        Audio130308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. Both OK and cancel clear
                // showingTrackInfo, so a rotation does not bring back a dismissed dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate dialog shown while info is fetched. Cancelling it aborts the task,
            // drops the pending item and removes the dialog, so the next showDialog builds a fresh
            // one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section hides its heading, divider and text together when its value is null or
        // empty. Only the title always shows, falling back to the "no title" string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts every time the progress dialog is prepared, including after
            // recreation when pendingItem came back from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, a URL that failed last time is not fetched again; the info
                // dialog shows at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showStreamInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error codes -1 and -3 record the URL in lastBadHtml, which
                                // hasNewHtml later checks.
                                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                pendingItem = item;
                // For files and remote tracks, the listener closes the progress dialog and copies
                // the found tags. The title falls back to the item's own title, the stream section
                // is blanked and the description comes from the item. It then shows the info
                // dialog scrolled to the top.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                                album = info != null ? info.album : null, year = info != null ? info.year : null;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackArtist = artist;
                        trackAlbum = album;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Bundled assets are opened from the playlist folder when one is set. For example,
                // folder "sounds" and uri "a.mp3" give the asset path "sounds/a.mp3"; with a null
                // or empty folder the uri is used unchanged.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // When the asset cannot be opened, the dialog shows only the item's title
                        // and description. The swap is posted so it runs after onPrepareDialog has
                        // returned, not while the progress dialog is still being prepared.
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setStreamInfo(item, TrackInfo2.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Any other item is read from its uri by StreamInfoTask, with the same listener as
                // assets.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a restore once the fetch had already finished:
            // the progress dialog is removed, after this prepare call returns.
            if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is shown always-visible only when shareActionVisible is set; otherwise
        // it is removed from the menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh action exists only for expandable playlists. If a spinner was requested
        // before the menu existed, it starts now that the item can show it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches the stored repeat mode; anything other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // The repeat mode lives in a preferences file shared under the SoundBoardActivity name,
        // key REPEAT_MODE, default OFF. valueOf throws IllegalArgumentException if the stored text
        // is not a RepeatMode name.
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) repeatMode =
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        // Used only when preferences are unavailable: the mode then comes from the playlist, then
        // the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle is fixed to SEQUENTIAL, and this value is stamped on every playlist the screen
        // builds or receives.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode is applied to the service and to the local playlist, then persisted, so
        // getRepeatMode returns it on the next start.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs =
                getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        // A null or empty message, as the options-menu path passes, changes the mode without a
        // toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Only shows that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // refreshList can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Soundboard", "Refresh", "Audio130308");
                consumed = true;
                break;
            // The repeat entries are consumed only when a playlist exists; otherwise they fall
            // through to the base handler.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // While the service is active, the message is built from its now-playing text,
                // unless that text is the "no track" placeholder, and a remote item's uri is
                // appended. For example, now-playing text "Intro" for a remote uri u gives the
                // listening_to text for "Intro" followed by a space and u. Otherwise the current
                // local row is described, and the app name is the last fallback.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            // Both shuffle entries fall through to the base handler because the shuffle mode is
            // fixed.
            case R.id.shuffle_mode_off:
                // the shuffle mode is fixed
                break;
            case R.id.shuffle_mode_on:
                // the shuffle mode is fixed
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                consumed = true;
                break;
            default: break;
        }
        // Anything left unconsumed goes to the base activity, which may handle shared items such
        // as navigation.
        if (!consumed) return super.onOptionsItemSelected(item);
        return true;
    }


    /* Service connections */

    private ServiceConnection audioConnection = new ServiceConnection() {
        // If the service already holds this same, non-empty playlist, the activity adopts the
        // service's instance so its current track and progress show in the list. Otherwise the
        // service receives this screen's playlist. In both cases service-side autoplay is turned
        // off, and the pending autoplay request is run here without the stopped-or-paused check
        // that refreshList applies.
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the running service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) adapter.setPlaylist(loadedPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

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

        // Only the flag is cleared. audioService keeps its value until onDestroy, so later calls
        // must still check the flag where binding matters.
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection the shared cache file is selected, and then mergeAndDelete is called
            // with this screen's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio130308_cache.dat");
        }

        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false; pendingLoadTask = null;
        }
    };

    /* Utilities */

    private boolean hasNewHtml(String html) {
        // A null URL counts as not new. Any other URL is new unless it equals the last one that
        // failed.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist is this screen's playlist as judged by
        // isSamePlaylist. Controls and receivers use it to decide whether service events belong to
        // this screen.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Turns a position into display text through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, with commas
     * between them. For example, title "Intro", artist "Band", album "Set" and no year give "Intro
     * (Band, Set)". Remote items also get their uri appended. Without a title the uri alone is
     * used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean includeArtist = artist != null && artist.length() > 0,
                        includeAlbum = album != null && album.length() > 0,
                        includeYear = year != null && year.length() > 0;
                if (includeArtist || includeAlbum || includeYear) {
                    s += " (";
                    if (includeArtist) {
                        s += artist;
                        if (includeAlbum) s += ", " + album;
                        if (includeYear) s += ", " + year;
                    } else if (includeAlbum) {
                        s += album;
                        if (includeYear) s += ", " + year;
                    } else if (includeYear) s += year;
                    s += ")";
                }
                trackDesc = item.isRemote() ? (s.length() > 0 ? s + " " : s) + item.uri : s;
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) trackDesc = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    private void setStreamInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Stream info counts as real only when it is not the object returned by
        // TrackInfo2.empty(), compared by reference. Then the title becomes the item title, a
        // blank line and the song title, and the stream section lists online status, current and
        // unique listeners, peak, maximum and bitrate on separate lines.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Streams carry no tag data, so these fields are blanked to keep onPrepareDialog from
        // showing values left over from a previous track.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the fetch state at once. The dialog swap is then posted to the main-thread
        // handler, because removeDialog and showDialog must run there.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as phone-capable. Only a PHONE_TYPE_NONE device,
        // such as a Wi-Fi-only tablet, returns false and blocks setting a ringtone.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the loaded playlist to the audio service, keeping the track that is currently selected there.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The receivers assign the new playlist to the field before calling this, so the
                // service's copy is compared against the new playlist. When they differ, a
                // different playlist id means the service keeps what it has and nothing is handed
                // over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) return;
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The service's old index is kept only if it still points at the item being
                    // played. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by uri. For example, if rows were reordered so the playing
                    // item moved from 5 to 7, indexOf returns 7.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes over the service's playback position, so swapping
                // playlists does not reset progress.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String type = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist. Position updates look
            // the seek bar up again after onStop clears it.
            if (!isPlayingPlaylist()) return;
            // A state change only redraws the list, so each row can show the service's new state.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(type)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(type)) {
                // The seek bar and time view are looked up again whenever onStop has cleared them.
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(formatTime(seekPos));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(type)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(type)) {
                // Error text goes through showStatusText, which also stores it in statusText so it
                // is restored after recreation.
                final String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null) showStatusText(message);
            }
        }
    }

    /**
     * Expands the refresh action into its progress view. If the menu has not been built yet,
     * progressPending records the request, and onCreateOptionsMenu honours it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        progressPending = refreshItem == null;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    private void showStatusText(String text) {
        // Stored first so the text survives recreation even when the title view cannot be found
        // yet.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void playTrack(int index) {
        // The selection moves first so the adapter and the service agree on the current row. Items
        // are looked up through the adapter, and a row the adapter does not return plays nothing.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Play sends the row index to the service. titleView is reset so the next status
                // update looks the view up again.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // After onStop unbinds, audioService may still be set. In that case the play
                // intent is reused to bind again.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setSoundWithPermission(int soundType, int index) {
        // The group and row are remembered before any permission request, because the answer
        // arrives later in onRequestPermissionsResult or in a dialog callback.
        pendingPermissionGroup = soundType; pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // first. OK asks for storage access with the group number as request code; any other
            // button clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio130308.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1; pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1; pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The request code is the group number (1 to 3), which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // menu groups 1, 2 and 3 map to ringtone, notification and alarm sound types
            switch (soundType) {
                // Group 3 maps to ringtone type 4, the alarm value getSoundTypeName accepts.
                case 1: setRingtone(index, 1); break;
                case 2: setRingtone(index, 2); break;
                case 3: setRingtone(index, 4); break;
                default: break;
            }
            pendingPermissionGroup = -1; pendingPermissionItem = -1;
        }
    }

    private void requestSettingsPermission(int soundType, int index) {
        // Android 6 and later require the system write-settings grant before a sound can be set.
        // This asks for it with a confirm dialog and, on OK, opens the system screen for this
        // package with request code 50.
        pendingPermissionGroup = soundType; pendingPermissionItem = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionGroup = -1; pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1; pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Back from the write-settings screen: if the grant is now present, the remembered
            // action goes on to the storage-permission check. Otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    setSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
            } else pendingPermissionGroup = pendingPermissionItem = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups, mapped to ringtone types 1, 2 and 4. A
        // denial does nothing, and the pending action is cleared in every case afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionGroup = pendingPermissionItem = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell OK from Cancel by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before Android 6 (API 23) the settings grant is given at install time, so true is
        // returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /* Handlers */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, which makes it blink
            // while a timer drives this runnable.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time view. -1 means no position yet, and
     * the time shows 0:00. While the service is playing, the runnable schedules itself again every
     * 1000 ms on the seek bar; it stops once playback stops or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(formatTime(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String type = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(type)) {
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(type)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String type = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or is on the old one, and in that case the service is moved onto the
                // new instance below.
                final boolean playOld = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and stamped on the loaded playlist, so the
                // file's own modes never override the user's setting.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio130308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load the playlist is saved again through the manager. The expansion
                    // path skips this because its request already asked to save after expanding.
                    savePlaylist();
                    if (playOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(type)) {
                // A load that produced nothing falls back to rebuilding the playlist from
                // resources.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(type)) {
                final boolean playOld = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio130308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops once the expansion result arrives, even when the manager has
                // no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(type)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.ERROR".equals(type)) {
                // The status text is converted with valueOf, which throws on an unknown name. Only
                // an expansion error needs action here, which is stopping the spinner.
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: stopRefreshProgress(); break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: break;
                    }
                }
            }
        }
    }

    /* Context menu */

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Every entry uses the action as its group and the row position as its item id, so
        // onContextItemSelected reads the row back from getItemId. The ringtone entry also needs a
        // phone-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) menu.setHeaderTitle(item.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final int groupId = item.getGroupId();

        // Entries without a row id go straight to the base handler.
        if (itemId == -1) return super.onContextItemSelected(item);

        switch (groupId) {
            // Groups 1 to 3 first check the system write-settings grant and then go through the
            // storage-permission flow before setRingtone runs.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(1, itemId);
                    else requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(2, itemId);
                    else requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(3, itemId);
                    else requestSettingsPermission(3, itemId);
                }
                break;
            case 4:
                // Shares a description of the chosen row as plain text, or shows a toast when the
                // playlist or item is missing.
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6:
                // get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and items that cannot be cached are skipped. The play intent
                    // targets this row on this playlist and carries a pending load intent for the
                    // playlist file, so the track can start once the download finishes.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio130308_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent =
                                Audio130308_PlaylistManager.createLoadIntent(this, "Audio130308_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes. Two
                        // intents that differ only in extras would otherwise resolve to the same
                        // PendingIntent and overwrite each other.
                        final PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        final PendingIntent pIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise AudioCacheService is started with the uri, the autoplay
                            // flag and the play intent.
                            if (cacheService != null) {
                                // once download is complete, it will autoplay
                                cacheService.download(audioItem.uri, false, true, pIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                        audioItem.uri);
                                // once download is complete, it will autoplay
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                        pIntent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Soundboard", "Play", "Audio130308");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12: // download without playing
                // Same cacheability checks as the download-and-play entry, but the download is
                // only queued, with no play intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the entry falls through and
                // still reports the menu item as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen row.
                playTrack(itemId);
                Analytics.logEvent("Soundboard", "Play", "Audio130308");
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause (group 16) and stop (group 17) act only when the chosen row is the
                    // current track of the playlist the service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // On the current track, the player seeks to 0 and the cached progress is
                    // cleared when the cache is bound. Other rows can only be reset through the
                    // bound cache. The list redraws only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache deletes the file directly; otherwise AudioCacheService is
                        // started with the delete action and the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles every row's cache entry with the files on disk and the service's playback state,
     * off the main thread. The activity field must be set before execute, because doInBackground
     * reads its playlist, cache service and audio service without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio130308 activity;

        @Override
        protected Object doInBackground(final Object... args) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Files are checked only on Wi-Fi, and queued downloads are restarted only while
                // connected.
                boolean checkDownloadedComplete = NetworkState.isWifi(),
                        updateQueued = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, so no row
                    // counts as the current one.
                    AudioItem currentItem = isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An item stays marked saved only while on Wi-Fi and its
                                // named file exists. Off Wi-Fi, every saved item is
                                // unmarked.
                                if (cacheItem.saved) {
                                    if (!(checkDownloadedComplete && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists())) {
                                        activity.cacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkDownloadedComplete && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists())
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // The state is taken from the entry read before the updates above.
                                // An entry just reset from DOWNLOADED to NONE is therefore still
                                // seen as DOWNLOADED here and matches neither branch below.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (updateQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update as "playing now"
                            if (isPlayingPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        activity.cacheService.setItemStatus(url,
                                            activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded reconciliation runs;
                    // playback marks are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (!(checkDownloadedComplete && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists())) {
                                        activity.cacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkDownloadedComplete && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists())
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // true whenever any entry changed, which tells onPostExecute to redraw the list.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(final Object o) {
            Boolean result = (Boolean) o;
            // The redraw is skipped after cancellation, so a sync cut short in onStop does not
            // touch the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);
        Analytics.logEvent("Soundboard", "Play", "Audio130308");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio130308_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // An opaque white primary (0xffffffff) leaves the stored toolbar color unchanged.
        if (primary != 0xffffffff) toolbarColor = primary;
    }

}
