/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound AudioService,
 * which it commands by starting the service with action intents. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by the Audio138973_PlaylistManager
 * intent service, which replies through local broadcasts that PlaylistManagerReceiver applies. A
 * context menu on each row can set a track as ringtone, notification or alarm through
 * SetRingtoneService, after the write-settings and storage permission steps, or can share it.
 * onStart binds the service and registers the receivers, and onStop undoes both and saves an
 * expandable playlist. The playlist and audioService fields are shared by the UI handlers, the
 * service connection, the receivers and CacheSyncTask.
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
 * Displays a list of media items.
 */
public class Audio138973 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three "set as" actions. Each serves both as the runtime permission
     * request code and as the selector in requestStorageAndSetAs, and it is kept in pendingRequest
     * while a permission step is open. Their values 1 to 3 stay apart from
     * PERMISSION_REQUEST_WRITE_SETTINGS (50), so onActivityResult and onRequestPermissionsResult
     * never mistake one flow for the other.
     */
    static final int SET_AS_RINGTONE_REQUEST = 1;
    static final int SET_AS_NOTIFICATION_REQUEST = 2;
    static final int SET_AS_ALARM_REQUEST = 3;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Passed to showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog fills
     * it in, so the three methods must agree on these values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the write settings screen.
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Equals 24 * 60 * 60 * 1000. It is passed as the maximum age to loadPlaylist, so a saved
     * playlist file up to one day old is accepted.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * One file name is shared by every load, save and expand request and by createLoadIntent. All
     * of these must use the same name, or a saved playlist would not be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio138973_playlist.json";
    /**
     * Named preferences file that holds the repeat mode as an enum name. It is separate from
     * getPreferences, which only stores the list scroll index.
     */
    private static final String PREFS_SOUND_BOARD = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    /**
     * Holds a Playlist.RepeatMode constant name. getRepeatMode passes it to valueOf, so any other
     * string stored here makes valueOf throw.
     */
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    // Saved state keys.
    private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Saves lastErrorHtml, so a recreated activity still skips the stream URL whose info query
     * failed.
     */
    private static final String KEY_BAD7_HTML = "LastBad7Html";
    /**
     * Stores the pendingTrack parcelable rather than a flag. onCreate treats its presence as
     * "track info was being fetched".
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Custom menu groups.
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group and reads the track
     * index from the item id. Only groups 1 to 4 are added by onCreateItemContextMenu here; the
     * other groups are acted on whenever a menu item carries them.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int CACHE_ADD_PLAY_MENU_GROUP = 11;
    private static final int CACHE_ADD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_SELECTED_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int SEEK_ZERO_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    // Themes.
    int appNameId = -1;

    // Pending request.
    private int pendingRequest = -1;
    /**
     * pendingRequest and pendingTrackIndex carry a "set as" request across the permission dialog,
     * the system settings screen and the permission callback. A value of -1 means nothing is
     * pending, and each outcome path resets both.
     */
    private int pendingTrackIndex = -1;

    // Track info.
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the track info dialog displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState keeps them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads the scroll offset of the dialog's ScrollView from it.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read when that dialog is prepared, and cleared when
     * info arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled in showTrackInfo once info arrives.
     */
    TrackInfoTask loadTask;
    /**
     * Holds the stream URL of the last info request that failed with code -3 or -1.
     * isDifferentFromLastError compares against it, so that URL gets the empty info dialog instead
     * of a new query.
     */
    volatile String lastErrorHtml;

    // Threading.
    private final Handler handler = new Handler();

    // Player type.
    private PlayerType playerType = PlayerType.STREAM;

    // List.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Variables.
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * directly from resources. It decides whether onStop saves and whether onRestart reloads or
     * expands.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are present. refreshList
     * and onServiceConnected each consume it and then clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * The playlist shown in the list. It is replaced by a loaded or expanded playlist, or by the
     * service's own copy when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Last status or error text. It is kept so onSaveInstanceState can persist it and onCreate can
     * show it again.
     */
    private String statusText;
    /**
     * Created once and then reused, so that repeated repeat-mode changes replace the toast text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    // Android Services.
    private PlaylistLoader cacheHelper;
    /**
     * Set from the binder in playbackConnection. Every command path checks it for null, because it
     * is empty until the connection arrives and is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Async task to syncronize cache status with items in list.
    private CacheSyncTask cacheSyncTask;

    // Receivers.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Service flags.
    private int pendingSeekPosition = -536870913;
    private int pendingPosition = -536870913;
    /**
     * serviceConnected turns true only when onServiceConnected runs. serviceBindRequested stops
     * onStart from binding a second time while a bind is outstanding. onStop clears both after
     * unbinding, so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;

    // Miscellaneous flags.
    private int displayRotation = -1;
    /**
     * Gate which context menu entries are added and acted on. With shareAllowed false, no share
     * entry is offered.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    // Menu items.
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshVisible;
    private boolean shareMenuVisible = false;
    boolean trackInfoShowing;
    private boolean blinkState = false;
    // Parent checker data.
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    // Visual customization.
    private int toolbarColor;

    // Whether the activity is retained (if true, playback isn't stopped when the activity goes away.)
    private boolean activityRetained;

    // Receiver.
    private LocalBroadcastManager broadcastManager;

    // Returns the text to display for a now-playing request.
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Boom", artist "X", no album, year "2" gives "Boom (X, 2)". With only an
        // album "A" the result is "Boom (A)", and with no artist, album or year it is just "Boom".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum){
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // A shareable item gets its URI appended after a space, so the shared text carries
                // a link to the sound. This happens only when the item has a title.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Always wraps the text in the listening_to format, even when it is empty. Callers test
        // the raw text from this method for emptiness and fall back to the app name.
        return getString(R.string.listening_to, nowPlaying);
    }

    // Sets track as ringtone, notification, or alarm via the SetRingtone service,
    // asking for storage permission first if needed.
    private void requestStorageAndSetAs(int requestCode, int trackIndex) {
        // The request is stored before any asynchronous step, so the dialog listener and the
        // permission callback can recover both the action and the track.
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission there are two paths: show an explanation first when the
        // system advises it, or ask directly. The SET_AS_* value is used as the request code, so
        // onRequestPermissionsResult knows which action to finish.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest is read at click time rather than
                                        // captured. A later request made while this dialog is open
                                        // would therefore replace it.
                                        ActivityCompat.requestPermissions(Audio138973.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Both the negative button and any other button clear the
                                        // pending request, so a stale track index cannot be used
                                        // by a later callback.
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the action runs at once. An unknown request code
            // does nothing and only clears the pending fields.
            int ringtoneType = -1;
            switch (requestCode) {
                case SET_AS_RINGTONE_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAs(trackIndex, ringtoneType);
                    break;
                case SET_AS_NOTIFICATION_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAs(trackIndex, ringtoneType);
                    break;
                case SET_AS_ALARM_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAs(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Kicks off loading of the saved playlist, accepting one no older than maxAgeMillis.
    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist from intent service.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.action.LOAD",
                null, this, Audio138973_PlaylistManager.class);
        // Explicit intent to the playlist manager service. Its PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED reply reaches PlaylistManagerReceiver, which must be registered
        // (onStart) to see it.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Analytics.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the analytics title. Several call sites invoke it only for the call and drop the
        // result.
        return getString(R.string.Audio138973_activity_title);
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
    protected boolean isParentReachable() {
        // Parent navigation is allowed only when the shared checker reports the parent reachable
        // for the "material" key.
        return sParentHelper.isReachable(this, "material");
    }

    // Handlers.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers the three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar text.
        setToolbarTitle(R.string.Audio138973_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row sizes do not change the RecyclerView's own size, so layout passes can skip measuring
        // it again on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default app-name index, which the share paths use when no track text
        // is available.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // State variables.
        boolean gettingTrack = false;

        // Restores the track info dialog fields, the status text and the refresh menu flags, so a
        // rotation keeps the dialogs and the spinner state.
        if (savedInstanceState != null) {
            // Restore states.
            trackInfoShowing = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
            lastErrorHtml = savedInstanceState.getString(KEY_BAD7_HTML);

            pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // The presence of the parcelable, not a stored flag, tells whether a track info fetch
            // was in progress.
            gettingTrack = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) showStatusText(statusText);

            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshVisible = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Track to start playing when activity starts.
        Intent intent = getIntent();
        if (intent != null) {
            // An intent can ask for a track to start on launch. A value of -1 means none, and
            // refreshList or onServiceConnected consumes it once both the playlist and the service
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A load that is already running is not started again. Instead the flags are restored, and
        // the spinner is shown if the manager is expanding.
        if (!Audio138973_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138973_track_types,
                    R.array.Audio138973_track_files);
            if (playlistExpandable) {
                refreshVisible = true;
                // Asks for a saved playlist up to one day old. When the track info dialog or a
                // fetch was restored, the maximum age passed is 0 instead.
                loadPlaylist(!trackInfoShowing && !gettingTrack ? MILLISECS_PER_DAY : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one expandPlaylist uses, so isSamePlaylist can recognise
                // a playlist built either way as the same one.
                expander.id = "Audio138973/playlist_589630_617121_138973";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio138973_track_files,
                        R.array.Audio138973_track_titles, R.array.Audio138973_track_descriptions,
                        R.array.Audio138973_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays and shows it at once, with no service round trip.
                this.playlist = trackExpander.build();
                // Refresh the list with this data.
                refreshList();
            }
        } else {
            // Expanding option enabled?
            if (savedInstanceState == null) {
                // On a fresh start during a load, the expandable flag is recomputed, since no
                // saved state exists to restore it from. Both flags get the same value.
                refreshVisible = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio138973_track_types, R.array.Audio138973_track_files);
            }

            if (Audio138973_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set hardware volume keys to control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set ads.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation for the comparison in onPause.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    protected void onDestroy() {
        // Stops playback unless the activity is only being recreated for a configuration change.
        // activityRetained is true in that case.
        if (audioService != null) {
            // Stop player if it's playing and this isn't during rotation change.
            if (!activityRetained && audioService.isPlaying()) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Cancels a pending info fetch so its callback cannot show a dialog for a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The PLAYER_TYPE extra of 1 matches the value this class assigns to
        // audioService.playerType everywhere else.
        if (!serviceConnected && !serviceBindRequested) {
            // Need to bind audio service for future interactions.
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            bindIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers.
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
            IntentFilter filter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Set up local intent filter and register this component to receive loaded playlist.
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist when the activity stops, unless a save is already running,
        // so the next load can reuse it.
        if (playlistExpandable && !Audio138973_PlaylistManager.isSaving(this)) {
            // Save current playlist for later runs.
            savePlaylist();
        }
        // Stops the cache reconciliation task, since it reads activity fields that onStop is about
        // to change.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from services.
        if (serviceConnected) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        // Unregister receivers.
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

        // Clear visual objects.
        titleView = null;
        seekBar = null;

        // Clear menu items.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Load playlist or expand if expandable option is enabled.
        if (playlistExpandable) {
            AdManager.refresh();

            // Get playlist status.
            PlaylistStatus status = Audio138973_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop player if it's playing and the device isn't rotating.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (displayRotation == currentRotation) {
                    // Stop player here.
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Save list position and retain state.
        saveListPosition();
        // Cleared here and set to true again by onRetainCustomNonConfigurationInstance, which the
        // framework calls only during a configuration change and before onDestroy reads the flag.
        activityRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves by the home key or similar, except while a
        // configuration change has retained the activity.
        if (audioService != null) {
            // Stop player if it's playing and this isn't during rotation change.
            if (!activityRetained && audioService.isPlaying()) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, the storage-permission step runs next. Otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Finishes the "set as" action that asked for storage permission, using the track index
        // stored before the request. Other codes go to the superclass.
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a later callback cannot reuse a stale request.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Update info with current track.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Only fills the view while the dialog is meant to be showing. Each optional
                // section hides its heading, divider line and text when its value is null or
                // empty.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text. Before layout, scrollTo would be limited by an empty
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the info fetch when the progress dialog appears. Live streams use
            // StreamInfoTask2, asset tracks use AssetInfoTask on an opened descriptor, and other
            // tracks use StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose URL matches the last failed query skips the network and
                        // shows the dialog with empty info.
                        if (isDifferentFromLastError(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastErrorHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            loadTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        // Set up listener for loading track info.
                        TrackInfoListener listener = new Audio138973TrackInfoListener(this, track);

                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;
                            try {
                                String path = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: playlist folder "sfx" and URI "a.mp3" give the asset
                                // path "sfx/a.mp3". A null or empty folder leaves the URI
                                // unchanged.
                                String assetPath = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + path : path;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrack = null;
                                // The dismissal is posted instead of done directly, because this
                                // code runs while the framework is still preparing the dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoShowing = false;
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            loadTask = streamInfoTask;
                            streamInfoTask.execute(track.uri);
                        }
                    }
                } else {
                    // Without a pending track, such as after cancellation, the progress dialog is
                    // dismissed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoShowing = false;
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create track info view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disable track info.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Disable track info.
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Create progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so it is built fresh next time. Nothing happens when no task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Attempt to cancel async task and dialog.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get menu inflater.
        MenuInflater inflater = getMenuInflater();

        // Inflate default menu.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Control visibility of share action.
        if (shareMenuVisible) {
            // When visible, share is forced onto the action bar with its icon. Otherwise the item
            // is removed from the inflated menu.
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

        // Control visibility of refresh action.
        if (refreshVisible) {
            // Save reference for animating.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Add more custom menu items (if any).
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set ad.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current track info.
        if (pendingTrack != null) {
            // Stored only when a fetch is pending, so onCreate's null check can tell whether one
            // was running.
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(KEY_BAD7_HTML, lastErrorHtml);
        savedInstanceState.putBoolean(KEY_TRACK_INFO_SHOWING, trackInfoShowing);
        // The scroll offset is read from the live dialog view. When the dialog is not showing, the
        // last stored trackInfoScrollY is not written.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saves the spinner and menu flags, so onCreateOptionsMenu rebuilds the same menu after
        // recreation.
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshVisible);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set to true so playback isn't stopped during the configuration change.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int index) {
        // Get toolbar color.
        if (swatchColor != -1) toolbarColor = swatchColor;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check appropriate repeat mode.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Example: a repeat mode of ALL_TRACKS checks the repeat_mode_all radio item. Any
                // mode other than ONE_TRACK or ALL_TRACKS leaves repeat_mode_off checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int radioId = R.id.repeat_mode_off;
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    radioId = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    radioId = R.id.repeat_mode_all;
                }
                MenuItem menuItem = repeatModeMenu.findItem(radioId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            // Shuffle items are not handled here and go to the superclass.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one, the item falls through to default
                // handling.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Saves the scroll position first, so refreshList can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                // Remember the current position.
                saveListPosition();

                // Start playlist refresh.
                expandPlaylist();

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138973");
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlaying = "";
                // With an active service, the share text comes from the service's now-playing
                // text, unless it equals the no_track string, plus the current item's URI when
                // shareable. Otherwise the playlist's current item is used, and the app name is
                // the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(track);
                }
                String listeningTo = (nowPlaying.length() == 0) ?
                        getString(R.string.listening_to, AppNames.getName(this, appNameId)) :
                        nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item returns false only if the superclass also declines it.
        if (!handled) {
            // Use default handling.
            if (!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index, which onContextItemSelected reads back. An
        // invalid index adds no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                // Set title.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add set as ringtone item.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                // Add set as notification item.
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_MENU_GROUP, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                // Add set as alarm item.
                if (alarmAllowed) {
                    menu.add(ALARM_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add share item.
                if (shareAllowed) {
                    menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id carries the track index. An id of -1 means no track and goes to default
        // handling.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    // Write-settings access comes first, then storage permission, then the
                    // SetRingtoneService job. requestWriteSettings resumes this chain through
                    // onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(SET_AS_RINGTONE_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(SET_AS_RINGTONE_REQUEST, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(SET_AS_NOTIFICATION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(SET_AS_NOTIFICATION_REQUEST, trackIndex);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(SET_AS_ALARM_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(SET_AS_ALARM_REQUEST, trackIndex);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                String listeningTo = (nowPlaying.length() == 0) ?
                                        getString(R.string.listening_to, AppNames.getName(this, appNameId)) :
                                        nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case CACHE_DELETE_MENU_GROUP:
                    // Deletes a cached copy through the bound cache service when one is connected.
                    // Otherwise a DELETE intent asks the service to do it.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_ADD_MENU_GROUP:
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only remote files that are not live streams can be cached. A stream has
                        // no end to download.
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_CANCEL_MENU_GROUP:
                    audioItem = null;
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case CACHE_ADD_PLAY_MENU_GROUP:
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // The PLAY intent is wrapped in a PendingIntent that the cache service
                            // fires when the download ends. The load intent gets its own
                            // RequestCodes.next() code, because PendingIntents that differ only in
                            // extras and share a request code would be treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist downloadPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (downloadPlaylist != null) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }

                            // Add playlist commands.
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio138973_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                            }
                            // Lets the audio service reload this playlist from its file by itself,
                            // through the manager's load intent.
                            Intent loadIntent = Audio138973_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // With a bound cache service the download is queued directly.
                                    // Otherwise a DOWNLOAD intent carries AUTOPLAY true and the
                                    // pending intent.
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            // Analytics.
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio138973");
                        }
                    }
                    break;
                case PLAY_MENU_GROUP:
                case PLAY_SELECTED_MENU_GROUP:
                    playTrack(trackIndex);
                    // Analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138973");
                    break;
                case PAUSE_MENU_GROUP:
                    boolean isCurrentTrack = false;
                    String action = null;
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current track. Any other row is ignored.
                        isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    isCurrentTrack = false;
                    action = null;
                    if (audioService != null && playlist != null) {
                        isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case SEEK_ZERO_MENU_GROUP:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        // Example: resetting the current track seeks the player to 0 and clears
                        // its saved progress. Any other track only has its saved progress cleared,
                        // which needs the cache service.
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset the saved progress of the track.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            // Reset the saved progress of the track.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        // The list is redrawn so progress shown in rows reflects the reset.
                        if (changed) {
                            // Refresh list to show any updated progress values.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Opening the progress dialog starts the fetch in onPrepareDialog,
                            // which reads pendingTrack.
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            // Use default handling.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138973");
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                // Plays the playlist's current index, or 0 without a playlist. The service also
                // receives the playlist first, so the index refers to it.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);
                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138973");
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
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the list's current index moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move to previous track in list.
                playlist.previous();
                // Refresh list so current track is highlighed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances while it plays this playlist, otherwise
            // only the local index changes.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move to next track in list.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // Refresh list so current track is highlighed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows a toast
            // naming the new mode.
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
                default:
                    break;
            }
        }
    }

    // Helper functions.

    private static String getEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row under "listIndex" in this activity's preferences.
            // NO_POSITION, for example with an empty list, is saved as 0, and refreshList scrolls
            // back to it.
            int firstVisibleRow =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION) firstVisibleRow = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes the mode to the service, the playlist and the preferences. getRepeatMode reads the
     * preference first, so this keeps later reads in line with the choice.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Save to service, playlist, and preferences.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(PREFS_SOUND_BOARD,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show message.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;

        // Check preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_SOUND_BOARD, MODE_PRIVATE);
        if (prefs != null) {
            // Reads the stored name, with "OFF" as the default when nothing has been saved yet.
            playlistRepeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        // Check playlist.
        if (playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistRepeatMode = audioService.getRepeatMode();
            } else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Check playlist.
        if (playlistShuffleMode == null) {
            if (playlist != null) {
                playlistShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistShuffleMode = audioService.getShuffleMode();
            } else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistShuffleMode;
    }

    private void startRefreshSpinner() {
        // With the menu item present, the action view is expanded now and the pending flag is
        // cleared. Otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clears the pending flag even when no menu item exists, so a stale spin is not started
        // later.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private boolean canWriteSettings() {
        // API 23 and later need the user to grant write-settings access. Earlier versions return
        // true without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Explains the need first. The OK button opens this package's write-settings page, and its
        // result returns to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons, and its which argument tells OK from cancel. The
        // cancel listener covers dismissal by back or an outside touch.
        AlertDialog dialog =
                builder.setMessage(confirmMessage)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as telephony present. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isDifferentFromLastError(String url) {
        // A null URL returns false, so such a stream gets the empty info dialog rather than a
        // query.
        return (url != null && !url.equals(lastErrorHtml));
    }

    // Checks whether a cached file exists on storage.
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not connected or the name is empty. Otherwise it checks
        // the file at the path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Starts the service that saves the current playlist.
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.action.SAVE",
                null, this, Audio138973_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist object is handed over through a static setter before the SAVE intent
        // starts, and the service then saves it to PLAYLIST_FILENAME.
        Audio138973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Set up intent for asynchronous update.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio138973_PlaylistManager.class);

        // The seed playlist carries the id, modes and class name. The service adds tracks from the
        // resource arrays passed below, then saves because SAVE_AFTER_EXPANDING is true. The
        // result comes back as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
        initialPlaylist.id = "Audio138973/playlist_589630_617121_138973";
        initialPlaylist.source = Playlist.PlaylistSource.MANUAL;
        initialPlaylist.shuffleMode = getShuffleMode();
        initialPlaylist.repeatMode = getRepeatMode();
        initialPlaylist.className = getClass().getName();

        Audio138973_PlaylistManager.setCurrentPlaylist(initialPlaylist.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio138973_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio138973_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio138973_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio138973_track_types);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch service.
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once and later handed each new playlist, which keeps scroll state
        // and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio138973));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to last position.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Check for auto-start based on autoPlayTrack field.
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist. This avoids cutting into playback of this playlist. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistRestored = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistRestored)) {
                    // Start the requested track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlaylistRestored = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistRestored)) {
                    // Start the first track.
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Play track selected from either track list or audio player.
    private void playTrack(int trackIndex) {
        // The index is set on the playlist before the service receives it, so the service starts
        // from the chosen track. The track is looked up through the adapter, which holds the same
        // playlist.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Reset title.
                titleView = null;
                // Without a live connection, binding with the play intent lets the activity send
                // later commands to the service.
                if (!serviceConnected) {
                    // Need to bind audio service for future interactions.
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True only when the service's playlist is recognised as this activity's. The receivers
        // and prev/next use it to decide who owns playback.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping its current track and position.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist = loadedPlaylist before calling, so this compares the
                // service copy with the new one. When they differ and are not the same playlist,
                // the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Try to preserve current track in new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the playback position across, so the handed-over playlist resumes at the
                // same point.
                loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setTrackAs(int trackIndex, int ringtoneType) {
        Toast toast = null;

        // Writing the sound file needs mounted external storage. Otherwise a toast names the sound
        // type that could not be set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get track.
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Check for live stream.
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Call service to create new file and set as ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Populate audio info fields for the job.
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        // Start service.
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
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String typeName = null;
        // Throws for any type other than the three RingtoneManager constants, the only types
        // callers here pass.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    // Shows the track info dialog with the title, description and stream metadata of a track.
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once, so a cancel arriving now finds no task. The dialog work itself is
        // posted to the handler's thread.
        loadTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    String shoutcast;
                    // Example: an item "Radio" with song title "Tune" gives the title "Radio", two
                    // line breaks, then "Tune". The stream block lists status, listeners, peak,
                    // maximum and bitrate on separate lines. The shared empty instance is compared
                    // by identity and gets no stream block.
                    if (info != null && info != TrackInfo2.empty()) {
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + newLine + newLine + info.getSongTitle() :
                                item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    private void showStatusText(String errorMessage) {
        statusText = errorMessage;
        // The title view is looked up lazily, since onStop and playTrack null it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(statusText);
    }

    // Service connections.

    // Class for interacting with the audio service interface.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service interface.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            // Flag service has replied.
            serviceConnected = true;

            // Check for playlists. If the service has none, give it the activity's one.
            // If the service holds the same playlist, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding the same playlist wins, and the list switches to the service's
                // copy so the current track matches playback. A service without tracks is given
                // this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A pending launch or auto-play request is served here when the connection arrives
                // after the playlist is ready.
                if (autoPlayTrack >= 0) {
                    // Start playing the requested track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Flag service is disconnected. Service has probably gone away
            // due to low memory conditions.
            serviceConnected = false;
        }
    };

    // Class for interacting with AudioCacheService interface.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service interface.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select new cache for this activity instead of default one.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio138973_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Flag service is disconnected. Service has probably beeen killed
            // due to memory pressure.
            cacheBound = false;
            // Clears only the flag and the helper reference. audioCacheService keeps its last
            // value.
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time view between visible and invisible, which makes the
            // time blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Works on a local copy of audioService. A position of -1 sets the bar to -1 and the
            // label to "0:00". The updater reposts itself every 1000 ms while the service plays,
            // so it stops by itself on pause or stop.
            if (audioService == null || seekBar == null) return;

            // Get interface.
            AudioService audioService = Audio138973.this.audioService;

            // Update display.
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Reschedule at set interval if still running.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Audio service broadcast receiver receives track status broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if this activity's playlist isn't the one playing.
            if (!isPlaylistPlaying()) return;

            // A state change redraws every row, so the rows can reflect the new playback state.
            // The extras read here are not used.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Moves the seek bar and the time label to the broadcast position, with 0 when
                    // the extra is missing.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                // Playback errors are shown in the title view, and the text is kept for saved
                // state.
                if (statusText != null) showStatusText(statusText);
            }
        }
    }

    // Set ringtone broadcast receiver receives set ringtone replies.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both replies are received, but neither changes the UI.
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Check for restored playlist.
                boolean isPlaylistRestored =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore repeat and shuffle modes, or load from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio138973_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Save loaded playlist.
                    playlist = loadedPlaylist;

                    // Restore playlist modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update track info in service, but don't touch player.
                    updateServicePlaylist(playlist);

                    // Refresh list.
                    refreshList();

                    // Save current state to persist repeat and shuffle mode and changes.
                    savePlaylist();

                    // Update track info in service.
                    if (isPlaylistRestored) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start task to expand playlist and save it.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check for restored playlist.
                boolean isPlaylistRestored =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore repeat and shuffle modes, or load from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio138973_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Save loaded playlist.
                    playlist = loadedPlaylist;

                    // Restore playlist modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update track info in service, but don't touch player.
                    updateServicePlaylist(playlist);

                    // Refresh list.
                    refreshList();

                    // Update track info in service.
                    if (isPlaylistRestored) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop refresh spinner.
                stopRefreshSpinner();
            } else if ("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusMessage =
                        intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // Convert status string to enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_LOADING:
                            // Ignore loading errors.
                            break;
                        case ERROR_EXPANDING:
                            // Remove progress indicator.
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            // Ignore saving errors.
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache service's records with the files on storage and
     * the service's playback state. It reports whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio138973 activity;

        @Override
        protected void onCancelled() {}

        @Override
        @SuppressWarnings("deprecation")
        protected Boolean doInBackground(Object... dummy) {
            boolean changed = false;
            // Does nothing without both a playlist and a connected cache service, and then returns
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get current network connection.
                boolean isWifi = NetworkState.isWifi();
                boolean isNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Check whether the service plays this playlist and which item is current.
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so no row counts as current.
                    AudioItem currentItem = (isPlaylistPlaying) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through items and compare actual file system with
                    // cache item saved and name fields.
                    int trackCount = activity.playlist.size();
                    // Checks isCancelled on each pass, so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.saved) {
                                    // A saved record stays saved only on Wi-Fi with the file still
                                    // present. Otherwise it is marked unsaved.
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Set state to not saved.
                                        activity.audioCacheService.setItemSaved(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unsaved record becomes saved when Wi-Fi is
                                    // up and the file exists. Otherwise it goes back to NONE.
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Set state to saved.
                                        activity.audioCacheService.setItemSaved(itemPath, true);
                                    } else {
                                        // Reset state.
                                        activity.audioCacheService.setItemStatus(itemPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when a network is up, only for
                                // remote, non-live items.
                                if (isNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    // Set playing cache items to stopped.
                                    activity.audioCacheService.setItemStatus(itemPath,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check for playing or paused playlists.
                            if (isPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheState state;
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused. The continue skips
                                // the update when the service is neither playing nor paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                // Set playing/paused cache items to current state.
                                activity.audioCacheService.setItemStatus(itemPath, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved state is checked.
                    int trackCount = activity.playlist.size();
                    // Without the audio service only the saved state is reconciled, by the same
                    // Wi-Fi and file rules as above.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.saved) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Set state to not saved.
                                    activity.audioCacheService.setItemSaved(itemPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Set state to saved.
                                        activity.audioCacheService.setItemSaved(itemPath, true);
                                    } else {
                                        // Reset state.
                                        activity.audioCacheService.setItemStatus(itemPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task ran to the end and changed a record.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
