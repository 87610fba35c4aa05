/*
 * Runs a soundboard screen: a RecyclerView lists the audio items of a Playlist, taps and context
 * menus start, pause or cache tracks, and a bound audio service does the playing. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio133881_PlaylistManager, which hands the result back through a static holder and
 * a local broadcast caught by PlaylistManagerReceiver. onStart binds the player service and
 * registers three local receivers, and onStop unbinds, unregisters and saves the playlist, so the
 * two must stay paired. Setting a track as ringtone, notification or alarm sound goes through a
 * write-settings check and a storage permission request, remembered in pendingPermissionType and
 * pendingPermissionItem. A track info dialog is filled by background tasks, and its contents
 * survive rotation through the saved instance state.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter callback for
 * row taps and row context menus, so the adapter built in refreshList is given this activity for
 * all three roles.
 */
public class Audio133881 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent actions sent to Audio133881_PlaylistManager by loadPlaylist, expandPlaylist and
     * savePlaylist; the manager is started as a service with one of these and its FILENAME extra.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions the playlist manager reports back with; onStart registers all five on
     * PlaylistManagerReceiver, so a new result action must be added to that filter as well as
     * handled in the receiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.ERROR";

    /**
     * One file name shared by the save, load and expand intents and by the load PendingIntent
     * built for cached playback, so every path reads and writes the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME =
            "Audio133881_playlist.json";

    /**
     * Local broadcasts from the audio service that AudioServiceReceiver listens for; they reach it
     * only while registered, between onStart and onStop.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED";
    private static final String ACTION_AUDIO_TITLE_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIO_POSITION_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED";
    private static final String ACTION_AUDIO_TRACK_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR =
            "com.lorvaza.sfxclashroyale.broadcast.ERROR";

    /**
     * Result actions of SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private static final String ACTION_SET_RINGTONE_SUCCESS =
            "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR =
            "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR";

    private static final String SEND_MIME_TYPE = "text/plain";
    /**
     * Runtime permission checked by setSoundWithPermission before any sound is handed to
     * SetRingtoneService.
     */
    private static final String FILE_SAVE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * These three codes serve twice: as the value kept in pendingPermissionType and as the request
     * code passed to requestPermissions, which onRequestPermissionsResult maps back to
     * RingtoneManager types. They must stay distinct from each other.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE_CODE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION_CODE = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM_CODE = 3;

    /**
     * Dialog ids passed to showDialog, and matched in onCreateDialog and onPrepareDialog; any
     * other id falls through to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAIT_DIALOG = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Key in the activity's own preferences for the first fully visible row; saveListIndex writes
     * it and refreshList scrolls back to it.
     */
    private static final String LIST_INDEX_KEY_NAME = "listIndex";

    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate; each pair must
     * use the same key in both places or the restored value is lost.
     */
    private static final String GETTING_TRACK_INFO_KEY_NAME = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY_NAME = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY_NAME = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY_NAME = "TrackInfoScrollY";

    /**
     * Keep the refresh progress state across rotation: whether an expand was started before the
     * menu existed and whether the refresh item should stay in the menu.
     */
    private static final String REFRESH_PROGRESS_KEY_NAME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY_NAME = "NeedRefreshAction";

    private static final String PLAYLIST_EXPANDABLE_KEY_NAME = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY_NAME = "StatusText";

    /**
     * Shared preferences file holding the repeat mode, stored under REPEAT_MODE_PREF as the enum
     * constant name, so renaming a RepeatMode constant makes getRepeatMode's valueOf throw on an
     * old stored value.
     */
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private static boolean sShowFlag = true;
    /**
     * Used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentLookup = new AndromoActivity.ParentChecker();


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * All three receivers are registered with this manager, so only broadcasts sent through
     * LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled on each item, so cancelling
     * ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list shown in the RecyclerView; it is swapped for the service's own instance when both
     * are the same playlist, and replaced by the manager's result on LOADED and EXPANDED
     * broadcasts.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * -1 means no name chosen yet; onCreate fills in AppNames.getDefaultIndex, and the share
     * fallbacks pass it to AppNames.getName.
     */
    int appNameId = -1;

    /**
     * Set true by onRetainCustomNonConfigurationInstance, which on a configuration change runs
     * after onPause and before onDestroy, so onDestroy and onUserLeaveHint leave playback running;
     * onPause sets it back to false on the next pass.
     */
    private boolean configurationChanging;

    /**
     * refreshActionNeeded keeps the refresh item in the options menu; progressPending records that
     * an expand began while refreshMenuItem was still null, so onCreateOptionsMenu shows the
     * progress once the item exists.
     */
    private boolean refreshActionNeeded;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is set, track 0 is played once the service connects or
     * refreshList runs; both paths clear it afterwards.
     */
    private boolean autoPlayPending;

    /**
     * -1 in either field means no request is pending; otherwise they carry the sound type and
     * track index across the settings screen or the permission dialog until the result arrives.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * The running metadata task and the item it is for; both are cleared by showTrackInfo, by
     * cancelling the wait dialog and in onDestroy, and the item is saved as a parcelable so the
     * fetch restarts after rotation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;

    /**
     * Contents of the track info dialog; they are saved and restored with the instance state so
     * onPrepareDialog can refill a dialog recreated after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last stream URL whose info fetch reported error code -1 or -3; isDifferentFromLast compares
     * against it so the same URL is not fetched again.
     */
    volatile String lastErrorHtml;
    /**
     * Start as ringtone, notification and alarm on and share off; onCreateItemContextMenu only
     * adds, and onContextItemSelected only acts on, the entries whose flag is set.
     */
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean timeVisible;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is played once,
     * by whichever of the service connection or refreshList gets to it first, then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * onStart binds only when neither flag is set, and onStop unbinds and clears both, so one bind
     * is matched by one unbind; playTrack also binds if not yet bound.
     */
    private boolean serviceStarted;
    private boolean serviceBound;
    private boolean cacheServiceBound;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType streamType;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Cached view lookups; onStop and playTrack drop them and each user looks them up again with
     * findViewById before use.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private String statusText;


    private Toast toast;


    private int toolbarColor;

    private int lastPositionMs;
    private int lastDurationMs;


    /**
     * Its runnable toggles currentTimeView and timeVisible on each tick.
     */
    private BlinkTimer blinker;
    /**
     * Created when the activity object is constructed, which happens on the main thread, so
     * runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself on the seek bar every 1000 ms for as long as the service reports it is
     * playing, so it stops by itself when playback ends.
     */
    private Runnable progressUpdater;


    /**
     * Rotation read in onCreate; onPause compares it with the current rotation to tell a rotation
     * from leaving the screen.
     */
    private int displayRotation;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Builds the service connections and runnables once; none of them touches views at this point,
     * and the runnables look views up lazily when they run.
     */
    public Audio133881() {
        super();
        lastPositionMs = -536870913;
        lastDurationMs = -536870913;
        serviceBound = false;
        serviceStarted = false;
        toast = null;
        alarmMenuEnabled = true;
        notificationMenuEnabled = true;
        ringtoneMenuEnabled = true;
        shareMenuEnabled = false;
        shareActionVisible = false;
        timeVisible = false;
        appNameId = -1;
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
        streamType = PlayerType.STREAM;
        autoPlayTrack = -1;
        displayRotation = -1;
        // On connect, reconciles the service's playlist with this screen's: adopt the service's
        // copy when it holds the same playlist, hand ours over when the service has none, and then
        // play any pending auto-play track.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and its serviceRef to AudioService; a
                // service returning any other binder type would throw ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A non-empty service playlist that is a different playlist is left untouched,
                    // so another screen's playback is not replaced; only the auto-play below can
                    // then take over the service.
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            // Taking the service's own instance keeps its current index and state
                            // in step with the rows the adapter draws.
                            playlist = audioPlaylist;
                            // Player type 1 is the same value this class puts in every PLAYER_TYPE
                            // extra and assigns before each playback request.
                            audioService.playerType = 1;

                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }

                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launch intent wins over the generic pending flag;
                    // both are cleared so the auto-play happens only once per connection.
                    if (autoPlayTrack >= 0) {

                        Audio133881.this.playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {

                        Audio133881.this.playTrack(0);

                        autoPlayPending = false;
                    }

                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio133881.this.serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio133881.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;

                // selectCache runs before mergeAndDelete; the first names the shared
                // "audio_cache.dat" file, the second is given this screen's own cache file name.
                Audio133881.this.cacheService.selectCache("audio_cache.dat");


                Audio133881.this.cacheService.mergeAndDelete("Audio133881_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio133881.this.cacheServiceBound = false;
                // The loader reference is dropped along with the cache service connection.
                Audio133881.this.playlistLoader = null;
            }
        };

        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {

                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                // A position of -1 from the service means there is nothing to show; the bar is set
                // with -1, which ProgressBar clamps to its minimum, and the time text reads 0:00.
                int pos;
                if (audioService != null && seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        // currentTimeView may have been null at first use, so it is looked up
                        // again on each tick until found.
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(pos));
                        }
                    } else {

                        seekBar.setProgress(pos);

                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Reposting only while playing ends the loop once playback stops; nothing here
                    // restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected final void setContentView() {
        // onCreate looks up R.id.recycler and R.id.contentAdLayout, so this layout must provide
        // them.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133881_activity_title);
    }

    @Override
    protected final String getActivityTypeForAnalytics() {
        // The same "Soundboard" string is the category passed to Analytics.logEvent for play and
        // refresh events.
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return sParentLookup.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // that screen gives no usable result code, so the permission is read again with
        // canWriteSettings.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set to continue; setSoundWithPermission
                    // then goes on to the storage permission check, and on refusal both are reset
                    // to -1.
                    int type = pendingPermissionType;
                    if (type != -1) {
                        int item = pendingPermissionItem;
                        if (item != -1) {
                            setSoundWithPermission(type, item);
                        }
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons; play, pause and stop act only when the service is bound, and
     * each builds an intent against the service's concrete class with the action that service
     * reports.
     */
    @Override
    public final void onClick(View v) {
        AudioService service;
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                service = audioService;
                if (service != null) {
                    // The playlist is handed to the service before the play intent, so the
                    // TRACK_INDEX extra, the current index or 0 with no playlist, is read against
                    // this screen's list.
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    intent = new Intent(service.getPlayAction(),
                            null, this, service.getClass());
                    int position;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    } else {
                        position = 0;
                    }
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133881");
                }
            } else if (id == R.id.pause) {
                service = audioService;
                if (service != null) {
                    intent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                service = audioService;
                if (service != null) {
                    intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // local current index and redraw the rows; nothing is played.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;

                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is always sequential, so only the message text is looked up.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode each time.
                switch (repeatMode) {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the track index, as
     * onCreateItemContextMenu adds entries with the row's index as item id; an item id of -1 goes
     * straight to the superclass.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int id;
        switch (item.getItemId()) {
            case -1:
                break;
            default:
                int groupId = item.getGroupId();
                boolean logPlay = false;
                Intent intent;
                int type;
                String text;
                AudioItem audioItem;
                Intent loadIntent;
                PendingIntent loadPendingIntent;
                int index = item.getItemId();
                switch (groupId) {
                    case 1:
                        // Each sound type first needs write-settings access, on API 23 and up;
                        // without it the request is parked and the system screen opened, otherwise
                        // setSoundWithPermission continues with the storage check.
                        if (ringtoneMenuEnabled) {
                            type = WRITE_PERMISSION_REQUEST_RINGTONE_CODE;
                            if (canWriteSettings()) {
                                setSoundWithPermission(type, index);
                            } else {
                                requestWriteSettingsPermission(type, index);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            type = WRITE_PERMISSION_REQUEST_NOTIFICATION_CODE;
                            if (canWriteSettings()) {
                                setSoundWithPermission(type, index);
                            } else {
                                requestWriteSettingsPermission(type, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            type = WRITE_PERMISSION_REQUEST_ALARM_CODE;
                            if (canWriteSettings()) {
                                setSoundWithPermission(type, index);
                            } else {
                                requestWriteSettingsPermission(type, index);
                            }
                        }
                        break;
                    case 4:
                        // Shares buildNowPlayingText for the item as plain text; a missing
                        // playlist or item shows a toast and starts nothing.
                        if (shareMenuEnabled) {
                            intent = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    text = buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                AppNames.getName(this, appNameId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType(SEND_MIME_TYPE);
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    id = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                id = R.string.error_no_playlist;
                                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        Playlist plist;
                        PendingIntent pendingIntent;
                        switch (groupId) {
                            case 11:
                                // Download-then-play: a PLAY intent for AudioService is wrapped in
                                // a PendingIntent and passed to the cache, which is to fire it
                                // once the file is there. Live streams and items that are not
                                // cacheable are skipped.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // A fresh request code from RequestCodes.next keeps this
                                        // PendingIntent from matching an existing one, since
                                        // PendingIntents that differ only in extras and share a
                                        // request code are the same PendingIntent.
                                        int requestCode = RequestCodes.next();
                                        plist = playlist;
                                        text = audioItem.title;

                                        intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                                        if (plist != null) {
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                                    plist.id);
                                        }

                                        intent.putExtra(
                                                "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio133881_PlaylistManager.getActionPrefix());

                                        if (text != null &&
                                                !text.isEmpty()) {
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE",
                                                    text);
                                        }

                                        // The load intent gets its own request code as well, so it
                                        // never matches the play PendingIntent built below.
                                        loadIntent = Audio133881_PlaylistManager.createLoadIntent(this,
                                                SAVED_PLAYLIST_FILENAME);
                                        loadPendingIntent = PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent, 0);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                                loadPendingIntent);

                                        pendingIntent = PendingIntent.getService(this,
                                                requestCode, intent, 0);
                                        if (pendingIntent != null) {

                                            // With the cache service bound the download goes
                                            // through it directly; otherwise AudioCacheService is
                                            // started with a DOWNLOAD intent carrying the URI,
                                            // AUTOPLAY true and the same play PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true,
                                                        pendingIntent);

                                            } else {

                                                intent = new Intent(
                                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                                        audioItem.uri);
                                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                                startService(intent);
                                            }
                                            logPlay = true;
                                        } else {

                                            id = R.string.error_unable_to_start_audio_service;
                                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                                            // Returns early, so a failed PendingIntent is not
                                            // logged as a play.
                                            return true;
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // Queues a download without playing; AUTOPLAY is false on the
                                // intent path, and live streams are skipped as above.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    // Cancelling needs the bound cache service; without it nothing
                                    // happens.
                                    if (audioItem != null &&
                                            cacheService != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(index);

                                logPlay = true;

                                break;
                            case 16:
                                // Pause and stop act only when the service holds this same
                                // playlist and this row is its current item, so a menu on another
                                // row cannot stop the track that is playing.
                                if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 1;

                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 1;

                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            case 18:
                                if (audioService != null && playlist != null) {
                                    RecyclerView.Adapter adapter1;
                                    boolean reset = false;
                                    // Restart from the beginning: the current track of the
                                    // service's playlist is sought to 0 and its saved progress
                                    // reset; any other row only has its saved progress reset,
                                    // which needs the cache service.
                                    boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                    if (isPlayable) {
                                        audioService.playerType = 1;

                                        audioService.setAutoPlay(false);

                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                        }
                                        reset = true;
                                    } else {
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                            reset = true;
                                        }
                                    }

                                    // Rows are redrawn only when something was reset, so progress
                                    // shown in the list stays consistent.
                                    if (reset) {


                                        adapter1 = recyclerView.getAdapter();
                                        if (adapter1 != null) {
                                            adapter1.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null) {

                                        // Deletes the cached file through the bound service, or by
                                        // starting AudioCacheService with a DELETE intent when it
                                        // is not bound.
                                        if (cacheService != null) {

                                            cacheService.deleteCachedFile(audioItem.uri);

                                        } else {
                                            intent = new Intent(
                                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(intent);

                                        }
                                    }
                                }
                                break;
                            default:
                                // An unknown group inside this range goes to the superclass
                                // without logging a play.
                                return super.onContextItemSelected(item);
                        }
                        break;
                    case 6:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                // Only records the item and shows the wait dialog; onPrepareDialog
                                // starts the matching metadata task.
                                pendingTrackInfoItem = audioItem;
                                showDialog(WAIT_DIALOG);
                            }
                        }
                        break;
                }

                // Set by a successful download-then-play and by the play entries, so one analytics
                // event is logged per started play.
                if (logPlay) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133881");
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent intent;

        // The base class runs first, so the content view holding the recycler exists for the
        // lookups below.
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio133881_activity_title);

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The adapter is not set here; refreshList installs it once a playlist exists, either at
        // once or when the manager's broadcast arrives.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // Restores the track info dialog fields and refresh state from the previous instance
        // before deciding how to obtain the playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY_NAME);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY_NAME);


            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY_NAME);

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY_NAME);

            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY_NAME);

            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY_NAME);

            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY_NAME);

            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY_NAME);

            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY_NAME);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY_NAME, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY_NAME);
            // The status text is written straight into the title view so an error shown before
            // rotation is still visible.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY_NAME);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY_NAME);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY_NAME);
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;


        // When the manager is idle this instance starts the work itself; when it is already
        // loading or expanding, for example after a rotation, the result will arrive through
        // PlaylistManagerReceiver.
        if (!Audio133881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio133881_track_types, R.array.Audio133881_track_files);
            if (playlistExpandable) {


                refreshActionNeeded = true;
                // Loads the saved playlist file; the age limit is 0 instead of 86400000 ms (24
                // hours) while a track info dialog is shown or pending.
                loadPlaylist(showingTrackInfo ||
                        pendingTrackInfoItem != null ? 0L : 86400000L);

            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with modes from getShuffleMode and getRepeatMode, and shown at once.
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so both paths build a playlist
                // with one identity.
                builder.id = "Audio133881/playlist_589630_617121_133881";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio133881_track_files, R.array.Audio133881_track_titles,
                        R.array.Audio133881_track_descriptions, R.array.Audio133881_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After a process or activity restart without saved state the flags are recomputed;
            // with saved state the restored values are kept.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio133881_track_types,
                                R.array.Audio133881_track_files);
            }

            if (Audio133881_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);



        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Baseline for onPause's check, which stops playback only when the rotation has not
            // changed.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two dialogs of this screen once each; their contents are filled later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Audio133881 activity = this;
        Dialog warningDialog;
        switch (id) {
            case WAIT_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running task and removes the dialog; when
                // no task is running the dialog is not removed here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(WAIT_DIALOG);
                        }
                    }
                });
                warningDialog = progress;
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                warningDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after the next rotation.
                                activity.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                warningDialog = super.onCreateDialog(id);
                break;
        }
        return warningDialog;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // shareActionVisible is false from the constructor, so by default the share item is
        // removed from the menu.
        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists; if an expand was started before
        // the menu existed, its progress is shown now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void onDestroy() {
        if (audioService == null) {
        } else if (!configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }

        // The metadata task is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Intent intent;
        boolean handled;

        switch (item.getItemId()) {
            // Repeat choices need a playlist; without one the item is not handled here and is
            // passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {


                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // The share text comes from the service's now-playing title when active, unless it
                // is the no_track text, plus the stream URI for remote items; otherwise from the
                // playlist's current item; and finally falls back to the app name.
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(SEND_MIME_TYPE);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list, so refreshList
                // can scroll back to it.
                saveListIndex();
                handled = true;

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133881");
                break;
            default:
                handled = false;
                break;
        }
        // Returns true when handled here or by the superclass, false only when neither handled the
        // item.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected final void onPause() {
        super.onPause();

        Display display;
        AudioService service = audioService;
        if (service != null) {
            // While playing, an unchanged rotation means the screen is being left, so playback is
            // stopped; a rotation leaves it running.
            if (service.isPlaying()) {
                WindowManager wm =
                        (WindowManager) getSystemService(WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                if (display != null) {
                    int curRotation = display.getRotation();
                    if (displayRotation == curRotation) {
                        Intent intent = new Intent(service.getStopAction(),
                                null, this, service.getClass());
                        startService(intent);
                    }
                }
            }
        }


        // Saves the scroll position on every pause, then clears configurationChanging so a later
        // retain call can set it fresh.
        saveListIndex();

        configurationChanging = false;
    }

    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final ScrollView scrollView;
        View heading;
        View line;
        TextView textView;
        StreamInfoTask2 streamInfoTask;
        // Fills the track info dialog from the trackInfo fields; each section whose text is null
        // or empty has its heading, separator line and text hidden.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo &&
                trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                textView.setText(titleText);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the new text is not yet laid out; for a
                        // saved trackInfoScrollY of 240 the view is scrolled to y 240 after
                        // layout.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == WAIT_DIALOG) {
            // Starts the metadata fetch for pendingTrackInfoItem; with no item the wait dialog is
            // removed in a posted runnable, after the current showDialog call has finished.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAIT_DIALOG);
                        }
                    });
                }
            } else if (pendingItem.type.isLiveStream()) {

                // A stream URL that last failed is not fetched again; the dialog opens straight
                // away with empty info.
                if (isDifferentFromLast(pendingItem.uri)) {

                    pendingTrackInfoItem = pendingItem;

                    streamInfoTask =
                            new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(pendingItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Error codes -1 and -3 record the URL in lastErrorHtml; other
                                    // codes leave it unchanged, and the wait dialog stays up until
                                    // cancelled.
                                    if (errorCode == -1 || errorCode == -3) lastErrorHtml = url;
                                }
                            });
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{pendingItem.uri});

                } else {

                    showTrackInfo(pendingItem, TrackInfo2.empty());
                }

            } else {
                pendingTrackInfoItem = pendingItem;

                // Non-stream items use MetadataLoadedHandler as listener, reading asset files
                // through a file descriptor and other URIs as streams.
                final TrackInfoListener listener = new MetadataLoadedHandler(this, pendingItem);

                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String assetPath = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder is prefixed to the asset path, so folder
                        // "sounds" and uri "boom.mp3" open "sounds/boom.mp3".
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                    } catch (IOException e) {

                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(pendingItem, null);
                                }
                            });
                        }

                    }
                } else {
                    StreamInfoTask streamTask =
                            new StreamInfoTask(listener);

                    trackInfoTask = streamTask;

                    streamTask.execute(new String[]{pendingItem.uri});

                }
            }
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        int checkedId;
        Playlist.RepeatMode repeatMode;

        // Checks the repeat submenu entry for the stored mode; OFF is the starting choice, so an
        // unmatched mode checks the off entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();

                checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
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
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // The request code is the sound type chosen in setSoundWithPermission, and the track index
        // comes from pendingPermissionItem; a denial or empty result sets nothing.
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_REQUEST_NOTIFICATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_REQUEST_ALARM_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, and also for request
        // codes handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable list the manager's stored status decides the next step:
        // EXPANDED expands again and SAVED reloads the file with a 24-hour age limit.
        if (playlistExpandable) {

            AdManager.refresh();


            PlaylistStatus status = Audio133881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a configuration change so playback keeps going.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // The pending item is written only when present, so onCreate reads back null when no fetch
        // was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY_NAME, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY_NAME, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY_NAME, showingTrackInfo);
        // The scroll offset can only be read from the live dialog view while it is shown;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y_KEY_NAME, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY_NAME, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY_NAME, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY_NAME, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY_NAME, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY_NAME, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY_NAME, trackInfoDescription);

        outState.putBoolean(REFRESH_PROGRESS_KEY_NAME, progressPending);

        outState.putBoolean(NEED_REFRESH_ACTION_KEY_NAME, refreshActionNeeded);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY_NAME, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY_NAME, statusText);

    }

    @Override
    protected final void onStart() {
        Intent intent;
        super.onStart();

        // Read from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE so the service is created if needed; the intent targets
        // SoundboardService, whose binder onServiceConnected casts to AudioService.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so a start never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);


            filter.addAction(ACTION_AUDIO_TITLE_CHANGED);
            filter.addAction(ACTION_AUDIO_POSITION_CHANGED);
            filter.addAction(ACTION_AUDIO_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_SUCCESS);
            filter.addAction(ACTION_SET_RINGTONE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    protected final void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable &&
                !Audio133881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped here and looked up again on next use.
        titleView = null;
        seekBar = null;



        // Collapses the refresh progress and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected final void onToolbarSwatchReady(int color, int statusBarColor) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        if (audioService == null) {
        } else if (!configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133881");


    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // No menu is built for an invalid index, so onContextItemSelected only ever receives valid
        // track indexes from these entries.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        int titleId;
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (hasTelephony()) {
                titleId = R.string.audio_context_menu_ringtone;
                // Group ids 1 to 4 select ringtone, notification, alarm and share in
                // onContextItemSelected, and the track index rides as item id.
                menu.add(1, trackIndex, 0, titleId);
            }
        }
        if (notificationMenuEnabled) {
            titleId = R.string.audio_context_menu_notification_sound;
            menu.add(2, trackIndex, 0, titleId);
        }
        if (alarmMenuEnabled) {
            titleId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, trackIndex, 0, titleId);
        }
        if (shareMenuEnabled) {
            titleId = R.string.audio_context_menu_share;
            menu.add(4, trackIndex, 0, titleId);
        }

    }

    /**
     * Builds share text: title with album, artist and year in parentheses, plus the URI for remote
     * items, or the URI alone when there is no title, always passed through the listening_to
     * string. Title "Boom", album "X", artist "Y" gives "Boom (X, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // Only the fields present are joined with ", ", and the parentheses are added only
                // when at least one exists.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    String streamUri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    streamUri = item.uri;
                    nowPlaying += streamUri;
                }
            } else {
                String streamUri = item.uri;
                if ((streamUri != null) && (streamUri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Records the request, then asks for storage permission if it is missing, with a rationale
     * dialog when the system suggests one; with permission held the sound is set at once and the
     * pending request cleared.
     */
    private void setSoundWithPermission(int writePermissionCode, int position) {
        pendingPermissionType = writePermissionCode;
        pendingPermissionItem = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, FILE_SAVE_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, FILE_SAVE_PERMISSION)) {
                this.showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType at
                                        // click time, which holds the same value stored at the top
                                        // of this method.
                                        ActivityCompat.requestPermissions(Audio133881.this,
                                                new String[]{FILE_SAVE_PERMISSION},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The sound type is passed as the request code so onRequestPermissionsResult knows
                // which kind to set.
                ActivityCompat.requestPermissions(Audio133881.this,
                        new String[]{FILE_SAVE_PERMISSION},
                        writePermissionCode);
            }
        } else {
            switch (writePermissionCode) {
                case WRITE_PERMISSION_REQUEST_RINGTONE_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Clears the task state at once, then posts the dialog work to the UI handler, since this can
     * be reached from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        final Audio133881 activity = this;

        trackInfoTask = null;

        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(

                    new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(WAIT_DIALOG);

                            // Null or TrackInfo2.empty() means nothing was fetched. Only the title
                            // shows and the stream section stays hidden.
                            if (info == null || info == TrackInfo2.empty()) {
                                activity.trackInfoTitle = item.title;
                                activity.trackInfoShoutcast = "";
                            } else {
                                String lineSep = System.getProperty("line.separator");
                                // A non-empty song title is added below the item title after two
                                // line separators; otherwise only the item title shows.
                                activity.trackInfoTitle = info.getSongTitle().length() > 0 ?
                                        item.title + lineSep + lineSep + info.getSongTitle()
                                        : item.title;
                                activity.trackInfoShoutcast = shoutcastTextOf(activity, info, lineSep);
                            }
                            // Artist, album and year are cleared, so onPrepareDialog hides those
                            // sections; the description comes from the item.
                            activity.trackInfoArtist = "";
                            activity.trackInfoAlbum = "";
                            activity.trackInfoYear = "";
                            activity.trackInfoDescription = item.description;

                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(TRACK_INFO_DIALOG);
                            activity.isDifferentFromLast(item.uri);
                        }
                    }
            );
        }

    }

    /**
     * Five stream lines joined by lineSep: online status, current/unique listeners, peak, max and
     * bitrate.
     */
    private static String shoutcastTextOf(Audio133881 activity, TrackInfo2 info, String lineSep) {
        // A status of 0 picks the offline text, any other value the online text.
        return activity.getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSep +
                activity.getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) +
                lineSep +
                activity.getString(R.string.metadata_peak_listeners,
                        info.peakListeners) +
                lineSep +
                activity.getString(R.string.metadata_max_listeners,
                        info.maxListeners) +
                lineSep +
                activity.getString(R.string.metadata_bitrate, info.bitrate);
    }

    /**
     * True only for a non-null URL that differs from lastErrorHtml; a null URL gives false, and
     * with lastErrorHtml null any non-null URL gives true.
     */
    private boolean isDifferentFromLast(String errorHtml) {
        if (errorHtml != null && !errorHtml.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Write-settings access is checked at runtime only on API 23 and up; below that this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package; the result comes back to onActivityResult under code 50, and declining clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int writePermissionCode, final int position) {
        pendingPermissionType = writePermissionCode;
        pendingPermissionItem = position;

        this.showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service and the playlist and stores its name in preferences; commit
     * writes synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());

                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            // A single Toast is reused and its text replaced, so quick taps update one toast
            // instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog calls the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title view when found.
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
     * Sets the playlist's current index before anything else, then plays only if the adapter
     * returns an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so the TRACK_INDEX extra is
                // read against it.
                audioService.setPlaylist(playlist);


                audioService.playerType = 1;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // Also binds with the same intent when not bound, so the connection callback runs
                // and the service reference is set.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, passing
     * the item, the playlist folder and the type; results return as local broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        Intent serviceIntent;
        AudioItem item;
        String message;
        String typeName;

        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {


            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {

                        typeName = getRingtoneTypeName(ringtoneType);
                        message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; notification and alarm sounds are set
                        // without it.
                        if (hasTelephony() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {


                            serviceIntent =
                                    new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
                                    item);

                            serviceIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            serviceIntent.putExtra(
                                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(serviceIntent);

                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            typeName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResource;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResource);
    }


    /**
     * Handles player broadcasts only while the service is playing this screen's playlist; anything
     * from another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each row's play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
                // seekBar is looked up again once onStop has cleared it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0; it moves the bar and is formatted with
                    // TimeFormatter for the time text.
                    int position = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (ACTION_AUDIO_TITLE_CHANGED.equals(action)) {
            } else if (ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_AUDIO_ERROR.equals(action)) {
                // A non-null error message replaces the status text in the title view.
                String errorMessage =
                        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String text;

            text = intent.getAction();
            if (ACTION_SET_RINGTONE_SUCCESS.equals(text)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(text)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean autoPlayed;

            String action = intent.getAction();

            // Handles the manager's results; autoPlayed is computed before playlist is replaced,
            // since it compares the service's list with the old one.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                autoPlayed = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio133881_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list takes repeat and shuffle from this screen, keeps the
                    // service's current track through restorePlaylistPosition, is shown, and is
                    // then saved back.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistPosition(playlist);
                    refreshList();
                    savePlaylist();
                    if (autoPlayed) {
                        audioService.setPlaylist(playlist);


                        audioService.playerType = 1;

                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                autoPlayed = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio133881_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same handling as LOADED but without saving, since expandPlaylist asks the
                    // manager to save after expanding; the refresh progress is then hidden.
                    restorePlaylistPosition(playlist);
                    refreshList();
                    if (autoPlayed) {
                        audioService.setPlaylist(playlist);


                        audioService.playerType = 1;

                    }
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist holder, not the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio133881_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio133881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getAnalyticsEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Keeps the service's playback on the same track when a new copy of the playlist arrives, then
     * hands the new list to the service.
     */
    private void restorePlaylistPosition(Playlist list) {
        if (audioService == null || list == null) {
            return;
        }
        Playlist oldList = audioService.getPlaylist();
        int track;

        if (oldList != null) {
            Playlist.prepare();

            // When the lists differ but are the same playlist, the old current index is used,
            // unless it is -1 or points at another item than the service's current one; then the
            // current item is searched by equality and by URI.
            if (!oldList.matches(playlist)) {
                if (!oldList.isSamePlaylist(list)) {
                    return;
                }
                track = oldList.getCurrentIndex();
                if (track == -1 ||
                        !AudioItem.areSame(oldList.getItem(track), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // For example, if the old list's index 3 no longer matches but the
                        // service's item is found at index 5 of the new list, the new list's
                        // current index becomes 5.
                        track = list.indexOf(currentItem);
                        if (track == -1) {
                            track = list.indexOfUri(currentItem.uri);
                        }
                    } else {
                        track = -1;
                    }
                }
                if (list.isValidIndex(track)) {
                    list.setCurrentIndex(track);
                }
            }
            // The playback position is copied whenever the service had a list, matching or not.
            list.playbackPosition = audioService.getPlaybackPosition();
        }
        audioService.setPlaylist(list);

        audioService.playerType = 1;

    }

    /**
     * Creates the adapter on first call and only swaps the playlist later, so row views and
     * listeners survive; then scrolls to the saved first visible row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {


            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133881));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        boolean autoPlayed;

        if (playlist != null) {
            if (audioService != null) {
                // A launch track is consumed here even if it is not played; without one, the
                // pending flag decides whether track 0 is played.
                if (autoPlayTrack >= 0) {
                    autoPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only while the service is stopped, or paused on a
                    // different playlist. Otherwise the request is consumed without playing.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !autoPlayed)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else if (!autoPlayPending) {
                    return;
                } else {
                    autoPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !autoPlayed)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;

            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        // The stored name defaults to OFF; the fallbacks below are only reached when no
        // preferences object is returned.
        if (prefs != null) {
            String repeatModeString =
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /*
     * Brings the cache state of each playlist item in line with the cached files
     * and the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio133881 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Reconciles each cached item with files on disk and, when the player is bound, with its
         * playing state; returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            String path;

            int count;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService == null) {
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;


                            if (activity.cacheService.hasItem(path)) {

                                cacheItem =
                                        activity.cacheService.getCacheItem(path);
                                // A saved item stays saved only when on Wi-Fi and its cached file
                                // exists; otherwise its saved flag is cleared.
                                if (cacheItem.saved) {
                                    boolean isReady;
                                    isReady = wifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (!isReady) {
                                        activity.cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists;
                                    exists = wifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only when the service plays this playlist is its current item compared, so
                    // rows of another playlist never count as current.
                    boolean isCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item1 = activity.playlist.getItem(i);
                        if (item1 != null) {
                            path = item1.uri;
                            boolean isCurrentTrack = item1.isSameAs(currentItem);


                            if (activity.cacheService.hasItem(path)) {
                                cacheItem =
                                        activity.cacheService.getCacheItem(path);

                                if (cacheItem.saved) {
                                    boolean exists =
                                            wifi &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists;
                                    exists = wifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;


                                // While connected, QUEUED items are queued again if cacheable and
                                // not live; PLAYING or STREAMING items that are not the service's
                                // current track become STOPPED.
                                if (connected &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item1.isCacheable() && !item1.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item1.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(path,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            Boolean res = (Boolean) result;
            RecyclerView.Adapter adapter;
            if (!isCancelled()) {
                if (res.booleanValue()) {

                    if (activity.recyclerView != null) {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a background expansion: a bare playlist with id, source and modes goes through the
     * static holder, the resource array ids and file name go as extras, and the manager is asked
     * to save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                this.getApplicationContext(), Audio133881_PlaylistManager.class);

        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander(this);


        builder.id = "Audio133881/playlist_589630_617121_133881";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio133881_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133881_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133881_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133881_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133881_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or marks it pending until the menu is built.
        updateRefreshAction();
    }

    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio133881_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

        // Age limit in milliseconds passed to the manager; callers here pass 0 or 86400000 (24
        // hours).
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * The expanded refresh action view serves as the progress indicator; without the menu item
     * yet, progressPending lets onCreateOptionsMenu apply it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible; commit writes
     * synchronously.
     */
    private void saveListIndex() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY_NAME, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as the one shown.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telMgr == null) ||
                (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
