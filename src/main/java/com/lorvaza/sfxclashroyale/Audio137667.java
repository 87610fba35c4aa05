/*
 * Runs a soundboard screen that shows a list of audio tracks, plays them through a bound audio
 * service, and can make a track the phone's ringtone, notification or alarm sound. The list is
 * either built at once from four resource arrays or, when it is expandable, obtained from a
 * playlist manager service. That service loads, expands or saves a JSON file and answers through
 * local broadcasts, after which the activity swaps in the new list and hands it to the audio
 * service. Playback commands go out as intents addressed to the audio service's class, and its
 * broadcasts update the list rows, seek bar and status line. onStart binds and registers receivers
 * and onStop undoes both. Playback is stopped when the user leaves the screen but kept across a
 * rotation. The track info and progress dialogs survive recreation through the saved instance
 * state.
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
 * The activity owns the playlist, both service connections and three broadcast receivers. It is
 * also the adapter's click and context-menu listener, so a row tap arrives in onItemClick and a
 * long press in onCreateItemContextMenu.
 */
public class Audio137667 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes 1 to 3 name the sound type the user picked. The same values are stored in
     * pendingRequestCode, passed to requestPermissions, and matched again in
     * onRequestPermissionsResult to choose the RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog and onCreateDialog. They are a separate numbering from the request
     * codes, so sharing the value 2 with REQUEST_SET_NOTIFICATION_SOUND causes no conflict.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The list on screen. It is replaced whole when a loaded or expanded list is broadcast. In
     * onServiceConnected it is swapped for the service's own instance when both describe the same
     * list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Request code and track index held across the permission dialogs and the settings screen. A
     * value of -1 in either means nothing is pending. Every completion, refusal or cancel path
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences. The intents built in this class pass player
     * type 1 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private PlaylistLoader mediaLoader;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only when the connection callback fires. serviceStartRequested stops
     * onStart from issuing a second bindService while a bind is still in flight. onStop clears
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Auto-play requests are consumed once, by onServiceConnected or refreshPlaylistView,
     * whichever first runs with both a playlist and a bound service. autoPlayTrackIndex comes from
     * the launching intent's "AutoPlayTrack" extra, where -1 means none.
     */
    private boolean autoPlayPending;
    private String statusText;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private int autoPlayTrackIndex = -1;
    private boolean playlistExpandable;
    /**
     * playlistExpandable marks a list that comes from the playlist manager. needRefreshAction
     * decides whether the refresh menu item is kept. Both are written to the saved state and read
     * back in onCreate.
     */
    private boolean needRefreshAction;
    private int defaultFlagsW = -536870913;
    private int defaultFlagsX = -536870913;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause. While it is
     * true, onUserLeaveHint and onDestroy do not send a stop command.
     */
    private boolean configChanging;
    /**
     * Screen rotation sampled once in onCreate. onPause compares the current rotation with it to
     * tell a rotation from a real departure.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    private boolean titleBlinkVisible = false;
    int appNameId = -1;
    /**
     * Remembers a spinner request made before the options menu, and so refreshMenuItem, existed.
     * It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo strings are the content of the info dialog. They are
     * saved and restored, so the dialog can come back after recreation with the same text.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is parceled into the
     * saved state under "GettingTrackInfo" so a recreated activity knows which item to fetch
     * again.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY; // remember scroll position of dialog text between orientation changes
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created while the activity object is constructed, so runnables posted here run on the
     * activity's thread. Task callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();
    private Audio137667.CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so that a write made on another thread, such as from a task callback, is
     * seen by reads elsewhere. It is saved under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs each time the menu is about to show, so the checked repeat item follows the stored mode
     * even after it was changed from the repeat indicator. For example, a stored ALL_TRACKS checks
     * repeat_mode_all, and OFF leaves the default repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        break;
                }

                MenuItem checkItem = subMenu.findItem(checkItemId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop do nothing while the audio service
     * is not yet bound.
     */
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    // The service gets the displayed list first, so the TRACK_INDEX extra refers
                    // to positions in this list. With no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    // The command travels through startService with the service's own action
                    // string and class rather than through the binder. It is therefore delivered
                    // like any other start request to the service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, sc, cls);
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    Analytics.logEvent("Soundboard", "Play", "Audio137667");
                }
            }
            else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, sc, cls);
                    startService(intent);
                }
            }
            else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
                    startService(intent);
                }
            }
            else if (controlId == R.id.prev) {
                // When the service holds this list, the service moves the track itself. Otherwise
                // only the local selection moves and the whole list is redrawn so the highlight
                // follows. With no playlist a toast is shown instead.
                if (isPlayingPlaylist()) {
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getPreviousAction(), null, sc, cls);
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null, sc, cls);
                    startService(intent);
                }
                else if (playlist != null) {
                    // Same local fallback as previous, with the advance marked as MANUAL.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String text;

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(com.lorvaza.sfxclashroyale.R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(com.lorvaza.sfxclashroyale.R.string.audio_shuffle_is_off);
                }
            }
            else if (controlId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. Each step stores the mode and toasts its message through setRepeatMode.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.lorvaza.sfxclashroyale.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.lorvaza.sfxclashroyale.R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.lorvaza.sfxclashroyale.R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the activity is being recreated for a configuration change. The flag set here
     * lets onDestroy leave playback running for the replacement instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. A renamed key must change in both
        // places, or the value comes back as null, false or 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog is showing. Otherwise no
        // "TrackInfoScrollY" entry is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A user-initiated departure, such as pressing Home, stops playback unless a configuration
     * change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Context sc = this;
                Class<? extends AudioService> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
                startService(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops when the activity pauses in the same rotation it was created in. A
        // different rotation means a rotation is happening, so playback goes on. For example, a
        // screen created at ROTATION_0 and left while still at ROTATION_0 sends stop. Turning it
        // to ROTATION_90 gives a mismatch and no stop.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Object service = getSystemService(WINDOW_SERVICE);
                WindowManager wm = service instanceof WindowManager ? (WindowManager) service : null;
                Display display = wm != null ? wm.getDefaultDisplay() : null;

                if (display != null) {
                    int rotation = display.getRotation();

                    if (this.displayRotation == rotation) {
                        Context sc = this;
                        Class<? extends AudioService> cls = audioService.getClass();
                        Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
                        startService(intent);
                    }
                }
            }
        }

        // The scroll position is stored on every pause so refreshPlaylistView can return to it.
        // configChanging is cleared afterwards.
        saveScrollPosition();
        this.configChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses BIND_AUTO_CREATE, so the service is created if needed. audioService is
        // filled in later by the connection callback and can still be null right after onStart
        // returns.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field. This keeps one registration per start and stop
        // cycle. LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These action names match the manager actions this class sends in savePlaylist,
            // loadPlaylistIfStale and expandPlaylist. Their replies come back here.
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list involves the playlist manager, so nothing happens otherwise.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio137667_PlaylistManager.readStatus(this);

            // If the stored status is EXPANDED, the list is expanded again and the return skips
            // the load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // A SAVED status leads to a reload of the file only if it is older than 86,400,000 ms,
            // which is 24 hours.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is written back on every stop, unless the manager is already saving or
        // expanding, so no second job is started over the same file.
        if (playlistExpandable) {
            if (!Audio137667_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the cache sync. Its loops check isCancelled on every item, and
        // the redraw in onPostExecute is skipped once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The cached view references are dropped here. The receivers, progressRunnable and
        // setStatusText look them up by id again when they need them.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Leaving for good stops playback. During a configuration change configChanging is set and
        // playback continues.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Context sc = this;
            Class<? extends AudioService> cls = audioService.getClass();
            Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
            startService(intent);
        }

        // Any running info fetch is cancelled and the pending item dropped before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The Playlist object goes to the manager through a static setter, not inside the intent. It
     * is set before startService so it is in place when the SAVE request for
     * "Audio137667_playlist.json" is handled.
     */
    private void savePlaylist() {
        Context sc = this;
        Class<? extends Audio137667_PlaylistManager> cls = Audio137667_PlaylistManager.class;
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.SAVE", null, sc, cls);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137667" + "_playlist.json");
        Audio137667_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, the
     * request is only recorded, and onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Asks the manager to load the saved list if it is within maxAgeMillis. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and NOT_LOADED leads
     * to a fresh expand.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Context sc = this;
        Class<? extends Audio137667_PlaylistManager> cls = Audio137667_PlaylistManager.class;
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.LOAD", null, sc, cls);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137667" + "_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending flag is cleared even when there is no menu item to collapse, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The value goes to this activity's private
     * preferences, and commit writes it synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    //
    // Dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog is called. trackInfoView is
        // kept so onPrepareDialog and onSaveInstanceState can reach the dialog's children.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.lorvaza.sfxclashroyale.R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.lorvaza.sfxclashroyale.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog with OK or cancel clears showingTrackInfo, so
                                // it is not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.lorvaza.sfxclashroyale.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item. Removing
                // the dialog makes the next showDialog build a fresh one. If no task is running,
                // the cancel does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTv = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.title_text);

                if (titleTv != null) {
                    // An empty or null title falls back to the track_has_no_title string. For
                    // example, trackInfoTitle "" shows that string, while "Horn" shows "Horn".
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(com.lorvaza.sfxclashroyale.R.string.track_has_no_title);
                    titleTv.setText(title);
                }

                // artist
                View labelArtist = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_line);
                TextView textArtist = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_text);

                // Each of the five sections (artist, album, year, status and description) shows
                // its heading, divider and text together when the value is non-empty. All three
                // are set to GONE otherwise, so a missing value leaves no empty block in the
                // layout.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.VISIBLE);
                    }

                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.VISIBLE);
                    }

                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.GONE);
                    }

                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.GONE);
                    }

                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }

                // album
                View labelAlbum = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_line);
                TextView textAlbum = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.VISIBLE);
                    }

                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.VISIBLE);
                    }

                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.GONE);
                    }

                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.GONE);
                    }

                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }

                // year
                View labelYear = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_heading);
                View lineYear = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_line);
                TextView textYear = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.VISIBLE);
                    }

                    if (lineYear != null) {
                        lineYear.setVisibility(View.VISIBLE);
                    }

                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.GONE);
                    }

                    if (lineYear != null) {
                        lineYear.setVisibility(View.GONE);
                    }

                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                View shoutcastLabel = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description
                View labelDescription = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_line);
                TextView textDescription = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.VISIBLE);
                    }

                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.VISIBLE);
                    }

                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        // The saved scroll offset is re-applied to the dialog's scroll view.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. ScrollView clamps scrollTo to its child's current height, so
                            // scrolling earlier could stop short.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.GONE);
                    }

                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.GONE);
                    }

                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Because pendingTrackItem is saved and restored, preparing this dialog again after
            // recreation fetches for the same item.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // For a live stream, server status is fetched only when isNewErrorHtml accepts the
                // URI. Otherwise the info dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    boolean newError = isNewErrorHtml(item.uri);

                    if (newError) {
                        pendingTrackItem = item;
                        StreamInfoTask2.DownloadListener callback =
                            new StreamInfoTask2.DownloadListener() {
                                public void onTrackInfo(final TrackInfo2 info) {
                                    onTrackInfoLoaded(item, info);
                                }

                                // A non-empty error response is kept in lastErrorHtml. The dialog
                                // still opens with empty info, so the user sees at least the item
                                // title.
                                public void onError(final String response, final int errorCode) {
                                    if (response != null && response.length() > 0) {
                                        lastErrorHtml = response;
                                    }

                                    onTrackInfoLoaded(item, TrackInfo2.empty());
                                }
                            };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        String path = item.uri;
                        task.execute(new String[] { path });
                    }
                    else {
                        onTrackInfoLoaded(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoListener listener =
                        new TrackInfoListener() {
                            // Task state is cleared as soon as the callback arrives, and the
                            // dialog changes are posted to the handler. Artist, album and year
                            // become "" when info is null. The status section is blanked because
                            // it applies only to streams.
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // The fetched title wins only when it is non-empty.
                                            // Otherwise the playlist item's own title is used.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                                ? info.title
                                                : item.title;
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                    // Non-asset items are read through StreamInfoTask from their URI. Asset items
                    // are opened through the AssetManager and their file descriptor is handed to
                    // AssetInfoTask.
                    if (!item.isAsset()) {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        String path = item.uri;
                        task.execute(new String[] { path });
                    }
                    else {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        String assetFilename = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;

                        // The playlist folder is prefixed when it is set. For example, folder
                        // "sounds" and uri "horn.ogg" open "sounds/horn.ogg", while an empty
                        // folder opens "horn.ogg".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetFilename = assetFolder + "/" + assetFilename;
                        }

                        try {
                            AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    //
    // Menus
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is pruned. Share stays only when shareMenuVisible is set, and refresh
        // only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.lorvaza.sfxclashroyale.R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(com.lorvaza.sfxclashroyale.R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.lorvaza.sfxclashroyale.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.lorvaza.sfxclashroyale.R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action exists. When it is null,
        // startRefreshSpinner just records a pending request.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.lorvaza.sfxclashroyale.R.id.refresh);

            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (this.refreshSpinnerPending) {
                startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(com.lorvaza.sfxclashroyale.R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items not marked handled fall through to the base class. The repeat items count as handled
     * only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == com.lorvaza.sfxclashroyale.R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.repeat_mode_off) {
            // Menu choices pass null text, so setRepeatMode stores the mode without showing a
            // toast.
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                handled = true;
            }
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                handled = true;
            }
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                handled = true;
            }
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.stop) {
            if (audioService != null) {
                Context sc = this;
                Class<? extends AudioService> cls = audioService.getClass();
                Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
                startService(intent);
            }

            handled = true;
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Soundboard", "Refresh", "Audio137667");

            handled = true;
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.share) {
            // Builds the share text from whichever source is active. For example, with the service
            // active, now-playing text "Horn" and a shareable current item at URI u, the result is
            // the listening_to text for "Horn" followed by a space and u.
            String text = "";

            // The service's own now-playing text is used unless it equals the no_track string.
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (!nowPlaying.equals(getString(com.lorvaza.sfxclashroyale.R.string.no_track))) {
                        text = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, nowPlaying);
                    }
                }

                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += nowPlayingItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without an active service, the text comes from the playlist's current item via
                // getNowPlayingText.
                AudioItem nowPlayingItem = playlist.getCurrentItem();
                text = getNowPlayingText(nowPlayingItem);
            }

            // If every source gave nothing, the text falls back to the listening_to message with
            // the app's name.
            if (text.length() == 0) {
                String appName = AppNames.getName(this, appNameId);
                text = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        }
        else if (id == com.lorvaza.sfxclashroyale.R.id.goto_current_track) {
            // This item is answered with the no_current_track toast in every case.
            Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The context item's id carries the track index, because onCreateItemContextMenu adds entries
     * as menu.add(group, index, ...). The group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean pending;

        // An id of -1 goes straight to the base class. Recognised groups return true even when
        // their condition blocks the action.
        if (id != -1) {
            int groupId = item.getGroupId();

            // Group 6 shows track info. The item is stored first, then the progress dialog is
            // shown, and its onPrepareDialog starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        final boolean isLive = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            else if (groupId == 1) {
                // Setting a ringtone runs a two-step permission chain: write-settings access (API
                // 23 and up), then external storage. Both paths end in setItemAsSound. Groups 2
                // and 3 follow the same pattern with their own request codes.
                if (ringtoneAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                        return true;
                    }
                    else {
                        ensureStoragePermissionAndSet(REQUEST_SET_RINGTONE, id);
                        return true;
                    }
                }
            }
            else if (groupId == 2) {
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                        return true;
                    }
                    else {
                        ensureStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, id);
                        return true;
                    }
                }
            }
            else if (groupId == 3) {
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                        return true;
                    }
                    else {
                        ensureStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, id);
                        return true;
                    }
                }
            }
            else if (groupId == 4) {
                // Sharing a single row uses that item's getNowPlayingText, with the app-name
                // fallback when the text is empty. A missing item or playlist gives a toast.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                String appName = AppNames.getName(this, appNameId);
                                text = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            else if (groupId == 11) { // PLAY ITEM
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Group 11 plays only remote items that are not live streams; other items
                        // fall through to return true.
                        boolean canPlay = audioItem.isRemote() && !audioItem.type.isLiveStream();

                        if (canPlay) {
                            // A fresh request code keeps this PendingIntent distinct.
                            // PendingIntent.getService ignores extras when matching, so reusing a
                            // code with an equal intent and flags 0 would return the existing
                            // PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = this.playlist;
                            String title = audioItem.title;

                            Context sc = this;
                            Class<? extends AudioService> playCls = AudioService.class;
                            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, sc, playCls);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", cachePlaylist.id);
                            }

                            String playlistManagerPrefix = Audio137667_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }

                            // A second PendingIntent, for reloading the playlist file, rides
                            // inside the play intent under PLAYLIST_LOAD_INTENT and gets its own
                            // request code for the same reason.
                            Intent autoPlayIntent = Audio137667_PlaylistManager.createLoadIntent(sc, "Audio137667" + "_playlist.json");
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(sc, RequestCodes.next(), autoPlayIntent, 0);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", autoPlayPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(sc, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // The download with auto-play goes directly to the bound cache
                                // service when there is one. Otherwise a DOWNLOAD intent carrying
                                // the same PendingIntent starts the cache service.
                                AudioCacheService cacheService = audioCacheService;

                                if (cacheService != null) {
                                    String url = audioItem.uri;
                                    cacheService.download(url,false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String url = audioItem.uri;
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            Analytics.logEvent("Soundboard", "Play", "Audio137667");
                            return true;
                        }
                    }
                }
            }
            else if (groupId == 12) { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Downloads are queued only for remote, non-live items. Without a bound
                        // cache service, a DOWNLOAD intent with AUTOPLAY false is sent instead.
                        boolean canDownload = audioItem.isRemote() && !audioItem.type.isLiveStream();

                        if (canDownload) {
                            if (audioCacheService != null) {
                                String url = audioItem.uri;
                                audioCacheService.queueDownload(url);
                                return true;
                            }
                            else { // cache service not bound
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
            }
            else if (groupId == 13) { // Cancel Download
                // Cancelling a download needs the bound cache service. Without it the item is left
                // alone and the method still returns true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                        return true;
                    }
                }
            }
            else if (groupId == 14) {
                // Groups 14 and 15 both play the track at the item index.
                playTrack(id);
                Analytics.logEvent("Soundboard", "Play", "Audio137667");
                return true;
            }
            else if (groupId == 15) {
                playTrack(id);
                Analytics.logEvent("Soundboard", "Play", "Audio137667");
                return true;
            }
            else if (groupId == 16) { // Pause
                // Pause and stop act only when the service holds this list and the item is its
                // current track. Auto-play is switched off before the command is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, sc, cls);
                    startService(intent);
                    return true;
                }
            }
            else if (groupId == 17) { // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Context sc = this;
                    Class<? extends AudioService> cls = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, sc, cls);
                    startService(intent);
                    return true;
                }
            }
            else if (groupId == 18) { // Resume
                // Group 18 restarts an item's progress. If it is the service's current track,
                // playback seeks to 0 and the cached progress is reset. Otherwise only the cached
                // progress is reset, and that needs a bound cache service. The list is redrawn
                // whenever something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        AudioCacheService cacheService = audioCacheService;

                        if (cacheService != null) {
                            String url = playlist.getUri(id);
                            cacheService.setItemProgress(url, 0);
                        }

                        pending = true;
                    }
                    else if (audioCacheService != null) {
                        String url = playlist.getUri(id);
                        audioCacheService.setItemProgress(url, 0);
                        pending = true;
                    }
                    else {
                        pending = false;
                    }

                    if (pending) {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            else if (groupId == 19) {
                // Group 19 deletes the cached file, through the bound cache service if there is
                // one, or else with a DELETE intent to the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;

                        if (cacheService != null) {
                            String url = audioItem.uri;
                            cacheService.deleteCachedFile(url);
                        }
                        else {
                            Context app = getApplicationContext();
                            Class<?> cls = AudioCacheService.class;
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, app, cls);
                            String url = audioItem.uri;
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", url);
                            startService(intent);
                        }

                        return true;
                    }
                }
            }
            else {
                // Unrecognised groups are passed to the base class.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Are we reasonably sure we are playing the playlist shown in the list?
     */
    private boolean isPlayingPlaylist() {
        // Compares the lists only. It says nothing about whether audio is actually playing or
        // paused.
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //
    // Ringtone
    //

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings permission is granted at install, so true is
        // returned. From API 23 on, the user must allow it on a system screen, and
        // Settings.System.canWrite reports the result.
        int age = Build.VERSION.SDK_INT;
        return age < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks for confirmation. Confirming opens the system
     * write-settings screen for this package and comes back with code 50; declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;

        showConfirmDialog(getString(com.lorvaza.sfxclashroyale.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this app's package literally and has to match
                            // the installed package for the settings screen to open the right
                            // entry.
                            Uri packageUri = Uri.parse("package:com.lorvaza.sfxclashroyale");
                            permissionIntent.setData(packageUri);
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * The settings screen does not report the user's choice, so resultCode is ignored and canWrite
     * is checked again.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                // With access granted and a request still pending, the flow continues with the
                // storage permission step.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    ensureStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // File save permission
    //

    private void ensureStoragePermissionAndSet(int type, int itemIndex) {
        // The pending pair is recorded first, because the permission dialog and
        // onRequestPermissionsResult read pendingItemIndex later.
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, an explanation dialog comes first and the request follows
            // on OK. The request code equals the sound type, so onRequestPermissionsResult can map
            // it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.lorvaza.sfxclashroyale.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio137667.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;

                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                // Without a need for explanation, the permission is requested directly with the
                // sound type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }
        else {
            // With storage already granted, the sound is set at once and the pending pair is
            // cleared.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE. Back or tapping outside fires the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the first result is checked because exactly one permission was requested. An empty
     * grantResults, as when the request is interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handed to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137667_activity_title);
    }

    /**
     * Devices without telephony report PHONE_TYPE_NONE, so false is returned. If the system
     * service is not a TelephonyManager, true is kept.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        Object telephonyService = getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyService instanceof TelephonyManager) {
            TelephonyManager manager = (TelephonyManager) telephonyService;
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone when a ringtone is wanted. Only then is SetRingtoneService started with the
     * item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean available = "mounted".equals(Environment.getExternalStorageState());
        // The type name is resolved before any check. A type other than the three RingtoneManager
        // constants therefore throws here, before any toast.
        String typeName = getSoundTypeName(type);

        if (available) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    boolean isPhone = isPhoneAvailable();

                    // Each failed check shows its own toast, and the live-stream and no-storage
                    // messages include the type name.
                    if (live) {
                        Toast.makeText(this, getString(com.lorvaza.sfxclashroyale.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Context sc = this;
                        Class<?> cls = SetRingtoneService.class;
                        Intent intent = new Intent(sc, cls);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(com.lorvaza.sfxclashroyale.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string, for example TYPE_ALARM to alarm_sound.
     */
    private String getSoundTypeName(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = com.lorvaza.sfxclashroyale.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = com.lorvaza.sfxclashroyale.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = com.lorvaza.sfxclashroyale.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context sc, Intent intent) {

        }
    }

    /**
     * Receives the playlist manager's replies, which arrive on the main thread through
     * LocalBroadcastManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context sc, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean isCurrentPlaylist = false;

            // A loaded list replaces the one on screen.
            if (playlistLoaded) {
                boolean isAudioServiceRunning = audioService != null;

                if (isAudioServiceRunning) {
                    // Whether the service follows this screen is decided before the list is
                    // replaced, by comparing the service's list with the old displayed list. A
                    // service with no list also counts.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                // The current repeat and shuffle modes are carried onto the new list, so it takes
                // the user's settings rather than the ones it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio137667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated first, then the view is redrawn, and finally the list
                    // is saved back to the file.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // The new list is handed to the service again only when the earlier check
                    // found the service following this screen.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, the list is rebuilt from resources through
                // expandPlaylist.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case mirrors the loaded case but does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isAudioServiceRunning = audioService != null;
                if (isAudioServiceRunning) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio137667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion is what started the spinner, so it ends here.
                stopRefreshSpinner();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                // visible effect: it stops the spinner.
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // The service's current list is examined before anything is replaced.
                Playlist.prepare();

                // When the service's list does not match the displayed one, a different list
                // leaves the service untouched through the early return. The same list in a
                // different form has its current track carried across.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own current index is trusted only if it is set and the
                    // item at that index is the one the service is playing.
                    int trackIndex = serviceList.getCurrentIndex();

                    // Otherwise the service's current item is looked up in the new list, first as
                    // an item and then by URI. For example, an index of -1 with a current item at
                    // "b.ogg" found at position 5 gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is invalid in the new list, such as -1 after a failed lookup,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback position is copied so the new list resumes at the same offset.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            // The new list reaches the service whether or not the service had one before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Builds share text from an item. For example, title "Horn", artist "", album "Pack" and year
     * "Two" give "Horn (Pack, Two)". A shareable item gets " " plus its URI appended, and an item
     * without a title gives its URI alone. The result is always wrapped in the listening_to
     * format, even when it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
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

                // Only the parts that are present are joined with ", " inside the parentheses.
                // With no artist, album or year the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, text);

        return text;
    }

    /**
     * Receives the audio service's broadcasts and updates this screen's views from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context sc, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds the list shown here.
            boolean isCurrentPlaylist = isPlayingPlaylist();

            if (!isCurrentPlaylist) {
                return;
            }

            if (!"com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar and currentTimeView are nulled in onStop, so they are looked up by
                    // id again on first use.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(com.lorvaza.sfxclashroyale.R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is absent, and TimeFormatter
                        // turns it into the time text.
                        int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String positionText = TimeFormatter.format(position);
                            currentTimeView.setText(positionText);
                        }
                    }
                }
                else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                }
                else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                }
                else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                    // A non-null error message is shown in the title line and saved as statusText.
                    String errorMessage
                        = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
            else {
                // On a state change the whole list is redrawn so every row reflects the new
                // playing state.
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView recyclerView = Audio137667.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context sc, Intent intent) {
            String action = intent.getAction();

            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Fills in audioService when the bind completes and reconciles the lists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's own ServiceBinder holding a serviceRef, which only works for
            // a service running in this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service gets the displayed list. If the service already holds the same
                // list, its instance is adopted, so the screen and the service share one object
                // and the same current index. A different list leaves both as they are.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    RecyclerView recyclerView = Audio137667.this.recyclerView;
                    PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending auto-play index wins over plain auto-play, which starts at track 0.
                // Both are consumed here.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset on disconnect.
            serviceBound = false;
        }
    };

    /**
     * Builds the list's shell (id, source, modes and class name) and places it with the manager.
     * The manager is then asked to fill it from the four resource arrays and save it. The spinner
     * runs until an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Context sc = getApplicationContext();
        Class<? extends Audio137667_PlaylistManager> cls = Audio137667_PlaylistManager.class;
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.EXPAND", null, sc, cls);

        // The id string is the same literal that onCreate uses when it builds the list directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137667/playlist_589630_617121_137667";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio137667_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137667_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137667_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137667_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137667_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137667" + "_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The selection moves even when playback cannot start. Playback needs the adapter to return an
     * item for the position and the service to be bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an adapter must already be installed by
        // refreshPlaylistView.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Context sc = this;
            Class<? extends AudioService> clazz = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, sc, clazz);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // When the service is not bound, the play intent itself is also used to bind.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is stored in statusText so it can be saved and restored with the activity state.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The first call installs a PlaylistAdapter with this screen's row layout. Later calls only
     * give the existing adapter the current list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView recyclerView = this.recyclerView;
            Context context = this;
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            Playlist playlist = this.playlist;
            int rowLayout = R.layout.audio_list_row_audio137667;
            recyclerView.setAdapter(new PlaylistAdapter(context, itemClickListener, contextMenuListener, playlist, rowLayout));
        }
        else {
            RecyclerView recyclerView = this.recyclerView;
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row stored by saveScrollPosition is restored, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The auto-play index is cleared whether or not playback actually started.
            if (autoPlayTrackIndex >= 0) {
                boolean overrideServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused while holding another list.
                boolean playTrack = audioService.isStopped() || audioService.isPaused() && !overrideServicePlaylist;

                if (playTrack) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean overrideServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playTrack = audioService.isStopped() || audioService.isPaused() && !overrideServicePlaylist;

                if (playTrack) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The mode is read from the shared preferences file
     * "com.lorvaza.sfxclashroyale.SoundBoardActivity" under the key "REPEAT_MODE", and defaults to
     * OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode;

        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name. setRepeatMode writes
            // only name() values.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode
            = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The mode is applied to the service, the list and the preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;

        if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
        }

        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * A negative position, such as an adapter's NO_POSITION, is ignored.
     */
    @Override // PlaylistAdapter.ItemClickListener
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        Analytics.logEvent("Soundboard", "Play", "Audio137667");
    }

    /**
     * Entries use group ids 1 to 4, which onContextItemSelected matches, and the track index as
     * the item id. Invalid indexes add nothing.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony.
                if (this.ringtoneAllowed && isPhoneAvailable()) {
                    menu.add(1, index, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, index, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, index, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, index, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the audio service's
     * state, on a background thread. It returns whether anything changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        private Audio137667 activity;

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (playlist != null && audioCacheService != null) {
                boolean onlineConnected = NetworkState.isWifi();
                boolean onlineWifi = NetworkState.isConnected();

                if (audioService != null) {
                    String theirPath;
                    boolean theirCached;
                    boolean theyAreCurrent;
                    CacheItem item;
                    boolean cacheExists;
                    CacheItem.CacheState state;
                    // The current item is taken from the service only when it holds this list.
                    // Otherwise AudioItem.empty() is used, so no row counts as current.
                    boolean overrideServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = overrideServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // isCancelled is checked on every item, so cancel(true) from onStop stops the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            theirPath = audioItem.uri;
                            theyAreCurrent = audioItem.isSameAs(currentItem);
                            theirCached = audioCacheService.hasItem(theirPath);

                            if (theirCached) {
                                item = audioCacheService.getCacheItem(theirPath);

                                // A saved item whose file is not found is marked unsaved. The file
                                // is checked only when onlineConnected is true; otherwise
                                // cacheExists stays false.
                                if (item.saved) {
                                    cacheExists = false;

                                    if (onlineConnected && audioCacheService != null) {
                                        String cacheFileName = item.fileName;

                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            String cacheFilePath = audioCacheService.getFilePath(cacheFileName);
                                            cacheExists = new File(cacheFilePath).exists();
                                        }
                                    }

                                    if (!cacheExists) { // didn't find cached file
                                        audioCacheService.setItemSaved(theirPath, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A downloaded but unsaved item becomes saved if its file
                                    // exists, or returns to NONE if it does not.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        cacheExists = false;

                                        if (onlineConnected && audioCacheService != null) {
                                            String fileName = item.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath = audioCacheService.getFilePath(fileName);
                                                cacheExists = new File(filePath).exists();
                                            }
                                        }

                                        if (cacheExists) {
                                            audioCacheService.setItemSaved(theirPath,true);
                                        }
                                        else {
                                            audioCacheService.setItemStatus(theirPath, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                state = item.state;

                                // Items left in QUEUED are queued again when the network check
                                // passes, but only for remote, non-live items.
                                if (onlineWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    if (!overrideServicePlaylist || !theyAreCurrent) {
                                        audioCacheService.setItemStatus(theirPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (overrideServicePlaylist && theyAreCurrent) {
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setItemStatus(theirPath, state);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setItemStatus(theirPath, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else { // no AudioService
                    // Without an audio service, only the file reconciliation runs and no play
                    // states are touched.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean cached = audioCacheService.hasItem(url);

                            if (cached) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.saved) {
                                    boolean cacheExists = false;

                                    if (onlineConnected && audioCacheService != null) {
                                        String fileName = cacheItem.fileName;

                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(fileName);
                                            cacheExists = new File(filePath).exists();
                                        }
                                    }

                                    if (!cacheExists) { // didn't find cached file
                                        audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;

                                        if (onlineConnected && audioCacheService != null) {
                                            String fileName = cacheItem.fileName;

                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath = audioCacheService.getFilePath(fileName);
                                                cacheExists = new File(filePath).exists();
                                            }
                                        }

                                        if (cacheExists) {
                                            audioCacheService.setItemSaved(url,true);
                                        }
                                        else {
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            // The change flag is boxed, because the raw AsyncTask signature returns Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground and skips the redraw when the task was
         * cancelled or nothing changed.
         */
        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView recyclerView = this.activity.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Clears the fetch state immediately. The dialog work is posted to the handler.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String status1 = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description;
                    String newline = System.getProperty("line.separator");

                    // A result that is the same object as TrackInfo2.empty() gets no status text,
                    // only the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The first status line is the online or offline string, chosen by whether
                        // info.status is non-zero.
                        status1 += (status1.length() > 0 ? newline : "")
                            + getString(info.status != 0 ? com.lorvaza.sfxclashroyale.R.string.metadata_status_online : com.lorvaza.sfxclashroyale.R.string.metadata_status_offline)
                            ;

                        // One line each: current over unique listeners, peak, maximum, and bitrate,
                        // joined with the platform line separator.
                        status1 += (status1.length() > 0 ? newline : "")
                            + getString(com.lorvaza.sfxclashroyale.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline + getString(com.lorvaza.sfxclashroyale.R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(com.lorvaza.sfxclashroyale.R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(com.lorvaza.sfxclashroyale.R.string.metadata_bitrate, info.bitrate)
                            ;

                        // A non-empty song title is appended after a blank line. For example, item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        description = info.getSongTitle();
                        trackInfoTitle = description.length() > 0
                            ? item.title + newline + newline + description
                            : item.title
                        ;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year stay "" for streams, so onPrepareDialog hides those
                    // sections.
                    trackInfoShoutcast = status1;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives true for any non-null path that differs from lastErrorHtml. While lastErrorHtml is
     * null, every non-null path gives true.
     */
    private boolean isNewErrorHtml(String path) {
        return path != null && !path.equals(lastErrorHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.lorvaza.sfxclashroyale.R.id.contentAdLayout));
    }

    /**
     * Receives the cache service binding and clears state on disconnect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // selectCache and mergeAndDelete are called in that order, with the file names
            // "audio_cache.dat" and "Audio137667_cache.dat".
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio137667_cache.dat");
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and mediaLoader are cleared, but audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            mediaLoader = null;
        }
    };

    /**
     * Updates the seek bar and time text from the service position, then re-posts itself every
     * 1000 ms while playing. It stops rescheduling once playback stops or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 is shown as "0:00" in the time text.
                    if (position == -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String progressText = TimeFormatter.format(position);
                            currentTimeView.setText(progressText);
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the time text between visible and invisible, using titleBlinkVisible to track
     * the next state.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

        public final void run() {
            if (currentTimeView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The order matters here. broadcastManager has to exist before onStart registers receivers,
     * and recyclerView and layoutManager before refreshPlaylistView runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean loadTrackInfo = false;
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137667_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is resolved once to the default index, which the share fallbacks use with
        // AppNames.getName.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // State written by onSaveInstanceState is restored. Either a dialog that was showing or a
        // pending fetch marks track info to be loaded again.
        if (savedInstanceState != null) { // has saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was under way, which also counts as track info
            // to load.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                loadTrackInfo = true;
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

            // The spinner request, refresh-action flag and expandability come back from the saved
            // state.
            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The launching intent can request a track to auto-play through the "AutoPlayTrack" extra,
        // with -1 when absent.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example across a rotation, no new
        // request is made and the result arrives as a broadcast.
        boolean loaderInProgress = Audio137667_PlaylistManager.isLoadingOrExpanding(this);

        if (!loaderInProgress) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137667_track_types, R.array.Audio137667_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved list is accepted if it is up to 86,400,000 ms old. When track info is
                // showing or about to load, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !loadTrackInfo ? 86400000L : 0L; // 24 hours
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // A non-expandable list is built right away from the four resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio137667/playlist_589630_617121_137667";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio137667_track_files, R.array.Audio137667_track_titles, R.array.Audio137667_track_descriptions, R.array.Audio137667_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.className = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are worked out from resources. After recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137667_track_types, R.array.Audio137667_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner until its broadcast arrives.
            if (Audio137667_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded here for the comparison in onPause.
        Object service = getSystemService(WINDOW_SERVICE);
        WindowManager wm = service instanceof WindowManager ? (WindowManager) service : null;
        Display display = wm != null ? wm.getDefaultDisplay() : null;

        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    // Menus
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A delegate color of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int delegateColor, int delegatePopupTextColor) {
        if (delegateColor != -1) {
            this.toolbarColor = delegateColor;
        }
    }
}
