/*
 * Runs a soundboard screen that lists the tracks of one playlist, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its track info. The playlist is built at once from resource arrays. When it is expandable,
 * a playlist manager service loads it from a JSON file, expands it and saves it, and its local
 * broadcasts hand the result back through PlaylistManagerReceiver. The fields playlist,
 * audioService and audioCacheService are shared by the menus, the receivers and both service
 * connections. Most actions check them for null, because the bindings only finish some time after
 * onStart. Setting a sound passes through a write-settings check and then a storage permission
 * request, with pendingRingtoneType and pendingTrackIndex carrying the choice across the system
 * screens.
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
 * The activity itself is the adapter's click and context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu. Dialog ids, the settings request code
 * and the permission request codes are matched in separate callbacks, which is why
 * TRACK_INFO_DIALOG and FILE_NOTIFICATION_PERMISSION_REQUEST can both be 2.
 */
public class Audio135374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Dialog id of the track info dialog. */
    private static final int TRACK_INFO_DIALOG = 2;

    /** Dialog id of the progress dialog shown while getting track info. */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /** Request code for the write settings screen. */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /** Permission request codes, equal to the pending sound type. */
    private static final int FILE_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * The three permission request codes double as sound types. setSoundWithPermission passes
     * pendingRingtoneType as the request code, so onRequestPermissionsResult can tell from the
     * code alone which sound was asked for. They must keep the values 1 to 3.
     */
    private static final int FILE_NOTIFICATION_PERMISSION_REQUEST = 2;
    /**
     * Alarm is sound type 3 here, but setRingtone receives 4 for it. For example, code 3 comes
     * back to onRequestPermissionsResult, leads to setRingtone(pendingTrackIndex, 4), and
     * getSoundTypeName(4) then picks alarm_sound.
     */
    private static final int FILE_ALARM_PERMISSION_REQUEST = 3;

    /** Audio service broadcasts receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The set ringtone receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** The audio service. */
    private AudioService audioService;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** Whether the audio cache service is connected. */
    private boolean cacheServiceBound;

    /** The playlist. */
    private Playlist playlist;

    /** The playlist loader. */
    private PlaylistLoader playlistLoader;

    /** The cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;

    /** App name index. */
    int appNameIndex = -1;

    /** Ringtone type chosen to be set. */
    private int pendingRingtoneType = -1;

    /** Track index chosen to be set as ringtone. */
    private int pendingTrackIndex = -1;

    /** The player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The toast. */
    private Toast toast = null;

    private int defaultFlagsA = -536870913;

    private int defaultFlagsB = -536870913;

    /** Shared preferences name holding the repeat mode. */
    protected static final String REORDER_PLAYLIST_ACTIVITY_PREF = "com.lorvaza.sfxclashroyale.SoundBoardActivity";

    /** Key for which list item index to retain. */
    protected static final String REORDER_LIST_INDEX_KEY = "listIndex";

    /** Playlist is expandable flag. */
    private boolean playlistIsExpandable;

    /** If the service is bound for this activity. */
    private boolean serviceBound = false;

    /** If the bind has been requested, but not disconnected yet. */
    private boolean serviceBindRequested = false;

    /** Play first track flag. */
    private boolean playFirstOnStart;

    /** Set to true when retaining instance. */
    private boolean retainingInstance;

    /** Track index to play once service is bound. */
    private int autoPlayTrack = -1;

    /** The enabled state of the ringtone menu. */
    private boolean ringtoneMenuEnabled = true;

    /** The enabled state of the notification menu. */
    private boolean notificationMenuEnabled = true;

    /** The enabled state of the alarm menu. */
    private boolean alarmMenuEnabled = true;

    /** The enabled state of the share menu. */
    private boolean shareMenuEnabled = false;

    /** The enabled state of the share action. */
    private boolean shareActionVisible = false;

    /** The refresh is pending flag. */
    private boolean startProgressWhenActionReady;

    /** The need refresh action flag. */
    private boolean needRefreshAction;

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;

    /** The track info dialog. */
    private View trackInfoView;

    /** The track info scrollview scroll Y position. */
    int trackInfoScrollY;

    /** The track info title string. */
    String trackInfoTitle;

    /** The track info album string. */
    String trackInfoAlbum;

    /** The track info artist string. */
    String trackInfoArtist;

    /** The track info year string. */
    String trackInfoYear;

    /** The track info shoutcast info string. */
    String trackInfoShoutcast;

    /** The track info description string. */
    String trackInfoDescription;

    /** The audio item for which we're getting track info. */
    AudioItem pendingItem;

    /** The track info task. */
    TrackInfoTask trackInfoTask;

    /** The last stream URI for which getting track info failed. */
    volatile String lastBadHtml;

    /** Blink on indicator. */
    private boolean blinkOn = false;

    /** Handler to post to the UI thread. */
    private final Handler handler = new Handler();

    /** For generating the share text content. */
    private String statusText;

    /** The seek bar. */
    private SeekBar seekBar;

    /** The time current text view. */
    private TextView timeCurrentText;

    /** The track title view. */
    private TextView trackTitleView;

    /** The current swatch of the action bar. */
    private int toolbarSwatch;

    private static boolean sActive = true;

    /** The parent checker. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Display rotation when the activity was created. */
    private int initialRotation = -1;

    /** The audio service connection. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once a bind requested in onStart or playTrack completes. The
        // service object comes from the binder's reference, so audioService stays null until then,
        // and each earlier action that needs it is skipped.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Nothing more happens until both a playlist and the service exist. While an
            // expandable playlist is still loading, PlaylistManagerReceiver does this syncing
            // later instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist with the local one replaces the
                // local copy, so the service's current index shows in the list. The else branch
                // runs only when the service holds no tracks. A different non-empty service
                // playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing queued, so it is handed this activity's playlist
                    // with player type 1 and auto play turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack index from the launching intent takes priority over
                // playFirstOnStart. Both are cleared after use, so a later reconnect does not
                // start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnStart = false;
                    return;
                }
                if (playFirstOnStart) {
                    playTrack(0);
                    playFirstOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here. audioService keeps its reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** The audio cache service connection. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at the shared audio_cache.dat and then asked to
        // merge and delete this activity's own Audio135374_cache.dat. Until this runs,
        // audioCacheService is null, and the context menu actions fall back to sending intents to
        // AudioCacheService.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio135374_cache.dat");
        }

        // Losing the cache service also drops playlistLoader, besides clearing the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /** Toggles the visibility of the current time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips blinkOn and shows or hides the current-time text, so repeated runs make
        // it blink. Nothing changes until setTimeText has looked up the view.
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Updates the seek bar and time text each second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service and updates the seek bar and time text. While the
        // service still plays, it posts itself again 1000 ms later on the seek bar. Once playback
        // stops the chain ends, and the runnable must be posted anew to restart it.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none: the bar receives -1 and the text
                // shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets up the list and restores the state written by onSaveInstanceState. It then gets a
     * playlist in one of three ways: it waits for a load or expand already running in the playlist
     * manager, it starts a load of the saved JSON file, or it builds the playlist at once from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio135374_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameIndex starts at -1, so the default app name index is looked up only once per
        // instance. It is used later as the share text fallback.
        if (appNameIndex == -1) {
            appNameIndex = AppNames.getDefaultIndex(this);
        }

        boolean needTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState. A restored pending
        // item means track info was being fetched when the activity was recreated, and that forces
        // a zero stale time for the load below.
        if (savedInstanceState != null) {

            // restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back onto the title view keeps an error message
            // visible across rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track. A value of 0 or more is played once
            // both the service and the playlist are ready, in onServiceConnected or
            // updatePlaylistView, whichever runs with both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnStart = false;
        // When the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. On a fresh start only the expandable flag is worked
        // out here, so the refresh action still appears in the menu.
        if (Audio135374_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio135374_track_types, R.array.Audio135374_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The spinner is restarted only for an expansion. A plain load in progress shows no
            // animation.
            if (Audio135374_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio135374_track_types, R.array.Audio135374_track_files);
            if (playlistIsExpandable) {
                // With no track info showing or pending, the saved file counts as stale after
                // 86400000 ms, which is 24 hours. With a track info dialog showing or pending, the
                // stale time passed is 0.
                needRefreshAction = true;
                // load the saved playlist from the file
                startLoadService(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, with the current repeat and shuffle modes. It uses the same id string as
                // expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio135374/playlist_589630_617121_135374";
                builder = builder.withResources(this, R.array.Audio135374_track_files, R.array.Audio135374_track_titles, R.array.Audio135374_track_descriptions, R.array.Audio135374_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                updatePlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept, so onPause can tell a screen turn from leaving the
        // screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 is ignored, so the last valid toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchIndex) {
        if (swatch != -1)
            toolbarSwatch = swatch;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio135374_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Delayed ads load into the same content layout as the banner requested in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether the parent activity is reachable by Up navigation.
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static checker shared by all instances, with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Get the "now listening" text for an item.
     * @param item The item to get the "now listening" text for.
     * @return "Now listening" string.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";

        // A null item or an empty title skips the decoration and falls back to the URI alone. With
        // no URI either, the listening_to argument is the empty string.
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Details that are present are joined inside parentheses in the order artist, album,
            // year. For example, title Intro with artist Band and album Live gives Intro (Band,
            // Live), and album Live alone gives Intro (Live).
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // Only shareable items get their URI appended after a space, e.g. Intro (Band, Live)
            // followed by the URI. The result is always wrapped in the listening_to format string.
            if (item.isShareable()) {
                listeningTo = (title.length() > 0) ? title + " " : title;
                listeningTo += item.uri;
            } else {
                listeningTo = title;
            }
        } else {
            String uri = item != null ? item.uri : null;
            if (uri != null && uri.length() > 0) {
                listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Checks permissions and sets the sound for the selected track index and type.
     * After the method finishes, pendingRingtoneType and pendingTrackIndex will be set to -1 if the action was performed or cancelled.
     * @param soundType The type of sound: 1 for ringtone, 2 for notification, 3 for alarm sound.
     * @param trackIndex The track index.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // The choice is stored first, because the rationale dialog, the permission request code
        // and the result callback all read it back from these fields rather than from the
        // arguments.
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        // Without storage write permission nothing is set yet. The request code passed is
        // pendingRingtoneType, the sound type 1 to 3, so onRequestPermissionsResult knows which
        // sound to set on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, an OK/Cancel dialog explains
            // the need first. OK asks for the permission again, while Cancel or dismissing the
            // dialog clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user, then request again
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio135374.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // no explanation needed: request the permission
                ActivityCompat.requestPermissions(Audio135374.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
            }
        } else {
            // Sound type 3 (alarm) is turned into ringtone type 4 here, while 1 and 2 pass
            // unchanged. The pending values are cleared at once, because no callback is waiting
            // for them.
            switch (soundType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the load service.
     * @param staleSpeedMillis The milliseconds between last save time and now that qualify the playlist as being stale.
     */
    private void startLoadService(long staleSpeedMillis) {
        // The LOAD action names the JSON file and its maximum age, which the caller picks. With 0
        // any saved copy counts as stale, and with 86400000 a copy older than a day does.
        Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.LOAD", null, this, Audio135374_PlaylistManager.class);
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135374_playlist.json");
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", staleSpeedMillis);

        startService(serviceIntent);
    }

    /**
     * Sets the track information from the stream info.
     * @param item The current audio item.
     * @param trackInfo The stream info.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {

        // Only the title, trackInfoShoutcast and the description are filled. Artist, album and
        // year are always reset to empty, so onPrepareDialog hides those sections.
        String detailSequence;
        // An absent info object, or one identical by reference to TrackInfo2.empty(), yields the
        // plain item title and an empty details block.
        boolean isEmpty = trackInfo == null || (trackInfo == TrackInfo2.empty());
        if (!isEmpty) {
            String newLine = System.getProperty("line.separator");

            // A non-empty song title is appended below the item title after two line separators.
            // For example, Radio and Song give Radio, a blank line, then Song.
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The details block stacks five lines, each formatted by its string resource: online
            // or offline status (any nonzero status counts as online), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            detailSequence = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            detailSequence = "";
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = detailSequence;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets and shows the track information from the stream info.
     * @param item The current audio item.
     * @param trackInfo The stream info.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 trackInfo) {
        // The fields are cleared at once on the calling thread. The dialog work is posted to the
        // handler, which was created with the activity and so runs it on the main thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown. The scroll
                    // offset is reset to 0 so a new track opens at the top, and showingTrackInfo
                    // lets onPrepareDialog fill the view.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode in preferences, playlist and audio service.
     * @param repeatMode The repeat mode.
     * @param comment The toast text comment.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String comment) {
        // The mode is written to the service, the playlist and the shared preferences. Because
        // getRepeatMode reads the preferences first, it returns this mode next time, even after a
        // restart.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(REORDER_PLAYLIST_ACTIVITY_PREF, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by its enum name. getRepeatMode passes it back through
                // valueOf, so renaming a constant would leave stored values that no longer parse.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (comment != null && comment.length() > 0) {
            if (comment != null && comment.length() > 0) {
                // One Toast instance is kept and its text replaced, so repeated taps on the repeat
                // indicator update a single message rather than queueing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(comment);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog.
     * @param message The message.
     * @param listener The button click listener.
     * @param cancelListener The dialog cancel listener, or null.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so callers switch on BUTTON_POSITIVE versus
        // BUTTON_NEGATIVE. The cancel listener covers dismissal by the back key.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns whether the given stream URI differs from the last one for which getting track info failed.
     * @param streamUri The stream URI to check.
     * @return Whether the given stream URI is non-null and differs from the last failed one.
     */
    private boolean differsFromLastBad(String streamUri) {
        // A null URI never counts as different. A null lastBadHtml lets any non-null URI pass,
        // since equals(null) is false.
        return (streamUri != null && !streamUri.equals(lastBadHtml));
    }

    /**
     * Returns whether a file has been cached.
     * @param fileName The file name.
     * @return Whether the file has been cached.
     */
    private boolean hasCachedFile(String fileName) {
        // Returns false without touching the file system while the cache service is unbound or the
        // name is null or empty. Otherwise it asks the service for the full path and checks that
        // the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the user to grant the write settings permission.
     * @param setSoundType The type of sound to set.
     * @param trackIndex The track index.
     */
    private void requestWriteSettings(int setSoundType, int trackIndex) {
        // Stores the choice so onActivityResult can resume it when the system settings screen
        // returns. OK opens the write-settings page with WRITE_SETTINGS_REQUEST, while Cancel or
        // dismissal clears the choice.
        pendingRingtoneType = setSoundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String packageName = "com.lorvaza.sfxclashroyale";
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track index if the service plays an equivalent playlist.
     * @param newPlaylist The new playlist.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Nothing is done until both the service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist playlist2 = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over unchanged. Otherwise the
            // service's current track and playback position are carried into it first.
            if (playlist2 != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current playlist, it
                // must at least be the same playlist as the new one. If it is not, the method
                // returns and the service keeps what it holds.
                if (!playlist2.matches(playlist)) {
                    if (!playlist2.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by URI. For example, a track moved from index 4 to
                    // 2 is found at 2.
                    int playlist2Index = playlist2.getCurrentIndex();
                    if (playlist2Index == -1 || !AudioItem.areSame(playlist2.getItem(playlist2Index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlist2Index = newPlaylist.indexOf(currentItem);
                            if (playlist2Index == -1) {
                                playlist2Index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlist2Index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(playlist2Index)) {
                        newPlaylist.setCurrentIndex(playlist2Index);
                    }
                }
                // The position is copied even when the playlists match, so the new playlist
                // carries the position the service reports before it is handed over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Sets the displayed track text.
     * @param text The text to show.
     */
    private void setStatusText(String text) {
        // The text is kept in statusText so onSaveInstanceState can store it. The view is looked
        // up lazily and found again after playTrack or onStop clear the cached reference.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the current time text.
     * @param text The text to show.
     */
    private void setTimeText(String text) {
        // The time view is looked up once and reused. blinkTimer and progressUpdater both depend
        // on this cached view.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * This callback handles item selections.
     * @param position The position of the item which has been selected.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio135374");
    }

    /**
     * This callback handles item context menu creation.
     * @param contextMenu The context menu.
     * @param position The position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each added entry carries its sound action in the group id (1 ringtone, 2 notification, 3
        // alarm, 4 share) and the row position in the item id. onContextItemSelected reads both
        // back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio. setRingtone makes
            // the same check again before a ringtone is set.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles clicks on the player controls.
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the current playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135374");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // only the local cursor moves and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap on the repeat indicator moves one step around OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, and shows a toast for the new mode.
            switch (getRepeatMode()) {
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

    /**
     * Called to initialize the contents of the Activity's standard options menu.
     * @param menu The menu.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is kept, pinned to the bar with its icon, only when shareActionVisible
        // is set. Otherwise the item is removed from the inflated menu.
        if (shareActionVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for the spinner, and if startRefreshAnimation ran before
        // the menu existed, the deferred flag starts it now. Without needRefreshAction the item is
        // removed and the reference cleared, so no spinner is attempted.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called right before the options menu is to be shown, with the options menu so that it can be prepared.
     * This is called each time the menu is shown.
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the entry in the repeat submenu that matches the current mode. OFF and any other
        // value check the off entry.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = repeatMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * @param item The menu item that was selected.
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not consumed here, with ret still false, go to the base class.
        boolean ret = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    ret = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu apply only when a playlist exists. They pass a null
                // comment, so no toast is shown.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.stop:
                // Stop is consumed even when the service is not bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio135374.this, audioService.getClass()));
                }
                ret = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so updatePlaylistView can
                    // return to it when the expanded playlist arrives.
                    saveListScroll();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Refresh", "Audio135374");
                }
                ret = true;
                break;
            case R.id.share:
                {
                    String listeningText = "";
                    // With an active service, the share text comes from its now-playing text,
                    // skipped when it equals the no_track string, plus the current item's URI when
                    // that item is shareable. Otherwise the activity's own current item is
                    // described by getListeningText.
                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = getListeningText(playlist.getCurrentItem());
                    }
                    // If neither source gave any text, the app name is shared in the listening_to
                    // format instead.
                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                    startActivity(intent);
                }
                ret = true;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     * @param item The context menu item that was selected.
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        // The item id holds the row position set in onCreateItemContextMenu. An id of -1 marks
        // entries that are not tied to a row, and they go to the base class.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // On Android M and later, write-settings access is needed before the storage
                    // step. Without it the user is sent to the settings screen first, and
                    // onActivityResult continues the same choice.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettings(1, selectedIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettings(2, selectedIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettings(3, selectedIndex);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        // Sharing a row uses getListeningText for that item. A null item or a
                        // missing playlist shows an error toast and starts nothing.
                        AudioItem entry = playlist.getItem(selectedIndex);
                        if (entry != null) {
                            String listeningText = getListeningText(entry);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(Audio135374.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio135374.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                // show the track info
                if (playlist != null) {
                    // Showing the progress dialog triggers onPrepareDialog, which picks up
                    // pendingItem and starts the matching info task.
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    // Only cacheable items that are not live streams are downloaded. The service
                    // play intent is wrapped in a PendingIntent and passed as the autoplay intent.
                    // A second PendingIntent can load this playlist from its JSON file.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, Audio135374.this, AudioService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                        if (cachePlaylist != null) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135374_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio135374_PlaylistManager.createLoadIntent(this, "Audio135374_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent, with autoplay on and
                            // the play PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio135374");
                        } else {
                            Toast.makeText(Audio135374.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without any autoplay. When the cache service is
                        // unbound, a DOWNLOAD intent with AUTOPLAY false is sent instead.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service. While it is unbound, the selection is
                // consumed and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135374");
                return true;
            case 15:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135374");
                return true;
            case 16:
                if (audioService != null) {
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service holds, so other rows never interrupt playback.
                    boolean play = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));
                    if (play) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    boolean play = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));
                    if (play) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean success = false;
                    // When the row is the service's current track, restart seeks the service to 0.
                    // In either case, a bound cache service has the stored progress for the row's
                    // URI reset to 0. The list is redrawn only if one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or through a DELETE intent to
                        // AudioCacheService when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Saves the current list scroll position to the preferences for the activity.
     */
    private void saveListScroll() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences under listIndex. updatePlaylistView scrolls back to it.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(REORDER_LIST_INDEX_KEY, firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Builds a playlist shell with the shared id and the current modes and stores it in the
        // manager. It then sends EXPAND with the four resource array ids and asks for the result
        // to be saved to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast stops it.
        Intent expandPlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio135374_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.id = "Audio135374/playlist_589630_617121_135374";
        expanderBuilder.source = Playlist.PlaylistSource.MANUAL;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.className = getClass().getName();

        Audio135374_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());

        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135374_track_files);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135374_track_titles);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135374_track_descriptions);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135374_track_types);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135374_playlist.json");
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Updates the playlist view.
     */
    private void updatePlaylistView() {
        // Does nothing before the list view exists.
        if (recyclerView == null)
            return;

        // The first call creates the adapter, with this activity as its click and context-menu
        // listener. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio135374));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListScroll, or to row 0 if none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedPosition = preferences.getInt(REORDER_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // A requested track plays only if the service is stopped, or paused on another playlist,
        // so a paused track of this same playlist is not restarted. The request is dropped either
        // way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no pending request, the method leaves here.
                return;
            }
            playFirstOnStart = false;
        }
    }

    /**
     * Gets the repeat mode for the playlist (from preferences, playlist or service).
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The preferences default to OFF's name, so whenever the preferences object exists the
        // mode comes from there. The playlist and then the service are asked only if it does not.
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(REORDER_PLAYLIST_ACTIVITY_PREF, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Gets the shuffle mode for the playlist.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Plays the track at the given index.
     * @param trackIndex The track index.
     */
    private void playTrack(int trackIndex) {
        // The local cursor moves first, so the list shows the choice even when the service is
        // unavailable. An index with no adapter item leaves playback unchanged.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        // The service gets this playlist and a play action with the index. The cached title view
        // is dropped, so the next status update looks it up again.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected completes the wiring.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the selected track as the specified ringtone.
     * @param trackIndex The track index.
     * @param ringtoneType The ringtone type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage must be mounted. Otherwise a toast names the sound type, which is why
        // ringtoneType must be 1, 2 or 4 for getSoundTypeName.
        String folder = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(folder)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused, and ringtones are refused on devices without a
                    // phone radio. Everything else goes to SetRingtoneService with the item, the
                    // playlist folder and the type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio135374.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(Audio135374.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio135374.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio135374.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the sound type name from its value.
     * @param setSoundType The sound type value.
     * @return The sound type name.
     */
    private String getSoundTypeName(int setSoundType) {
        // Only 1, 2 and 4 are valid, matching the values setRingtone receives. A 3, or any other
        // value, throws IllegalArgumentException.
        int textId;
        switch (setSoundType) {
            case 1:
                textId = R.string.ringtone;
                break;
            case 2:
                textId = R.string.notification_sound;
                break;
            case 4:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setSoundType);
        }
        return getString(textId);
    }

    /**
     * Gets whether system settings can be written.
     * Returns true if the platform is pre-M.
     * @return True if ringtones, notification sounds or alarm sounds can be set.
     */
    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Gets the event name for this activity.
     * @return The event name.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Gets whether the phone service is available.
     * @return Whether the phone service is available.
     */
    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns whether the audio service is using this activity's playlist.
     * @return Whether the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Both references must be present and isSamePlaylist must hold. AudioServiceReceiver and
        // the prev/next buttons depend on this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the refresh animation.
     */
    private void startRefreshAnimation() {
        // If the refresh item is not yet in the menu, the request is kept in
        // startProgressWhenActionReady, and onCreateOptionsMenu starts the spinner later. The flag
        // is also saved across rotation.
        startProgressWhenActionReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // Also clears any deferred start, so a later menu creation does not restart the spinner.
        startProgressWhenActionReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist() {
        // The playlist is stored in the manager before the SAVE action is sent with the JSON file
        // name.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.SAVE", null, Audio135374.this, Audio135374_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135374_playlist.json");
        Audio135374_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handle results returning from another activity.
     * @param requestCode The request code passed.
     * @param resultCode The result code from the child activity.
     * @param data An Intent, or null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, granted write-settings access resumes the stored
        // choice through setSoundWithPermission, which may then ask for storage permission. A
        // refusal clears the choice. Other request codes go only to the base class.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for the result from requesting permissions, here for storage access.
     * @param requestCode The request code.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type. When the first result is granted, the
        // matching sound is set, with alarm mapped to type 4.
        switch (requestCode) {
            case FILE_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case FILE_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case FILE_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending choice is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A status of EXPANDED runs the
        // expansion again, SAVED reloads the file with a one-day stale time, and any other status
        // does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio135374_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadService(86400000L);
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
     * Give an object to pass to the newly recreated instance during a configuration change.
     * @return The object to pass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so onUserLeaveHint and onDestroy do not stop playback
        // while the activity is recreated. The next onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back. The scroll offset is taken from the live
        // dialog view and saved only while the dialog shows, so otherwise onCreate falls back to
        // 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while one is pending. onStop resets both
        // flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager only if it is not already
        // registered, so only broadcasts sent inside the app arrive. onStop unregisters and nulls
        // them, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved here, except while the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio135374_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync task is cancelled and dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and the spinner stopped. setStatusText and the position
        // receiver look the views up again when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is stopped on pause only while the display still has the rotation it had at
        // creation. For example, if the activity was created at ROTATION_0 and pauses at
        // ROTATION_90 during a turn, playback continues. The list scroll is always saved and
        // retainingInstance reset.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    boolean isInitialRotation = (initialRotation == rotation);
                    if (isInitialRotation) {
                        // Stop playing
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Stops playback when the user leaves the activity, unless it is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by a user action stops a playing service, unless a configuration
        // change is in progress.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                // Stop playing
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Called when this Activity is about to be removed from memory.
     */
    @Override
    protected void onDestroy() {
        // The same stop rule applies on destroy. Then the track info task is cancelled and the
        // references are dropped before the base class runs.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                // Stop playing
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the track info dialog or the progress dialog shown while getting track info.
     * @param id The dialog id.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info dialog wraps an inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from. OK or cancel
        // clears showingTrackInfo.
        switch(id) {
            case TRACK_INFO_DIALOG: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                return dialog.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            case GET_TRACK_INFO_DIALOG: {
                // The progress dialog is indeterminate. Cancelling it stops a running info task
                // and removes the dialog, so the next showDialog creates it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Prepares a dialog before it is shown.
     * @param id The dialog id.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Preparing the progress dialog is what starts the fetch, with the info task chosen by the
        // item's type. Preparing the info dialog copies the trackInfo fields into its view.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask2, unless the URI equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            ShowInfoDownloadListener callback = new ShowInfoDownloadListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // Show blank track info
                            onTrackInfoReady(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        ShowInfoCallback callback = new ShowInfoCallback(this, item);
                        // Asset items open a file descriptor under the playlist folder. For
                        // example, folder sounds and uri a.mp3 give sounds/a.mp3, and with no
                        // folder the uri is used alone. If opening fails, the task is dropped and
                        // ShowInfoRunnable is posted.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items that are not live streams are read by StreamInfoTask
                            // from their URI.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Without a pending item, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new ShowInfoErrorRunnable(this));
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Each section below is shown with its heading and divider only when its text is
                // non-empty, and hidden with GONE otherwise. An empty or null title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View devider = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (devider != null) devider.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (devider != null) devider.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    devider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (devider != null) devider.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (devider != null) devider.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    devider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (devider != null) devider.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (devider != null) devider.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    devider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (devider != null) devider.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (devider != null) devider.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    devider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (devider != null) devider.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted to the scroll view, so it applies
                            // after the new text is laid out. This happens only when a description
                            // is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (devider != null) devider.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * The cache sync task. Brings the cache item states of the playlist in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * activity must be assigned before execute, because doInBackground reads the playlist and
         * both services through it.
         */
        Audio135374 activity;

        @Override
        protected Boolean doInBackground(Void[] forNothing) {
            boolean needsUpdate = false;
            Playlist playlist = activity.playlist;
            // The pass runs only with a playlist and a bound cache service. Network state is
            // sampled once for the whole pass.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise AudioItem.empty() is compared against each row instead.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per row, so the cancel in onStop ends the
                        // loop early.
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                            // Mark a saved item unsaved if its file is gone; save a downloaded item if its file exists, else reset it
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                String fileName = cacheItem.fileName;
                                // hasCachedFile is true only on Wi-Fi with the file present. Every
                                // change made in the branches below also sets needsUpdate, which
                                // triggers the list redraw in onPostExecute.
                                boolean hasCachedFile = (isWifi && activity.hasCachedFile(fileName));
                                boolean saved;
                                if (cacheItem.saved) {
                                    saved = hasCachedFile;
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, saved);
                                        needsUpdate = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasCachedFile) {
                                            saved = true;
                                            activity.audioCacheService.setItemSaved(uri, saved);
                                        } else {
                                            CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                                            activity.audioCacheService.setItemStatus(uri, nextState);
                                        }
                                        needsUpdate = true;
                                    }
                                }

                                // Get the cache item state anew as it might have been set above
                                CacheItem.CacheState state = cacheItem.state;
                                // With a connection, QUEUED items that are cacheable and not live
                                // streams are queued again. PLAYING or STREAMING marks on rows
                                // other than the service's current one become STOPPED.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    CacheItem.CacheState nextState = CacheItem.CacheState.STOPPED;
                                    activity.audioCacheService.setItemStatus(uri, nextState);
                                    needsUpdate = true;
                                }
                            }

                            // Try updating the new currently playing track, if applicable
                            if (isSamePlaylist  && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState nextState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, nextState);
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState nextState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, nextState);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same as preceding, but without a current item
                    int count = activity.playlist.size();
                    // Without an audio service, only the saved and downloaded marks are
                    // reconciled, and play states are left alone.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                String fileName = cacheItem.fileName;
                                boolean hasCachedFile = (isWifi && activity.hasCachedFile(fileName));
                                boolean saved;
                                if (cacheItem.saved) {
                                    saved = hasCachedFile;
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, saved);
                                        needsUpdate = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasCachedFile) {
                                            saved = true;
                                            activity.audioCacheService.setItemSaved(uri, saved);
                                        } else {
                                            CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                                            activity.audioCacheService.setItemStatus(uri, nextState);
                                        }
                                        needsUpdate = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is redrawn only if the pass changed a cache item and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * An audio service broadcast receiver for the activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback started from another screen does not move this seek bar.
            if (!isPlayingThisPlaylist())
                return;

            boolean stateChanged = "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action);
            boolean positionChanged = "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action);
            boolean trackChanged = "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean trackIndexChanged = "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action);
            boolean isError = "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action);

            if (stateChanged) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // A state change redraws every row, so the rows can reflect the new service state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (positionChanged) {
                // Position broadcasts move the seek bar and time text. The bar is looked up
                // lazily, because onStop clears it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (trackChanged) {
                // nothing to do
            } else if (trackIndexChanged) {
                // nothing to do
            } else if (isError) {
                // An error message replaces the track title text and is kept in statusText across
                // rotation.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * A set ringtone service broadcast receiver for the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A playlist manager broadcast receiver for the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean pendingPlaylistSaved = "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistExpanded = "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean error = "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistLoaded) {
                // autoPlay is worked out before playlist is replaced, so it compares the service's
                // playlist with the old local one. It is true when the service has no playlist or
                // the same one.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist replaces the local one but keeps this screen's
                // repeat and shuffle modes. It is then synced to the service, shown, and saved
                // back to the file.
                Playlist playlist2 = Audio135374_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updatePlaylistView();

                    savePlaylist();

                    // If the service has no playlist or the same playlist, hand it the loaded one
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (playlistNotLoaded) {
                // No saved file could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if (playlistExpanded) {
                // Handled like a load, except that the result is not saved here, because the
                // EXPAND request already set SAVE_AFTER_EXPANDING. The spinner is stopped
                // afterwards.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio135374_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updatePlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if (pendingPlaylistSaved) {
                // nothing to do
            } else if (error) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name.
                // Only ERROR_EXPANDING changes anything, by stopping the spinner.
                String statusCode = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * An audio cache broadcast receiver for the activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
