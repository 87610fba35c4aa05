/*
 * Runs a soundboard screen that shows a playlist of tracks in a RecyclerView and sends play,
 * pause, stop, next, previous and seek requests to a bound AudioService as started-service
 * intents. A playlist is either built at once from resource arrays or, when those resources are
 * expandable, loaded, expanded and saved by Audio137452_PlaylistManager; its results come back as
 * local broadcasts that replace the playlist field, push it to the service and refresh the
 * adapter. A context menu on each row can set the track as ringtone, notification or alarm sound,
 * download, queue or delete a cached copy, or show track info. The sound-setting path first asks
 * for the write-settings and storage permissions, keeping the request in two pending fields until
 * an answer arrives. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity.
 */
public class Audio137452 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the two managed dialogs used with showDialog, onCreateDialog and onPrepareDialog:
     * the finished track info dialog and the indeterminate progress dialog shown while the info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /** The id of the request to grant permission to write system settings. */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /* Request codes for the storage permission, one per kind of sound to set. */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    /**
     * Each code is also stored in pendingPermissionRequest and used as the permission request
     * code, so ensureStoragePermission and onRequestPermissionsResult can map it back to a
     * RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM_SOUND = 3;

    /* Context menu groups. */
    private static final int CMU_GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu entry selects the action in onContextItemSelected, while the
     * entry's item id carries the row position, so one menu item holds both what to do and which
     * track it applies to.
     */
    private static final int CMU_GROUP_NOTIFICATION = 2;
    private static final int CMU_GROUP_ALARM = 3;
    private static final int CMU_GROUP_SHARE = 4;
    private static final int CMU_GROUP_TRACK_INFO = 6;
    private static final int CMU_GROUP_LOAD_ITEM = 11;
    private static final int CMU_GROUP_QUEUE_ITEM = 12;
    private static final int CMU_GROUP_CANCEL_QUEUED_ITEM = 13;
    private static final int CMU_GROUP_PLAY_TRACK = 14;
    private static final int CMU_GROUP_JUMP_HERE = 15;
    private static final int CMU_GROUP_PAUSE_TRACK = 16;
    private static final int CMU_GROUP_STOP_TRACK = 17;
    private static final int CMU_GROUP_JUMP_START = 18;
    private static final int CMU_GROUP_DELETE_ITEM = 19;

    /** Maximum age of a saved playlist: one day. */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * File the playlist manager loads from and saves to; the load, expand and save intents all
     * pass this same name, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio137452_playlist.json";
    /**
     * Set as the expander id of every playlist this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio137452/playlist_589630_617121_137452";
    /**
     * Shared preferences file that holds the repeat mode under REPEAT_MODE_PREF_KEY; setRepeatMode
     * writes it and getRepeatMode reads it back.
     */
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    /**
     * Key in the activity's own getPreferences store, not in PREFS_NAME, for the first fully
     * visible row; saveListIndex writes it and refreshAdapter scrolls back to it.
     */
    private static final String PREF_INTERNAL_LIST_INDEX = "listIndex";

    /**
     * Extra keys shared with the audio, cache and playlist services; the sending and receiving
     * side must use identical strings for a value to arrive.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.lorvaza.sfxclashroyale.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_FROM_URI = "com.lorvaza.sfxclashroyale.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lorvaza.sfxclashroyale.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.lorvaza.sfxclashroyale.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE";

    /**
     * Actions for AudioCacheService intents, used when the cache service is not bound and a direct
     * method call is not possible.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE";

    /**
     * Actions the AudioServiceReceiver filter in onStart subscribes to; onReceive acts on state,
     * position and error, and only while this activity's playlist is the one playing.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.broadcast.ERROR";

    /**
     * Extras and result broadcasts for SetRingtoneService; setAsSound fills the three extras and
     * SetRingtoneReceiver is registered for the two broadcasts.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR";

    /**
     * Results broadcast by the playlist manager and handled by PlaylistManagerReceiver; the error
     * broadcast carries a PlaylistStatus constant name in EXTRA_PLAYLIST_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.ERROR";
    /**
     * Extras read by the playlist manager: the status name on its error broadcasts and the
     * playlist file name on load, expand and save requests.
     */
    private static final String EXTRA_PLAYLIST_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

    /**
     * Index passed to AppNames.getName to name the app in share text when no track label is
     * available; -1 means unset, and onCreate replaces it with AppNames.getDefaultIndex.
     */
    int sourceId = -1;

    /**
     * Set by cacheConnection; while audioCacheService is null, download, queue and delete requests
     * fall back to started-service intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * When set, track 0 is played once the service is bound or the adapter is refreshed; onCreate
     * clears it, and both consumers clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while it is set,
     * onDestroy and onUserLeaveHint leave playback running because the instance is being kept
     * across a configuration change.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose action view shows expand progress; it stays null until
     * onCreateOptionsMenu runs, so progressPending remembers a progress request made before the
     * menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean needsRefreshAction;
    private boolean progressPending;
    /**
     * Whether the track resources are expandable by the playlist manager; it decides load versus
     * direct build in onCreate and gates saving in onStop and reloading in onRestart. It is saved
     * across recreation.
     */
    private boolean playlistExpandable;

    private static boolean resumeAllowed = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, which keeps a receiver from being registered
     * twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One Toast reused by setRepeatMode, so quick repeat changes replace the shown text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private int listItemColor = -536870913;
    private int listItemTextColor = -536870913;

    private AudioService audioService; // Service used to play the audio.
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. Whichever of
     * onServiceConnected or refreshAdapter handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; onPause compares the current rotation with it to tell a
     * rotation apart from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Request code (1 to 3) and row position waiting on a permission answer; -1 in both means
     * nothing is pending. pendingRingtoneType holds the selected playlist position, not a
     * RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Item whose info the progress dialog is fetching; it is written to the saved state, so it is
     * still set after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is up; its OK and cancel listeners clear it, and it is
     * saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog content, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog once the view has laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog; showTrackInfo fills them, onPrepareDialog displays them,
     * and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose info lookup reported error code -1 or -3; isNewHtml compares
     * against it to skip a repeat lookup. Declared volatile so a write from any thread is seen by
     * the UI thread.
     */
    volatile String lastErrorHtml;
    /**
     * serviceBound is set by playbackConnection; serviceBindRequested keeps onStart from calling
     * bindService again while a bind is already requested. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The list shown in the adapter and handed to the service; it is replaced wholesale when the
     * playlist manager reports a load or expand, or when the bound service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistLoad;
    /**
     * These flags decide which context menu entries are added and which of them
     * onContextItemSelected acts on; shareAllowed is false, so the share entry is not added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction = false;
    /**
     * Views looked up on first use; onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView, so they are found again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status line shown; kept so onCreate can restore it after recreation.
     */
    private String statusText;
    private boolean textBlinkVisible = false;
    /**
     * Background task that reconciles cache records with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /** Used to cause visual UI elements to flash/blink.
     * Private to avoid accidental leaks. */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, so calling it repeatedly makes
     * the time text blink; textBlinkVisible tracks which state comes next.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Does nothing until the time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // Runs only while a service and a seek bar exist; it reposts itself one second later
            // only while the service reports playing, so the loop stops on pause or stop and has
            // to be posted again to restart.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the bar gets -1, which
                    // ProgressBar clamps to its minimum, and the time text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Last colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Builds the share text for a track: the title, then any non-empty artist, album and year in
     * parentheses separated by commas, then the URI if the item is shareable, all formatted
     * through listening_to. Example: title Boom, artist A and album B with no year give Boom (A,
     * B), and a shareable item adds a space and its URI. An item with no title uses its URI alone,
     * and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem aItem)
    {
        String label = "";
        if (aItem != null) {
            String title = aItem.title;
            if (title != null && (title.length() > 0)) {
                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean includeArtist = false;
                boolean includeAlbum = false;
                boolean includeYear = false;
                if (artist != null && (artist.length() > 0)) {
                    includeArtist = true;
                }
                if (album != null && (album.length() > 0)) {
                    includeAlbum = true;
                }
                if (year != null && (year.length() > 0)) {
                    includeYear = true;
                }
                // Artist, album and year always appear in that order; the nested branches only
                // decide whether a comma is needed before each one.
                if (includeArtist || includeAlbum || includeYear){
                    title = title + " (";
                    if (includeArtist) {
                        title = title + artist;
                        if (includeAlbum) {
                            title = title + ", " + album;
                        }
                        if (includeYear) {
                            title = title + ", " + year;
                        }
                    } else if (includeAlbum) {
                        title = title + album;
                        if (includeYear) {
                            title = title + ", " + year;
                        }
                    } else if (includeYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Shareable items get their URI appended after one space.
                if (aItem.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + aItem.uri;
                }
                label = title;
            } else {
                // Untitled items fall back to the URI; if that is also null or empty the label
                // stays empty.
                title = aItem.uri;
                if (title != null && (title.length() > 0)) {
                    label = aItem.uri;
                }
            }
        }
        // Every path, including the empty label, goes through the listening_to string before
        // returning.
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Storage half of the set-as-sound flow: it records the request code and row position in the
     * pending fields, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already granted,
     * calls setAsSound with the matching RingtoneManager type. When the platform says a rationale
     * should be shown, the confirm dialog comes first and the request starts only on OK. The
     * request code is reused as the permission request code, so onRequestPermissionsResult can
     * tell the three kinds apart.
     */
    private void ensureStoragePermission(final int ringTypeToSet, final int selectedItem)
    {
        pendingPermissionRequest = ringTypeToSet;
        pendingRingtoneType = selectedItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user asynchronously.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the request starts with the code stored in pendingPermissionRequest;
                // cancel, back or any other button clears both pending fields so no stale request
                // is left behind.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface aDialog, int aButton)
                            {
                                switch (aButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] perms;
                                        perms = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio137452.this, perms,
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface aDialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String[] perms;
                perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request the permission. The result is received in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, perms, ringTypeToSet);
            }
        } else {
            // Permission already held: request code 1, 2 or 3 selects ringtone, notification or
            // alarm; any other code sets nothing.
            switch (ringTypeToSet) {
                case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                    setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND: {
                    setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND: {
                    setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because no permission callback follows on this path to clear them.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * From API 23, writing system sound settings needs a grant given on a system settings screen;
     * this explains that in a confirm dialog and, on OK, opens the screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS. onActivityResult rechecks canWriteSettings and continues into
     * ensureStoragePermission with the stored request code and position.
     */
    private void requestWriteSettingsPermission(final int ringTypeToSet, final int selectedItem)
    {
        pendingPermissionRequest = ringTypeToSet;
        pendingRingtoneType = selectedItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface aDialog, int aButton)
                    {
                        switch (aButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the write-settings screen for this package; the user's
                                // choice is read back in onActivityResult, not from the result
                                // code.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface aDialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Load the playlist.
     */
    private void loadPlaylist(long aMaxAgeMillisecs)
    {
        // Sends a LOAD request to the playlist manager service for PLAYLIST_FILENAME with
        // aMaxAgeMillisecs as the max-age extra. The answer arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent service;
        service = new Intent("com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.LOAD",
                            null,
                            this,
                            Audio137452_PlaylistManager.class);
        service.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                aMaxAgeMillisecs);
        startService(service);
    }

    /**
     * Final step of a track info fetch: clears the pending task and item at once, then on the main
     * looper removes the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO.
     * A null or empty TrackInfo2 gives just the item title; otherwise any song title from the info
     * is added below the item title after two line breaks, and a block of online status, listener
     * counts and bitrate is built for trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem aItem,
                               final TrackInfo2 aTrackInfo)
    {
        pendingTask = null;
        pendingTrackInfoItem = null;
        // Posting to handler, which was created with the activity, moves the dialog work onto the
        // main looper whichever thread calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    String value;
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    // Compares by identity with TrackInfo2.empty(), the same value the no-lookup
                    // and failure paths in onPrepareDialog pass in.
                    if ((aTrackInfo == null) || (aTrackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = aItem.title;
                        value = "";
                    } else {
                        String lineSeparator;
                        lineSeparator = System.getProperty("line.separator");

                        String title = aTrackInfo.getSongTitle();
                        // Example: item title Intro and song title Loop give Intro, two line
                        // separators, then Loop; an empty song title leaves only Intro.
                        if (title.length() > 0) {
                            trackInfoTitle = aItem.title + lineSeparator + lineSeparator +
                                    title;
                        } else {
                            trackInfoTitle = aItem.title;
                        }
                        // A non-zero status reads as online and zero as offline; each following
                        // line is one resource string formatted with values from the info.
                        value = getString((aTrackInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                    aTrackInfo.currentListeners, aTrackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                    aTrackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                    aTrackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                    aTrackInfo.bitrate);
                    }
                    trackInfoShoutcast = value;
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows for
                    // every fetch.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places so they stay in step: the bound service, the current
     * playlist, and the PREFS_NAME preference that getRepeatMode reads back. A non-empty aMessage
     * is shown in the reused toast; the options menu passes null and stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode aMode, final String aMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(aMode);
        }
        if (playlist != null) {
            playlist.repeatMode = aMode;
        }
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, aMode.name());
                // commit writes synchronously, so a getRepeatMode call straight after, such as
                // from onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }
        if (aMessage != null && (aMessage.length() > 0)) {
            if (aMessage != null && (aMessage.length() > 0)) {
                // The toast is created once with empty text and then only has its text replaced.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(aMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share aClickListener, which tells them apart by the button constant;
     * aCancelListener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String aMessage,
                                   DialogInterface.OnClickListener aClickListener,
                                   DialogInterface.OnCancelListener aCancelListener)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aClickListener)
                .setNegativeButton(android.R.string.cancel, aClickListener)
                .setOnCancelListener(aCancelListener)
                .create()
                .show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether a file exists at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String aFileName)
    {
        return (audioCacheService != null) && (aFileName != null) && (aFileName.length() > 0)
                && new File(audioCacheService.getFilePath(aFileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; onPrepareDialog uses it to skip a
     * stream lookup that already failed with error -1 or -3.
     */
    private boolean isNewHtml(String aHtml)
    {
        return (aHtml != null) && !aHtml.equals(lastErrorHtml);
    }

    /** Hands the given playlist to the audio service, keeping the track it is currently on. */
    private void syncServicePlaylist(Playlist aPlaylist)
    {
        // Nothing happens without both a bound service and an incoming list; with no list on the
        // service yet, the incoming list is handed over directly.
        if ((audioService != null) && (aPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list already matches this activity's list, the index step is
                // skipped; when it is a different playlist altogether the method returns and
                // leaves the service's list in place.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(aPlaylist)) {
                        return;
                    }
                    // Starts from the service's index, but if that is -1 or points at an item
                    // other than the one the service reports current, it looks that item up in the
                    // incoming list, first by item and then by URI. Example: the service is on
                    // index 4, but after a reload its current track sits at 6, so 6 becomes the
                    // incoming list's index.
                    int offset = serviceList.getCurrentIndex();
                    if ((offset == -1)
                            || !AudioItem.areSame(serviceList.getItem(offset), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            offset = aPlaylist.indexOf(item);
                            if (offset == -1) {
                                offset = aPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            offset = -1;
                        }
                    }
                    // An offset that is still -1 or out of range leaves the incoming list's index
                    // as it was.
                    if (aPlaylist.isValidIndex(offset)) {
                        aPlaylist.setCurrentIndex(offset);
                    }
                }
                // The service's playback position is copied onto the incoming list before the swap,
                // so the new list resumes where the service is.
                aPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // The service receives the incoming list and player type 1, the value every hand-over
            // in this activity uses.
            audioService.setPlaylist(aPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for instance state and shows it in the track title view, looking the view up
     * again if it was cleared.
     */
    private void setStatusText(String aText)
    {
        statusText = aText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(aText);
        }
    }

    private void setCurrentTimeText(String aText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(aText);
        }
    }

    /** This class receives notification when tracks are completed or when new tracks start.
     *  Register with the Local Broadcast Manager to receive updates.
     * @see LocalBroadcastManager
     * */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /** Processes the received intents. **/
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so events from another list never touch this screen.
            String action = aIntent.getAction();
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // The state and player type extras are read but not used; any state change
                    // redraws every row so the list reflects the new playback state.
                    aIntent.getStringExtra(EXTRA_STATE);
                    aIntent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before use.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = aIntent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if (BROADCAST_ERROR.equals(action)) {
                    // An error message replaces the status text; a null message leaves it
                    // unchanged.
                    String msg = aIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    } /* end of AudioServiceReceiver class */

    /** Receives notifications from the audio cache service.
     *
     * @see LocalBroadcastManager
     * */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
        }
    } /* end of AudioCacheServiceReceiver class */

    /** Receives notifications from the playlist manager when a playlist was loaded,
     *  expanded or saved, or an error occurred.
     *
     * @see LocalBroadcastManager
     * */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /** Processes the received intents. **/
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // Adopts playlists produced by the manager and reacts to its error reports; the
            // manager passes the list itself through its static current-playlist slot, not through
            // the intent.
            String action = aIntent.getAction();
            // Loaded: takes the manager's list, reapplies the stored repeat and shuffle modes,
            // syncs it with the service, redraws, and saves it back to disk.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced: the service counts as playing this list
                // when it holds no list or its list is the same playlist as the one held before
                // the load.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) ||
                            currentPlaylist.isSamePlaylist(playlist))  {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist;
                // A null current playlist leaves the activity's list untouched.
                currentPlaylist = Audio137452_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // Hands the new instance to the service even where syncServicePlaylist
                    // returned early, so a service that was on this list ends up holding the new
                    // object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file: rebuild the list from the resources through the manager.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Expanded: same adoption as for a load, without the save, since expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner stops at
                // the end.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) ||
                            currentPlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist;
                currentPlaylist = Audio137452_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion has finished, so the refresh progress stops here whether or not a list
                // was available.
                stopRefreshProgress();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
                    && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only an expand error needs
                // handling here, to stop the spinner. valueOf throws IllegalArgumentException for
                // a name outside the enum.
                String statusName = aIntent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusName != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    } /* end of PlaylistManagerReceiver class */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            String action = aIntent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    } /* end of SetRingtoneReceiver class */

    /** Defines callbacks for audio service binding, passed to bindService(). */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        /**
         * Called when a connection to the Service has been established, with the IBinder of the
         * communication channel to the Service.
         *
         * @param aName The name of the class that has been connected.
         * @param aService The service that has been connected.
         */
        @Override
        public final void onServiceConnected(ComponentName aName, IBinder aService)
        {
            // The binder exposes the service through serviceRef, read once when the connection is
            // made.
            ServiceBinder binder = (ServiceBinder) aService;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Reconciles lists: if the service already holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance so both share one object; if it
            // holds an empty list or none, it is given this one. A different non-empty list is
            // left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicelist = audioService.getPlaylist();

                if ((servicelist != null) && (servicelist.size() != 0)) {
                    boolean playlistsMatch = playlist.isSamePlaylist(servicelist);
                    if (playlistsMatch) {
                        playlist = servicelist;
                        audioService.playerType = 1;
                        // Autoplay is switched off on every hand-over so the service does not
                        // start on its own; playback starts only through the explicit requests
                        // below.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicelist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An autoplay request that waited for the binding runs now: an explicit track from
                // the launch intent first, otherwise track 0. Both are cleared so refreshAdapter
                // does not repeat them.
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

        /**
         * Called when a connection to the Service has been lost. This typically happens when the
         * process hosting the service has crashed or been killed.
         *
         * @param aName The name of the class for the component that has been disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName aName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    }; /* end of playbackConnection */

    /** Defines callbacks for audio cache service binding, passed to bindService(). */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName aName, IBinder aService)
        {
            // Same binder pattern as for the audio service; once bound, cache actions call the
            // service directly instead of sending intents.
            ServiceBinder binder = (ServiceBinder) aService;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat as the cache file, then calls mergeAndDelete with this
            // activity's own cache file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio137452_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName aName)
        {
            cacheServiceBound = false;
            // A lost cache connection also drops any playlist load waiting on it.
            pendingPlaylistLoad = null;
        }
    }; /* end of cacheConnection */

    /**
     * Shows progress by expanding the refresh action view; if the menu is not built yet, the
     * request is remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any remembered request, so a later
     * menu build does not restart the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Compares each playlist item with its cache record off the UI thread and corrects stale
     * state: saved items whose file is gone or that may not be cached are unsaved, downloaded
     * items become saved or go back to NONE, queued items are queued again when connected, and
     * items marked playing or streaming that are not the service's current item become STOPPED.
     * The service's current item takes the service's state. activity must be assigned before
     * execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // The activity.
        Audio137452 activity;

        @Override
        protected final Object doInBackground(Object[] aParams)
        {
            // Nothing runs unless a playlist and a bound cache service both exist; the result is
            // then false.
            Playlist playlist = activity.playlist;
            // Set flag if changes were made to playlist.
            boolean modified = false;
            if ((playlist != null)
                    && (activity.audioCacheService != null)) {
                boolean cachingAllowed;
                // cachingAllowed follows Wi-Fi and allowAuto any connection, so with Wi-Fi off a
                // saved file is treated as missing and a downloaded one is reset.
                cachingAllowed = NetworkState.isWifi();
                boolean allowAuto;
                allowAuto = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The service is available.
                    boolean thisPlaylistPlaying;
                    // An item counts as playing only when this playlist is the service's list;
                    // otherwise serviceItem is AudioItem.empty() and is compared against each item
                    // instead.
                    thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.
                            audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (thisPlaylistPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    // Compare all of the files in the playlist to the cache.
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Determine if this item was playing.
                            boolean playingItem;
                            playingItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                // One of the playlist items is in the cache.
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.
                                        getCacheItem(fromUri);
                                // A saved item is unsaved when caching is not allowed or its file
                                // has disappeared; a downloaded but unsaved item becomes saved if
                                // its file is present, else its status resets to NONE.
                                if (cacheItem.saved) {
                                    // File is saved, make sure it still exists.
                                    if (!(cachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File has been downloaded.
                                    if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, true);
                                    } else {
                                        // Reset cache status.
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // If downloading allowed, and item was
                                // queued, queue it for download.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // A queued item is queued again only when connected and only for
                                // cacheable, non-live items; a playing or streaming mark on
                                // anything other than the current item of this playlist becomes
                                // STOPPED.
                                if (allowAuto &&
                                        (cacheStatus == CacheItem.CacheState.QUEUED)){
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                           (cacheStatus == CacheItem.CacheState.STREAMING))
                                        && (!thisPlaylistPlaying || !playingItem)) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // If we're playing this playlist and this is the
                            // item playing, update the cache state.
                            if (thisPlaylistPlaying && playingItem) {
                                // The current item's cache state follows the service: streaming or
                                // playing while playing, paused while paused; a stopped service
                                // leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            cacheState);
                                    modified = true;
                                } else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // The Audio Service is not available.
                    // Compare all of the files in the playlist to the cache.
                    int count = activity.playlist.size();
                    // Without an audio service only the saved and downloaded checks run, and
                    // playback states are not touched.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                // One of the playlist items is in the cache.
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.
                                        getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    // File is saved, make sure it still exists.
                                    if (!(cachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File has been downloaded. Make sure the file
                                    // exists, then set done status accordingly.
                                    if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, true);
                                    } else {
                                        // Reset cache status.
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService;
                cacheService = activity.audioCacheService;
            }
            return (new Boolean(modified));
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         *
         * @param aResult The result of the operation computed by {@link #doInBackground}.
         */
        @Override
        protected final void onPostExecute(Object aResult)
        {
            // The boxed flag from doInBackground says whether any cache record changed.
            Boolean modified = (Boolean) aResult;
            // A cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                // Items in list were modified.
                // Make sure the adapter is notified.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } /* end of CacheSyncTask class */

    /**
     * Makes aTrackIndex current and, if the adapter has an item there and the service is bound,
     * gives the service this list and starts it with its play action and the track index. If the
     * binding was lost it binds again with the same intent. With no service nothing starts, though
     * the playlist index has already moved.
     */
    private void playTrack(final int aTrackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(aTrackIndex);
        }
        // The item is looked up through the adapter; a null adapter or item stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(aTrackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, aTrackIndex);
            startService(intent);
            // Clear out old pointers. These will be reacquired when needed.
            trackTitleView = null;
            // Rebinds only when not bound; serviceBindRequested also keeps onStart from starting a
            // second bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. Checks run in order and each failure ends in a long toast: external
     * storage must be mounted, a playlist must exist, the index must be valid, the item must not
     * be a live stream, and a ringtone needs a phone. The result comes back later as a broadcast.
     */
    private void setAsSound(final int aAudioIndex, final int aAudioType)
    {
        String storageState;
        storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(aAudioIndex)) {
                    item = playlist.getItem(aAudioIndex);
                }
                if (item != null) {
                    // Live streams are refused because a stream has no file to set; the toast
                    // names the sound type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        CharSequence message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(aAudioType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (aAudioType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, aAudioType);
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
            CharSequence message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(aAudioType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeName(int aAudioType)
    {
        String result;
        switch (aAudioType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + aAudioType);
            }
        }
        return result;
    }

    /**
     * Lower-cases the activity type and appends _event, giving soundboard_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /** onClick
     * Handles clicks to UI elements.
     *
     * @param aView the view clicked.
     * */
    @Override
    public void onClick(View aView)
    {
        // Handles the transport buttons. Play, pause and stop need a bound service; previous and
        // next go through the service only while it plays this list, otherwise they just move this
        // list's index and redraw the rows.
        if (aView != null) {
            int id = aView.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play first hands this list to the service so the index sent below refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int position;
                    // Plays from the list's current index, or 0 when there is no list.
                    position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, position);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio137452");
                }
            } else if (id == R.id.pause) {
                /* Pause the song*/
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                /* Stop the song*/
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                /* Move to the previous track in the playlist.*/
                if (isPlayingThisPlaylist()) {
                    // The service moves within its own list; no local index change is needed
                    // because the lists are the same playlist.
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this list: only the local selection moves, and the redraw shows
                    // the new current row.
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
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user, not from a finished
                    // track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved by
                // setRepeatMode and announced in a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio137452_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the row menu; each entry uses the row position as its item id, which
     * onContextItemSelected reads back. Positions outside the list add nothing, and the header
     * falls back to a generic title when the item is null.
     */
    @Override // ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu aMenu, int aPosition)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(aPosition)) {
                AudioItem item = playlist.getItem(aPosition);
                if (item != null) {
                    aMenu.setHeaderTitle(item.title);
                } else {
                    aMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, matching the check in setAsSound.
                if (ringtoneAllowed && hasPhone()) {
                    aMenu.add(CMU_GROUP_RINGTONE, aPosition, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    aMenu.add(CMU_GROUP_NOTIFICATION, aPosition, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    aMenu.add(CMU_GROUP_ALARM, aPosition, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    aMenu.add(CMU_GROUP_SHARE, aPosition, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when a row is tapped; negative indexes are ignored, otherwise the row is played and a
     * Play event is logged.
     */
    @Override // ItemClickListener
    public final void onItemClick(int aItemIndex)
    {
        if (aItemIndex < 0) {
            return;
        }
        playTrack(aItemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137452");
    }

    /**
     * Finishes the write-settings step: when settings can now be written and a request is still
     * pending, it continues into ensureStoragePermission with the stored code and position; when
     * they cannot, it clears both. The pending fields are not saved in instance state, so they are
     * -1 if the activity was recreated meanwhile.
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        if (aRequestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        // The item id carries the row position and the group the action; INVALID_POSITION (-1) and
        // unknown groups go to the superclass.
        int position = aItem.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(aItem);
        }
        int group = aItem.getGroupId();
        switch (group) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for pendingTrackInfoItem.
            case CMU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;
            }
            // Each sound type goes through the write-settings screen first when that grant is
            // missing, otherwise straight to the storage permission check.
            case CMU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case CMU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND,
                                position);
                    }
                }
                break;
            }
            case CMU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case CMU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // A track label is used as share text; if it is empty, the text names
                            // the app instead.
                            String text = buildTrackLabel(item);
                            if (text.length() == 0) {
                                String app;
                                app = AppNames.getName(this, sourceId);
                                text = getString(R.string.listening_to, app);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Download then play: builds a play intent for this position and playlist, wraps it in
            // a PendingIntent and passes it to the cache download with autoplay set. Only
            // cacheable items that are not live streams qualify.
            case CMU_GROUP_LOAD_ITEM: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        int pendingId;
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // one does not replace another PendingIntent already held for the same
                        // service.
                        pendingId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;
                        Intent playIntent;
                        playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio137452_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE,
                                    trackTitle);
                        }
                        Intent loadIntent;
                        loadIntent = Audio137452_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        // The play intent carries a PendingIntent that reloads the playlist file,
                        // together with the manager's action prefix and the playlist id.
                        playIntent.putExtra(
                                EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingAction;
                        pendingAction = PendingIntent.getService(this, pendingId,
                                playIntent, 0);
                        // Without a PendingIntent nothing can start playback after the download,
                        // so the request ends with a toast.
                        if (pendingAction == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound the download is requested directly; otherwise the
                        // same request goes out as a DOWNLOAD intent with autoplay and the
                        // PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                    false,
                                    true,
                                    pendingAction);
                        } else {
                            Intent serviceIntent;
                            serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingAction);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio137452");
                    }
                }
                break;
            }
            // Queue only, without autoplay, using the same bound or intent split.
            case CMU_GROUP_QUEUE_ITEM: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent serviceIntent;
                            serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a queued download needs the bound cache service; without it nothing is
            // sent.
            case CMU_GROUP_CANCEL_QUEUED_ITEM: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play and jump-here behave the same: both play this row and log a Play event.
            case CMU_GROUP_PLAY_TRACK:
            case CMU_GROUP_JUMP_HERE: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio137452");
                break;
            }
            // Pause and stop act only on the row the service is currently playing from this list;
            // any other row is ignored.
            case CMU_GROUP_PAUSE_TRACK: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Pause the song.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CMU_GROUP_STOP_TRACK: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Stop the song.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restarts a track: the row playing from this list seeks to 0 and has its cached
            // progress reset; any other row only has its cached progress reset, and only with the
            // cache bound. The list is redrawn only when something was reset.
            case CMU_GROUP_JUMP_START: {
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // Restart the playing item from its beginning.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly when the cache is bound, else through a DELETE
            // intent.
            case CMU_GROUP_DELETE_ITEM: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent serviceIntent;
                            serviceIntent = new Intent(ACTION_CACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(aItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then gets the playlist in one of three
     * ways: if the manager is loading, wait for its broadcast, showing progress while it expands;
     * if the resources are expandable, request a load of the saved file; otherwise build the list
     * from the resource arrays and attach the adapter at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137452_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept across calls; only an unset -1 is replaced by the default index.
        if (sourceId == -1) {
            sourceId = AppNames.getDefaultIndex(this);
        }
        // Local copy: starts from the saved flag and also turns true when an info fetch was in
        // progress, so the max age below becomes 0 in either case.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys match the ones onSaveInstanceState writes; a missing key gives null,
            // false or the given default.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack",
                            -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit autoplay track can come from the launch; the play-first-track request
        // starts off.
        autoPlayPending = false;
        if (!Audio137452_PlaylistManager.isLoading(this)) {
            // The choice between file load and direct build depends only on the track types and
            // files resources.
            playlistExpandable = Playlist.
                    isExpandable(this, R.array.Audio137452_track_types, R.array.Audio137452_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long maxAge;
                // 0 when a track info dialog or fetch is being restored, otherwise the one-day
                // limit.
                maxAge = (!this.showingTrackInfo && !showingTrackInfo) ?
                        MAX_PLAYLIST_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                /* Build the playlist from the resources and create the list view adapter. */
                Playlist.PlaylistExpander expander;
                // Built with the same id, source, modes and class name that expandPlaylist gives
                // its seeded list.
                expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio137452_track_files,
                        R.array.Audio137452_track_titles,
                        R.array.Audio137452_track_descriptions,
                        R.array.Audio137452_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                /* Create the list adapter.*/
                refreshAdapter();
            }
        } else {
            // On a first creation while the manager is loading, these flags are computed here
            // because there is no saved state to supply them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio137452_track_types, R.array.Audio137452_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // If the manager is already expanding, the refresh spinner shows, or is remembered
            // until the menu exists.
            if (Audio137452_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation lets onPause tell a rotation apart from leaving the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    } /* end of onCreate */

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * show, which is why the info layout is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int aDialogId)
    {
        AlertDialog dialog;
        switch (aDialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save does not bring the dialog back.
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
                return dialog;
            }
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a new one; with no task running the dialog
                        // simply closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            }
            default: {
                return super.onCreateDialog(aDialogId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        /* Inflate the menu; this adds items to the action bar if it is present.*/
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, aMenu);

        // The inner null check repeats the outer one; the share action is pinned to the toolbar
        // with its icon.
        if (showShareAction) {
            MenuItem shareItem;
            shareItem = aMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }
        // The refresh action exists only when needsRefreshAction is set; a progress request made
        // before the menu was built is replayed here.
        if (needsRefreshAction) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }
        // The superclass is called with the inflater and a true flag; its handling is in
        // AndromoActivity.
        return super.onCreateOptionsMenu(inflater, aMenu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This method is called just before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Playback stops when the activity is really ending, but not when the instance is kept
        // across a configuration change.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                /* Stop the song. */
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        // A running info task is cancelled so it does not call back into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        // handled false passes the item on to the superclass; the repeat items need a playlist and
        // are silent.
        boolean handled = true;
        int id = aItem.getItemId();
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (id == R.id.goto_current_track) {
            // This entry always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position, rebuilds the list through the manager and logs a
            // Refresh event.
            saveListIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio137452");
        } else if (id == R.id.share) {
            // Share text prefers the active service's now-playing text, unless it is the no_track
            // placeholder, plus the current item's URI when shareable; without an active service
            // it uses the list's current item; if the text is still empty, it names the app.
            String shareText = "";
            /* Generate a share intent.*/
            if ((audioService != null) && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                // The placeholder is compared as a string, so a track whose text equals no_track
                // is treated as nothing playing.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && item.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Guarded by the current index not being -1, so an item is looked up only when the
                // list has a selection.
                AudioItem item = playlist.getCurrentItem();
                shareText = buildTrackLabel(item);
            }
            if (shareText.length() == 0) {
                String app = AppNames.getName(this, sourceId);
                shareText = getString(R.string.listening_to, app);
            }
            Intent share;
            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(aItem);
        }
        return true;
    }

    /**
     * Called by the runtime when our activity is paused by the OS.
     */
    @Override
    protected void onPause()
    {
        // Stops playback when the activity leaves the screen; a rotation that differs from
        // initialRotation is read as a configuration change and playback continues.
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display;
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                if (display != null) {
                    // Equal rotation means the pause is not caused by turning the device; a null
                    // display skips the check and playback continues.
                    int rotation = display.getRotation();
                    // Stop unless the pause is caused by a rotation.
                    if (initialRotation == rotation) {
                        Intent intent;
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // The scroll row is saved on every pause, so refreshAdapter can restore it later.
        saveListIndex();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the instance is kept.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it shows, or starts the fetch behind the progress dialog: a
     * stream lookup for live streams not known to fail, an asset task for bundled files, and a
     * stream task for other URIs.
     */
    @Override
    protected void onPrepareDialog(int aId, Dialog aDialog)
    {
        super.onPrepareDialog(aId, aDialog);

        // The info dialog is filled only while showingTrackInfo is set and its layout exists.
        if (aId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    String str;
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            str = trackInfoTitle;
                        } else {
                            str = getString(R.string.track_has_no_title);
                        }
                        tv.setText(str);
                    }
                    View title_heading;
                    View title_line;
                    title_heading = trackInfoView.findViewById(R.id.artist_heading);
                    title_line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows heading, rule and text together when its value is
                    // non-empty and hides all three otherwise, so the dialog never shows an empty
                    // heading.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.VISIBLE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.GONE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    title_heading = trackInfoView.findViewById(R.id.album_heading);
                    title_line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.VISIBLE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.GONE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    title_heading = trackInfoView.findViewById(R.id.year_heading);
                    title_line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.VISIBLE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.GONE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    title_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    title_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.VISIBLE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.GONE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    title_heading = trackInfoView.findViewById(R.id.description_heading);
                    title_line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.VISIBLE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description has
                            // been laid out and the scroll view knows its content height.
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (title_heading != null) {
                            title_heading.setVisibility(View.GONE);
                        }
                        if (title_line != null) {
                            title_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (aId == DIALOG_PROGRESS_TRACK_INFO) {
            // A pending item means a fetch should start; without one the progress dialog is
            // removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    // A stream that already failed with -1 or -3 gets empty info at once instead
                    // of another lookup.
                    if (isNewHtml(html)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener listener;
                        listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 aInfo) {
                                showTrackInfo(item, aInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -1 and -3 are remembered; other errors leave
                                // lastErrorHtml alone, so the next request tries again.
                                if (errorCode == -1 || errorCode == -3) lastErrorHtml = url;
                            }
                        };
                        StreamInfoTask2 task;
                        task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        TrackInfo2 info;
                        info = TrackInfo2.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener;
                    listener = new AudioActivityLoadListener(this, item);
                    // Bundled assets are read through a file descriptor; other non-live items go
                    // to the URI-based stream task.
                    if (item.isAsset()) {
                        AssetInfoTask task;
                        task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            AssetFileDescriptor asset;
                            String pathName = item.uri;
                            // The asset path is prefixed by the playlist folder when one is set,
                            // for example folder sfx and uri a.mp3 give sfx/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                pathName = folder + "/" + pathName;
                            }
                            asset = getAssets().openFd(pathName);
                            task.execute(new AssetFileDescriptor[]{asset});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending state and shows
                            // the dialog with empty info.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // The task is stored in pendingTask before execute, so a cancel from the
                        // progress dialog can reach it.
                        StreamInfoTask task;
                        task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Removal is posted, not done immediately, since this runs while the dialog is
                // being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; an unknown mode is shown as
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu)
    {
        MenuItem item = aMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menu = item.getSubMenu();
            if (menu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    // OFF and any mode not listed above both check the off entry.
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = menu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(aMenu);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm as in ensureStoragePermission;
     * a grant sets the sound for the stored row position, and a refusal does nothing. Any other
     * code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int aRequestCode,
            String[] aPermissions,
            int[] aGrantResults)
    {
        switch (aRequestCode) {
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (aGrantResults.length > 0
                        && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND: {
                if (aGrantResults.length > 0
                        && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                if (aGrantResults.length > 0
                        && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(aRequestCode,
                        aPermissions, aGrantResults);
                break;
            }
        }
        // Pending values are cleared after every answer, granted or not.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, reads the manager's saved status on return: EXPANDED runs a new expand
     * and SAVED reloads the file with the one-day limit; other states leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Audio137452_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change, so onDestroy does not
     * stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys; the pending info item is stored
     * only when a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The status text is stored even when null; onCreate only reapplies it when it is not
        // null.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the local receivers.
     */
    @Override
    protected void onStart()
    {
        // Binds to SoundboardService with the START action unless it is already bound or a bind is
        // requested, then registers the three local receivers once each; onStop undoes both.
        super.onStart();
        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stays true until onStop unbinds, so repeated starts bind only once.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent;
            intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register local receivers.*/
        if (audioServiceReceiver == null) {
            // Includes now-playing and track-changed actions, which AudioServiceReceiver receives
            // but does not act on.
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the result of a ringtone request sent by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Covers all five manager results, including PLAYLIST_SAVED, which the receiver ignores.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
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

    /**
     * This method is called just before stopping the activity. Use it to
     * clean up object allocations.
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable list unless a save is already running, cancels cache sync, unbinds,
        // unregisters the receivers and clears cached views so they are looked up again on return.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio137452_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The task is cancelled with interruption allowed and then dropped; its loop checks
        // isCancelled for each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // These views are looked up again after restart; the spinner stops because the refresh
        // menu item may not exist when the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int aColor, int aContrastColor)
    {
        // -1 means no colour was found, and toolbarColor keeps its earlier value.
        if (aColor != -1) {
            toolbarColor = aColor;
        }
    }

    /**
     * Stops playback when the user leaves the activity, for example with the home button, unless
     * the instance is being kept.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null) {
            if (!retainingInstance && (audioService.isPlaying())) {
                Intent intent;
                intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with a list built by an expander carrying this activity's id, source,
     * modes and class name, then asks it to expand the four resource arrays and save the result to
     * PLAYLIST_FILENAME. The answer comes back as PLAYLIST_EXPANDED or an error broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;
        expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio137452_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService, so the manager already has the seeded list when it handles the
        // intent.
        Audio137452_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio137452_track_files);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio137452_track_titles);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137452_track_descriptions);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio137452_track_types);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves right after expanding, which is why the EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, restores the saved
     * scroll row, then carries out any pending autoplay if the service is bound.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio137452));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Reads the row written by saveListIndex, defaulting to 0 for the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(PREF_INTERNAL_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist;
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts playback of this list; the request is consumed whether or
                // not it plays.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean playingThisPlaylist;
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored mode name, with OFF as the default; the playlist, service and OFF fallbacks
     * apply only if preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatValue = prefs.getString(REPEAT_MODE_PREF_KEY,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(repeatValue);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns SEQUENTIAL, the shuffle mode copied onto every playlist this activity builds or
     * adopts.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences for refreshAdapter to restore.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_INTERNAL_LIST_INDEX, pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when bound and the service's list is the same playlist as this one; the transport
     * buttons, receivers and cache sync all rely on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as having a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager;
        manager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Publishes this list as the manager's current playlist, then asks the manager to save it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent service;
        service = new Intent("com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.SAVE",
                null,
                this,
                Audio137452_PlaylistManager.class);
        service.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Set before the intent is sent, so the manager has the list to save when it handles the
        // request.
        Audio137452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }
}
