/*
 * Drives a soundboard screen: a RecyclerView of playlist tracks backed by a bound audio service,
 * with option and context-menu actions to play, pause, cache, share, show track info, or install a
 * track as a ringtone, notification or alarm sound. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable reports true, loaded or expanded by
 * Audio133888_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and replace
 * the shared playlist field. onStart binds the service and registers the receivers, and onStop
 * tears them down, so updates driven by the service or by broadcasts only arrive between those two
 * calls. Installing a sound walks a chain of write-settings access, storage permission and a
 * SetRingtoneService start, and two pending fields carry the request across the asynchronous
 * callbacks. Track info is fetched while a progress dialog (id 3) shows, then displayed in an info
 * dialog (id 2).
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
import android.content.res.Resources;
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
 * The class is its own click listener for the transport buttons and both the row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it builds the adapter. The playlist field can be replaced by onCreate, the audio
 * service connection and PlaylistManagerReceiver, so code that reads it should not keep the
 * reference across callbacks.
 */
public class Audio133888 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Index passed to AppNames.getName for the share text when no track can be described. -1 means
     * none has been chosen yet, and onCreate then replaces it with AppNames.getDefaultIndex.
     */
    int appNameId = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while that dialog is showing, showTrackInfo resets it to 0 for each new track, and
     * onPrepareDialog scrolls back to it in a posted runnable.
     */
    int infoScrollY;
    /**
     * Text for the rows of the track info dialog (dialog 2), saved and restored through the
     * instance bundle. onPrepareDialog hides a row's heading, separator and text when its string
     * is null or empty, so clearing a field removes the whole section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched behind the progress dialog. It is non-null from the
     * context-menu request until showTrackInfo or a cancel clears it. It is also written to the
     * saved state, where onCreate reads its presence as an interrupted fetch.
     */
    AudioItem pendingTrackInfo;
    private CacheSyncTask cacheSyncTask;
    /**
     * The running info task, held so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo sets it back to null once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * True while the track info dialog is open, and cleared by both its OK button and its cancel.
     * onPrepareDialog fills the dialog only while this is set, and after a restore onCreate uses
     * it to choose a maximum cache age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose info request failed with error code -1 or -3.
     * isNewErrorText compares against it so that the same failing URL is not requested again, and
     * it survives recreation through the saved state. Because the field is volatile, a write made
     * on any thread is visible to later reads.
     */
    volatile String lastErrorText;
    protected LinearLayoutManager listLayoutManager;
    protected RecyclerView trackList;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View infoDialogView;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader playlistLoader;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when the extra is
     * absent. Whichever of the service connection or refreshPlaylistView handles it first plays it
     * and resets it to -1, so it is played at most once.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    private int toolbarColor;
    /**
     * While a permission request is outstanding, pendingTrackIndex holds the sound type code (1
     * ringtone, 2 notification, 3 alarm) and pendingPlayerType holds the playlist position. -1 in
     * both means nothing is pending. The pair carries the request from the permission prompt to
     * the asynchronous callback that reports the answer.
     */
    private int pendingTrackIndex = -1;
    private int pendingPlayerType = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. During a configuration
     * change the framework calls the retain hook after onPause, so the flag is true by the time
     * onDestroy runs and a rotation does not stop playback.
     */
    private boolean activityRetained;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It gates saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the bundle,
     * or computed on a first creation from Playlist.isExpandable.
     */
    private boolean refreshVisible;
    private boolean autoPlayFirst;
    /**
     * Remembers that refresh progress was requested while refreshMenuItem was still null, so that
     * onCreateOptionsMenu can replay the request once the menu exists.
     */
    private boolean progressPending;
    private int unsetMarkerA = 0xdfffffff;
    private int unsetMarkerB = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback, while serviceStarting marks a bind already
     * in flight. onStart checks both so that a second bindService is not issued before the first
     * connects, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * On connect, reconciles the local playlist with the service's and then serves any pending
     * autoplay request. This step has to happen here because playTrack does nothing while there is
     * no service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is reached through the binder's serviceRef. If that yields null, the
            // audioService check below skips all playlist work.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is loaded yet, so this
                // screen's playlist is installed with autoplay off. Playback only starts through
                // the explicit requests further down.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // When isSamePlaylist reports a match, the service's instance replaces the
                    // local one and the adapter is pointed at it. Row highlighting then follows
                    // the player's current index instead of a separate local copy.
                    boolean playlistChanged = playlist.isSamePlaylist(currentPlaylist);
                    if (playlistChanged) {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // The launch index takes priority over autoPlayFirst. Both are cleared after use,
                // so a later reconnect after onStop and onStart does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private AudioServiceReceiver audioReceiver;
    private boolean blinkOn = false;
    /**
     * Each run flips currentTimeView between visible and invisible, so two runs make one blink. It
     * does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread. UI work coming from task callbacks is
     * routed through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * leaving the screen apart from rotating it. -1 means it was not read and never equals a real
     * rotation value.
     */
    private int displayRotation = -1;
    /**
     * On connect, points the cache service at the shared cache file and passes this screen's own
     * cache file name to mergeAndDelete. On disconnect, the bound flag and playlistLoader are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio133888_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the playback position on the seek bar and time label once per second. A position of
     * -1 means the service has none, so the label shows 0:00. The runnable reposts itself through
     * the seek bar only while isPlaying is true, so the chain ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio133888.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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
        }
    };
    /**
     * A single toast reused for repeat-mode feedback. Calling setText and show on the same
     * instance replaces the previous message instead of queueing one toast per tap.
     */
    private Toast toast = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio133888_activity_title);

        // Fixed size tells RecyclerView that its own dimensions do not depend on the adapter's
        // contents, so content changes do not resize the list.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        // Set when the saved state carried an unfinished info fetch. Together with
        // showingTrackInfo, it makes the cached playlist load below use a maximum age of 0.
        boolean trackInfoLost = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastErrorText = bundle.getString("LastBad7Html");
            AudioItem track = bundle.getParcelable("GettingTrackInfo");
            pendingTrackInfo = track;
            if (pendingTrackInfo != null) {
                trackInfoLost = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved status message, such as an error reported by the audio service, is put back
            // into the title view straight away.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshVisible = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the playlist manager is loading or expanding, no new request is sent, and the
        // result is left to PlaylistManagerReceiver. The expandability flags are computed only on
        // a first creation, because a restore has already read them from the bundle.
        boolean loading = Audio133888_PlaylistManager.isLoadingOrExpanding(this);
        if (loading) {
            if (bundle == null) {
                boolean haveTracks = Playlist.isExpandable(this, R.array.Audio133888_track_types, R.array.Audio133888_track_files);
                refreshVisible = haveTracks;
                playlistExpandable = haveTracks;
            }
            // While an expansion is running, the refresh action shows progress. If the menu is not
            // built yet, updateRefreshAction only records progressPending.
            if (Audio133888_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            boolean haveTracks = Playlist.isExpandable(this, R.array.Audio133888_track_types, R.array.Audio133888_track_files);
            playlistExpandable = haveTracks;
            if (haveTracks) {
                refreshVisible = true;
                // Asks for the cached JSON playlist. The maximum age is 0 ms when restoring an
                // open track info dialog or an interrupted info fetch, and 86,400,000 ms (24
                // hours) otherwise.
                loadPlaylistFromCache(trackInfoLost || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Resources that need no expansion are turned into a playlist right here, so the
                // list is filled during creation without any manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist so that both builds describe the
                // same playlist.
                expander.id = "Audio133888/playlist_589630_617121_133888";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio133888_track_files, R.array.Audio133888_track_titles,
                        R.array.Audio133888_track_descriptions, R.array.Audio133888_track_types);
                filled.source = Playlist.PlaylistSource.MANUAL;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // Baseline for the rotation check in onPause. It is read once per creation, so an activity
        // recreated after a rotation records the new orientation as its baseline.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate into the same container when the base class
        // reports a delayed ad load.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133888_activity_title);
    }

    /**
     * Produces soundboard_event from the lowercased activity type.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int dark) {
        // -1 means no primary swatch color, in which case the earlier toolbarColor is kept.
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Provides a human-readable description of the specified sound type.
     */
    private String describeSoundType(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            // Only the three RingtoneManager constants are accepted. Callers map the menu's own
            // codes 1, 2 and 3 to those constants before calling, so a raw menu code would not be
            // handled here.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks the request in a fixed order and reports the first failure as a long toast: external
     * storage must be mounted, a playlist must exist, the index must name an item, the item must
     * not be a live stream, and a ringtone also needs telephony. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; the
     * outcome comes back as a local broadcast.
     */
    private void setItemAsSound(int index, int soundType) {
        String scardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(scardState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    describeSoundType(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean validItem = false;
        AudioItem item = null;
        if (playlist != null) {
            validItem = playlist.isValidIndex(index);
            if (validItem) {
                item = playlist.getItem(index);
            }
            // An out-of-range index leaves item null, which leads to the could-not-get-item toast
            // instead of an exception.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            describeSoundType(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean hasTelephony = hasTelephony();
                    // Devices without telephony can still take notification and alarm sounds; only
                    // the ringtone type is refused there.
                    if (hasTelephony || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is in progress. On restore, onCreate reads a
        // missing key as null and skips the interrupted-fetch handling.
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastErrorText);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is stored, and a restore falls back to the default 0.
        if (showingTrackInfo && infoDialogView != null) {
            View scroller = infoDialogView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * True only for a non-null URL that differs from lastErrorText. Example: after a request for
     * URL u fails with error -1, lastErrorText is u, so a second request for u returns false and
     * the dialog shows empty info without contacting the stream.
     */
    private boolean isNewErrorText(String newErrorText) {
        return (newErrorText != null && !newErrorText.equals(lastErrorText));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;
        switch (dialogId) {
            // Dialog 2 shows track info. Its view is inflated once and kept in infoDialogView,
            // because onPrepareDialog fills it on every show and onSaveInstanceState reads its
            // scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                result = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
            // stops the task, forgets the pending track and removes the dialog, so the next
            // showDialog(3) builds a new dialog and onPrepareDialog starts a new fetch.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                final ScrollView scrollView;
                // The view is filled only while showingTrackInfo is set. Each section of heading,
                // separator line and text is made visible when its string is non-empty and set to
                // GONE otherwise, so missing fields leave no blank space.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView t;
                    t = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (t != null) {
                        String text;
                        // A missing or empty title is replaced by a fixed string instead of being
                        // hidden, so the dialog always has a title line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            text = trackTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        t.setText(text);
                    }
                    View h = infoDialogView.findViewById(R.id.artist_heading);
                    View l = infoDialogView.findViewById(R.id.artist_line);
                    t = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    h = infoDialogView.findViewById(R.id.album_heading);
                    l = infoDialogView.findViewById(R.id.album_line);
                    t = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    h = infoDialogView.findViewById(R.id.year_heading);
                    l = infoDialogView.findViewById(R.id.year_line);
                    t = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    h = infoDialogView.findViewById(R.id.shoutcast_heading);
                    l = infoDialogView.findViewById(R.id.shoutcast_line);
                    t = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    View desc = infoDialogView.findViewById(R.id.description_heading);
                    l = infoDialogView.findViewById(R.id.description_line);
                    t = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (desc != null) {
                            desc.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackDescription);
                            t.setVisibility(View.VISIBLE);
                            // The saved offset is applied through post, so the scroll happens on a
                            // later pass of the message loop, after the description has been laid
                            // out. Only this branch restores the offset, so a track without a
                            // description always opens at the top.
                            scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 is what starts a fetch: each showDialog(3) with
                // pendingTrackInfo set launches one task for that track. Live streams use
                // StreamInfoTask2 and report through showTrackInfo. Other tracks report through
                // Audio133888TrackInfoListener, using an asset task or a stream task depending on
                // where the file lives.
                final AudioItem trackHandling = pendingTrackInfo;
                if (trackHandling != null) {
                    if (trackHandling.type.isLiveStream()) {
                        // A stream URL that failed last time is not requested again. The dialog
                        // goes straight to empty info, which shows only the title and description.
                        if (isNewErrorText(trackHandling.uri)) {
                            pendingTrackInfo = trackHandling;
                            StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(trackHandling, info);
                                }

                                @Override
                                public final void onError(String url, int errorCode) {
                                    // Only error codes -1 and -3 record the URL, so a track that
                                    // failed with any other code is requested again the next time.
                                    if (errorCode == -1 || errorCode == -3) lastErrorText = url;
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{trackHandling.uri});
                        } else {
                            showTrackInfo(trackHandling, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfo = trackHandling;
                        TrackInfoListener callback = new Audio133888TrackInfoListener(this, trackHandling);
                        if (trackHandling.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentTask = assetTask;
                            try {
                                AssetFileDescriptor afd;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder sounds and uri hit.mp3 open sounds/hit.mp3; a
                                // null or empty folder opens hit.mp3 as it is.
                                String trackAssetPath = trackHandling.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackAssetPath = folder + "/" + trackAssetPath;
                                }
                                afd = getAssets().openFd(trackAssetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackHandling, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{trackHandling.uri});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed. The removal is posted, so it runs only after the current showDialog
                    // call has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to mainHandler: that work closes the
     * progress dialog, fills the track info fields and opens dialog 2. Artist, album and year are
     * always emptied, so on this path only the title, description and stream status can appear.
     */
    void showTrackInfo(final AudioItem trackInfo, final TrackInfo2 info) {
        currentTask = null;
        pendingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference, so only the exact object it
                    // returns counts as no info. With data, the song title is appended after a
                    // blank line: title Radio and song Tune give Radio, two line separators, then
                    // Tune. An empty song title keeps the plain title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String status = "";
                        String b = "";

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = trackInfo.title + newline + newline
                                    + info.getSongTitle();
                        } else {
                            trackTitle = trackInfo.title;
                        }

                        // Any non-zero status is reported as online. The stream section is the
                        // status line followed by current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each on its own line.
                        int rid = info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        status = getString(rid);
                        b = newline;
                        b += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        b += newline;
                        b += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        b += newline;
                        b += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        b += newline;
                        b += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                        shoutcast = status + b;
                    } else {
                        trackTitle = trackInfo.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackInfo.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorText(trackInfo.uri);
                }
            });
        }
    }

    /**
     * Asks Audio133888_PlaylistManager to load the playlist JSON if it is no older than
     * maxAgeMillis. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.action.LOAD", null,
                this, Audio133888_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133888_playlist.json");
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a playlist shell with the same id and modes as onCreate and registers it with the
     * manager through the static setter before the intent is sent. It then asks the service to
     * expand the resource arrays and save the result. The refresh action shows progress until
     * PLAYLIST_EXPANDED or an expanding error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio133888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio133888/playlist_589630_617121_133888";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist refresherPlaylist = expander.build();
        Audio133888_PlaylistManager.setCurrentPlaylist(refresherPlaylist);

        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133888_track_files);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133888_track_titles);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133888_track_descriptions);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133888_track_types);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio133888_playlist.json");
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshAction();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
        // position is played and logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        logEvent();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play installs this screen's playlist in the service and starts the
                    // playlist's current index, which defaults to 0 when there is no playlist.
                    // Without a bound service the tap does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        int playIndex = 0;
                        if (playlist != null) {
                            playIndex = playlist.getCurrentIndex();
                        }
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        startService(intent);
                        logEvent();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    // When the service is playing this playlist, next goes to the service.
                    // Otherwise only the local index moves and the list is redrawn, so the
                    // highlighted row changes without starting playback.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    // Mirrors next: the service steps back when it is playing this playlist;
                    // otherwise only the local index moves and the rows are redrawn.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String toastText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // Each tap moves the repeat mode through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF. The new mode is persisted and a toast names it.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String feedback;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            feedback = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, feedback);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            feedback = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, feedback);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            feedback = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, feedback);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entry for the persisted repeat mode is checked.
        // Any mode other than ONE_TRACK or ALL_TRACKS selects the off entry.
        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu repeatMenu = repeatGroupItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = repeatMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // When shareMenuVisible is set, the share entry is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // refreshMenuItem is kept so that updateRefreshAction and hideRefreshAction can expand or
        // collapse its action view, and a progress request that arrived before the menu existed is
        // replayed here. Without a refresh action the reference is cleared, and later progress
        // calls only update progressPending.
        if (refreshVisible) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps it.
     * The view is looked up lazily and cached; playTrack and onStop set titleView to null, which
     * forces a fresh lookup.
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
     * Uses the same lazy lookup as setStatusText, caching the view that the blink task also
     * toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // The repeat entries act only when there is a playlist; without one the item goes to
            // the base class. They pass no toast text, so selecting them shows no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = super.onOptionsItemSelected(item);
                break;
            }
            // The scroll position is saved before the playlist is rebuilt, because
            // refreshPlaylistView scrolls back to the stored listIndex when the expanded playlist
            // arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133888");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Builds the share text from the first source that yields something. That is the
            // service's now-playing text (ignored when empty or equal to the no_track string) plus
            // the URI of a remote current item; else the label of the playlist's current item;
            // else the listening_to text with the app name. Example: now playing Boom from a
            // remote item with uri u gives the listening_to text for Boom, a space, then u.
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildTrackLabel(playlist.getCurrentItem());
                }
                // With nothing to describe, the text falls back to the app name taken from
                // appNameId.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Composes "title (artist, album, year)" from the non-empty parts, adds the URI of a remote
     * item after a space, and wraps the result in the listening_to string. Example: title T,
     * artist A, empty album and year Y give T (A, Y). A track without a title uses its URI alone,
     * and with neither present the empty string is wrapped.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveTitle = title != null && title.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveTitle) {
                trackName = title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += artist;
                        if (haveAlbum) {
                            trackName += ", " + album;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName += album;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String shareText = item.uri;
                if (shareText != null && shareText.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * REPEAT_MODE, which getRepeatMode reads back with valueOf; commit writes synchronously. A
     * null or empty toastText shows nothing, which keeps the options-menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons, so it has to switch on the which argument. The
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String messageText,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles by moving on to
     * ensureStoragePermission. The negative button and a cancel both clear the pending fields.
     */
    private void requestSettingsPermission(final int soundType, final int index) {
        pendingTrackIndex = soundType;
        pendingPlayerType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okAction =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackIndex = -1;
                        pendingPlayerType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelAction =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingTrackIndex = -1;
                pendingPlayerType = -1;
            }
        };
        showConfirmDialog(message, okAction, cancelAction);
    }

    /**
     * Second step of the chain. If storage access is already granted, it sets the sound at once
     * and clears the pending fields. Otherwise it requests WRITE_EXTERNAL_STORAGE, showing an
     * explanation dialog first when the system says one is due. The sound type code is the request
     * code, so onRequestPermissionsResult can tell the three kinds apart.
     */
    private void ensureStoragePermission(int soundType, int index) {
        pendingTrackIndex = soundType;
        pendingPlayerType = index;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (result != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showExplanation) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat
                                    .requestPermissions(
                                            Audio133888.this,
                                            new String[] {
                                                    "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingTrackIndex);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingTrackIndex = -1;
                            pendingPlayerType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingPlayerType = -1;
                    }
                };
                showConfirmDialog(message, okAction, cancelAction);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups and map to the ringtone, notification
            // and alarm types. Any other code sets nothing but still clears the pending fields.
            switch (soundType) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingTrackIndex = -1;
            pendingPlayerType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent resultIntent) {
        switch (requestCode) {
            // On return from the write-settings screen, the result code is ignored and the
            // permission is checked directly. If access was granted and a request is still
            // pending, the chain continues with the storage check; otherwise the request is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingTrackIndex != -1 && pendingPlayerType != -1) {
                        ensureStoragePermission(pendingTrackIndex,
                                pendingPlayerType);
                    }
                } else {
                    pendingTrackIndex = -1;
                    pendingPlayerType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound type codes used by ensureStoragePermission, and the
        // position comes from pendingPlayerType. A denial or an empty result array sets nothing,
        // and the pending fields are cleared for every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPlayerType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingPlayerType = -1;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id (1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
        // ringtone entry also needs telephony, and an invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                String title = selected.title;
                menu.setHeaderTitle(title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is not a runtime permission, so it is
     * reported as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony manager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * reports that there is no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1, and
        // any group without a case, falls through to the base class.
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 enter the permission chain. They go straight to the storage check
                // when write-settings access is already present, and through the system settings
                // screen first when it is not.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;
                // Shares the label of the tapped row. A missing item or playlist shows a toast
                // instead, and the event is consumed here only when the share activity was
                // started.
                case 4: {
                    if (shareAllowed) {
                        boolean startActivity = true;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                String trackText = buildTrackLabel(item1);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                            } else {
                                startActivity = false;
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity = false;
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (startActivity && shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Starts a track info fetch by storing the item and showing dialog 3, whose
                // onPrepareDialog runs the task.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoSelected = playlist.getItem(id);
                        if (trackInfoSelected != null) {
                            trackInfoSelected.type.isLiveStream();
                            pendingTrackInfo = trackInfoSelected;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it once the download is done.
                // The play intent carries the position, playlist id, manager action prefix, and a
                // pending intent for the manager's load intent on the playlist JSON. Each
                // PendingIntent gets its own code from RequestCodes.next(), since pending intents
                // that differ only in extras are treated as one when their request codes match. A
                // bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY carries the same pending intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(id);
                        if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item4.title;
                            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio133888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio133888_PlaylistManager.createLoadIntent(
                                    this, "Audio133888_playlist.json");
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item4.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            item4.uri);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                logEvent();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Queues a background download without autoplay, either through the bound cache
                // service or through a DOWNLOAD intent with AUTOPLAY set to false. Live or
                // non-cacheable tracks break out and reach the final return true.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; without one the event is
                // still consumed.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item3 = playlist.getItem(id);
                        if (item3 != null) {
                            cacheService.cancelDownload(item3.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both groups play the row directly through playTrack.
                case 14:
                case 15:
                    playTrack(id);
                    logEvent();
                    return true;
                // Pause is sent only when the service holds the same playlist and the row is its
                // current index; for any other row the event is consumed with no effect. Group 17
                // applies the same test before sending stop.
                case 16: {
                    boolean resume = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean sameAsSavedPlaylist = playlist.isSamePlaylist(currentPlaylist);
                        resume = sameAsSavedPlaylist;
                        if (resume) {
                            resume = playlist.isCurrentIndex(id);
                        }
                    }
                    if (resume) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    boolean resume = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean sameAsSavedPlaylist = playlist.isSamePlaylist(currentPlaylist);
                        resume = sameAsSavedPlaylist;
                        if (resume) {
                            resume = playlist.isCurrentIndex(id);
                        }
                    }
                    if (resume) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Rewinds a track. For the current row of the playing playlist, the player seeks
                // to 0 and the cached progress is zeroed. For any other row only the cached
                // progress is reset, which needs a bound cache service. The list is redrawn only
                // when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached copy of the row's track, either directly or through a DELETE
                // intent to the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(id);
                        if (item5 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item5.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                        item5.uri);
                                startService(deleteIntent);
                            }
                            return true;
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

    /**
     * Moves the local playlist to index first, so the list reflects the selection even without a
     * service. Playback needs both an adapter item at that index and a bound service. Then the
     * playlist is installed, a play intent is started, and the service is bound if no binding
     * exists, with serviceStarting blocking a duplicate bind from onStart.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackToPlay = null;
        if (adapter != null) {
            trackToPlay = adapter.getItem(index);
        }
        if (trackToPlay == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(
                "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                index);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void logEvent() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133888");
    }

    /**
     * Hands the current playlist to the manager through its static setter before sending SAVE with
     * the JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.action.SAVE", null,
                this, Audio133888_PlaylistManager.class);
        saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133888_playlist.json");
        Audio133888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current track position.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new playlist. When the service holds no
        // playlist, the new one is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the local one, the new playlist has
                // to be the same playlist as the service's, or the sync stops and the service
                // keeps what it has. The index is then carried over: kept if it still points at
                // the playing item, otherwise found again by item and then by URI. Example: the
                // service plays the item at index 3 and the refreshed list gained a track before
                // it, so indexOf returns 4 and index 4 becomes current.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPlayIndex = currentPlaylist.getCurrentIndex();
                    if (currentPlayIndex == -1
                            || !AudioItem.areSame(
                                    currentPlaylist.getItem(currentPlayIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPlayIndex = newPlaylist.indexOf(currentTrack);
                            if (currentPlayIndex == -1) {
                                currentPlayIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPlayIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(currentPlayIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayIndex);
                    }
                }
                // The playback position is copied whenever the service had a playlist, even when the
                // index could not be carried over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Returns false without a cache service or a non-empty path. Otherwise the cache service
     * resolves the name to a file path, which is then checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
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
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist field with
     * the manager's current playlist, reapply the persisted repeat and shuffle modes, sync the
     * service and refresh the list. NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsPlayer has to be computed before playlist is replaced, because it compares
                // the service's playlist with the old local one. It stays false when there is no
                // service, which guarantees audioService is non-null in the branch that uses it.
                boolean sameAsPlayer = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    sameAsPlayer = playerPlaylist == null
                            || playerPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133888_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back so the saved JSON carries the current
                    // modes. The EXPANDED branch skips this because the expand request already
                    // asked for a save after expanding.
                    savePlaylist();
                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsPlayer = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    sameAsPlayer = playerPlaylist == null
                            || playerPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist loadedPlaylist = Audio133888_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress stops whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if (!"com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusText = intent
                        .getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist, so playback
     * started elsewhere leaves this list alone. State changes redraw the rows, position changes
     * update the seek bar and time label, and an error message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar is looked up lazily and forgotten in onStop, so the first
                    // position broadcast after a restart finds it again.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist track with the files on storage and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, services and list the task reads. It has to be assigned
         * before execute, and doInBackground reads these fields from the background thread.
         */
        Audio133888 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // storageAvailable takes its value from NetworkState.isWifi(), and a cache entry's
                // file counts as present only when this is true and cachedFileExists finds the
                // file. networkAvailable gates the re-queuing of downloads.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service is playing another
                    // playlist. The current-track update at the end of the loop is also gated on
                    // samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // For tracks the cache knows, a saved entry whose file is missing
                            // becomes unsaved. A downloaded but unsaved entry becomes saved when
                            // its file exists and resets to NONE when it does not. Example: a
                            // downloaded entry whose file was deleted goes to NONE and marks the
                            // list as changed.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // While connected, QUEUED entries are queued again if the track is
                                // cacheable and not live. PLAYING or STREAMING entries that are
                                // not the player's current track become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change in any other player
                            // state.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, and playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the soundboard service with a START intent and player type 1, unless a bind is done or
     * already in flight, then registers the three local receivers. A receiver field is null only
     * while unregistered, so a repeated onStart does not register twice; onStop undoes all of
     * this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns from the background, an expandable playlist is refreshed
        // according to the manager's persisted status. EXPANDED runs the expansion again, SAVED
        // reloads the JSON if it is at most 24 hours old, and any other status leaves the playlist
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio133888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
        // Leaving the screen while playing stops playback, unless the display rotation differs
        // from the one captured in onCreate. Example: a baseline of 0 that is still 0 means the
        // user left, so a stop intent is sent; 0 changing to 1 means a rotation, so playback
        // continues. The list position is saved either way.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so onDestroy, which runs after this, does not stop
        // playback.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or an app switch stops playback unless the activity is being
        // retained.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so two writes to
        // the same JSON file are not requested at once.
        if (this.playlistExpandable && !Audio133888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Tears down everything set up in onStart: the sync task is cancelled, the service is
        // unbound with both flags cleared, and each receiver is unregistered and nulled so onStart
        // can register it again. Cached views are dropped and refresh progress is collapsed.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A last stop for playback still running, skipped on configuration changes. The info task
        // is cancelled, and the pending track and service references are dropped.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. The transport buttons and the service receiver use it to decide whether the player
     * or only the list should react.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * The persisted REPEAT_MODE takes precedence, defaulting to OFF when none was stored; valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * When the menu exists, expands the refresh item's action view to show progress. Otherwise it
     * leaves progressPending true so onCreateOptionsMenu can replay the request.
     */
    private void updateRefreshAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressPending = progress;
    }

    /**
     * Collapses the progress view if there is one and always clears progressPending, so a rebuilt
     * menu does not show old progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and afterwards only swaps the adapter's playlist. The list is then scrolled to the position
     * saved by saveListIndex, or 0 if none was saved.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio133888);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending autoplay starts only when the player is stopped, or paused on another
        // playlist, so it never takes over this playlist's own paused track. autoPlayTrack is
        // cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences. A result of -1,
     * meaning no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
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

}
