/*
 * Drives a soundboard screen: a RecyclerView lists the tracks of a Playlist, and taps send track
 * indexes to an audio service that onStart binds. The Playlist is built from resource arrays or
 * loaded from a JSON file by Audio230800_PlaylistManager. Three local broadcast receivers,
 * registered in onStart and unregistered in onStop, bring playback state, ringtone results and
 * playlist load, expand and save results back into the shared playlist field.
 * syncPlaylistToService and updateAdapter push that field to the service and the list. Saving a
 * track as a sound passes through a write-settings step (onActivityResult code 50) and a storage
 * permission step, holding the request in pendingPermissionType and pendingPermissionTrack until
 * setTrackAs hands the item to SetRingtoneService. Track details go through dialog 3, a progress
 * dialog that starts a background info task, into dialog 2, whose texts live in the trackInfo
 * fields and survive recreation.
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
 * Serves as its own click, item-click and context-menu listener: updateAdapter passes this three
 * times to PlaylistAdapter, so control buttons arrive in onClick, row taps in onItemClick and row
 * long-press menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio230800 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Requests for saving a file
    static final int REQUEST_SAVE_RINGTONE               = 0x1;
    /**
     * The save request types flow from onContextItemSelected through requestSettingsPermission or
     * requestSaveTrackPermission into pendingPermissionType, and the switch in
     * requestSaveTrackPermission maps each one to a RingtoneManager type.
     */
    static final int REQUEST_SAVE_NOTIFICATION_SOUND     = 0x2;
    static final int REQUEST_SAVE_ALARM_SOUND            = 0x3;

    // Requests for permission
    static final int PERMISSION_REQUEST_SAVE_RINGTONE            = 0x1;
    /**
     * Each value must equal the REQUEST_SAVE_ constant of the same kind:
     * requestSaveTrackPermission hands its request type straight to requestPermissions as the
     * request code, and onRequestPermissionsResult switches on these names to pick the ringtone
     * type.
     */
    static final int PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND  = 0x2;
    static final int PERMISSION_REQUEST_SAVE_ALARM_SOUND         = 0x3;

    private static boolean sEnabled = true;
    // Parent activity reachability check
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    // Create the local broadcast manager in onCreate().
    // Then use it to for both register/unregister receivers.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart keep a repeated onStart from registering a second copy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;


    int appNameId = -1;
    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, it is
     * written to the saved state, and onCreate uses it to load the playlist with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose info request failed with code -3 or -1. isNewBadHtml
     * compares against it so that stream is not queried again, and it is kept across recreation.
     * volatile makes its latest write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog(3) to start the fetch. It is cleared when the result arrives or the progress
     * dialog is cancelled, and saved as a parcelable so a recreated activity knows a fetch was
     * underway.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * recreated for a configuration change, and cleared in onPause; onDestroy and onUserLeaveHint
     * keep playback going while it is true.
     */
    private boolean retainingInstance;
    /**
     * Background task that fetches details for pendingTrackInfoItem; onDestroy and the progress
     * dialog's cancel handler cancel it, and the result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides a section whose text is null or
     * empty, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and by
     * onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in dialog 2; reset to 0 for each new track and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    // UI-related variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows and hands to the audio service. It is replaced when the
     * playlist manager broadcasts a loaded or expanded playlist, or when onServiceConnected adopts
     * the service's own copy of the same playlist.
     */
    private Playlist playlist;
    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; shareActionEnabled instead controls the toolbar share item in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. The
     * playlist is then loaded from or saved to Audio230800_playlist.json instead of being built
     * directly from resources, and onRestart and onStop act on that file.
     */
    private boolean playlistExpandable;

    // State-related variables
    private boolean autoPlayPending;
    /**
     * Records that refresh progress should be shown while the refresh menu item does not exist
     * yet; onCreateOptionsMenu expands the item once the menu is built, and the flag is kept in
     * the saved state.
     */
    private boolean progressActive;
    /**
     * serviceBound follows the audio service connection, and serviceStartRequested marks that
     * bindService was called, so onStart does not bind again while the connection is pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Last text put into the track title view, saved with the instance state so setStatusText can
     * show it again after recreation.
     */
    private String statusText;
    private PlayerType playerStreamType = PlayerType.STREAM;
    /**
     * Refresh item of the current options menu, or null when the menu is not built or has no
     * refresh item; showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation captured at the end of onCreate; onPause compares it with the current
     * rotation to tell a rotation apart from leaving the screen. It stays -1 until captured.
     */
    private int initialRotation = -1;
    private int toolbarColor;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by
     * onServiceConnected or updateAdapter, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    // Permission request-related variables
    private int pendingPermissionType = -1;
    /**
     * Save type and track index held while a permission request or the settings screen is pending;
     * -1 means nothing is pending. They are not part of the saved instance state.
     */
    private int pendingPermissionTrack = -1;

    // Player-related variables
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; every use checks for null and falls back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * One toast reused by setRepeatMode, so quick taps on the repeat indicator replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int lastKnownPosition = -536870913;
    private int previousPosition = -536870913;
    /**
     * Phase of the current-time blink; the blink runnable shows the time view when true and hides
     * it when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Reconciles this screen's playlist with the one the bound service already holds, then
     * performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The null check below skips all playlist work if the binder yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist is left alone unless it holds the same
                // playlist. In that case this screen adopts the service's instance, so the list
                // shows the track and state that are actually playing. An empty or missing service
                // playlist is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service has playlist with some items
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets playerType to 1, the same value this class sends as the PLAYER_TYPE
                        // extra, and turns the service's auto-play off so nothing starts until
                        // playTrack asks.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Playlist is empty - set our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending; both are cleared
                // after one play so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache file selection runs before mergeAndDelete, so the merge is made with
            // audio_cache.dat already selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio230800_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache service that pendingLoader would work with is gone, so the loader is
            // dropped.
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; nothing happens
     * before setCurrentTimeText has looked up that view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It re-posts itself every 1000
     * ms only while the service reports playing, so polling stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back; each key must stay
     * identical on both sides.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Gates a ringtone, notification or alarm save on WRITE_EXTERNAL_STORAGE. With the permission
     * it calls setTrackAs at once and clears the pending request. Without it the request waits in
     * the pending fields until onRequestPermissionsResult, reached directly or after a rationale
     * dialog.
     */
    private void requestSaveTrackPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;

        // The pending values are stored before this check because the rationale dialog and
        // onRequestPermissionsResult read them later, not the arguments.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No permission to save file; request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionType as the request code, which
                                        // equals requestType unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio230800.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code is the save type, so onRequestPermissionsResult can tell which
                // ringtone type to set; the track index waits in pendingPermissionTrack.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Have permission to save file; request to save it
            switch (requestType) {
                // An unknown request type matches no case and nothing is saved, but the pending
                // fields are still cleared below.
                case REQUEST_SAVE_RINGTONE: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SAVE_NOTIFICATION_SOUND: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SAVE_ALARM_SOUND: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared only on this immediate path; the other paths clear them in the dialog
            // handlers or in onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio230800_playlist.json; the answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is
     * passed through in milliseconds, for example 24 * 60 * 60 * 1000 = 86,400,000 for one day.
     */
    private void loadPlaylistFromFile(long maxAge) {

        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.action.LOAD", null, this, Audio230800_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230800_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * True only for a non-null uri that differs from the last one that failed; a null uri gives
     * false, so it is treated like a known bad uri and is not queried.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // True if the cache service knows the file and it exists on disk
    private boolean cachedFileExists(String filePath) {
        // A null or empty name gives false before any path lookup; otherwise the cache service
        // maps the stored name to a full path, and the file must exist there.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Looks the view up on first use and keeps it; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        // Lazy
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called from info task callbacks. It clears the task fields at once and posts the dialog work
     * to mainHandler, so removeDialog and showDialog run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next showDialog(3) creates it again and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(3);
                    // The empty marker is compared by identity, so only the very object returned
                    // by TrackInfo2.empty() counts as no info.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        String newline = System.getProperty("line.separator");

                        String stationName = trackInfo.getSongTitle();
                        // With a song title, the heading becomes the item title, two line
                        // separators, then the song title, such as Radio, a blank line, then Song;
                        // otherwise it is just the item title.
                        trackInfoTitle = stationName.length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                        // A status of 0 selects the offline text and any other value the online
                        // text; each of the first four lines ends with a separator and the bitrate
                        // line does not.
                        String status = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline;
                        String uniqueListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = status + uniqueListeners + peakListeners + maxListeners + bitrate;
                    }
                    // These are blanked so onPrepareDialog hides their sections instead of showing
                    // values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top for each new item; a restored value applies
                    // only when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog(2), which copies the fields set above
                    // into the views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF; the playlist and
     * service are consulted only when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String s = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null) {
            // Use value from either the playlist or the service,
            // in that order of preference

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
     * Pushes a repeat mode to the service, the playlist and the preferences, so getRepeatMode and
     * later playlists pick it up. A null or empty toastText shows nothing, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // repeatMode.name() needs a non-null mode, and every caller in this class passes a
                // constant; commit writes synchronously before returning.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio230800.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // Use value from either the playlist or the service,
            // in that order of preference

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
     * Stores the text for the saved state, then shows it in the track title view, which is looked
     * up again after onStop or playTrack clears the reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        // Lazy
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * metadata goes through the manager's static current playlist, the four array ids go in the
     * intent, and SAVE_AFTER_EXPANDING asks the manager to write the file too. The result arrives
     * as PLAYLIST_EXPANDED or an ERROR broadcast, and either one hides the refresh progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230800_PlaylistManager.class);

        // Create a track list from res/arrays files and put in the intent extra
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as in onCreate, so an expanded playlist and a directly built one carry
        // one identity.
        expander.id = "Audio230800/playlist_589630_617121_230800";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // withResources is not called here, unlike in onCreate; the track arrays reach the manager
        // through the intent extras instead.
        expander.className = getClass().getName();

        // Set before startService so the static current playlist is in place when the manager
        // handles the intent.
        Audio230800_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230800_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230800_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230800_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230800_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230800_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu is not built yet, this only sets progressActive, and
        // onCreateOptionsMenu expands the refresh item later.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write
     * Audio230800_playlist.json; PLAYLIST_SAVED needs no follow-up here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.action.SAVE", null, this, Audio230800_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230800_playlist.json");
        Audio230800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs newPlaylist in the service while keeping its place. If the service's old playlist
     * differs from this screen's but is the same playlist, the service's current track is found in
     * the new list by old index, then by item, then by uri, and the position is copied. If the old
     * list is another playlist, the service is left untouched. Callers pass the playlist field, so
     * both arguments are one object.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    // The service is on another playlist, and replacing it would cut off what it
                    // plays.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on within the new playlist
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only when it still points at the item the service is
                    // playing; otherwise the search starts over. For example, if the service plays
                    // item X at index 3 and the reloaded list has X at index 5, indexOf yields 5.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                // Matching by uri catches an item rebuilt as a new object for the
                                // same track.
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The position is copied whenever the service had a playlist, including the path
                // that needed no index search.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, then performs at most
     * one pending auto-play. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so it does not take over this playlist after the user paused it.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            // First time, create the tracklist adapter and listen for item clicks
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230800);

            recyclerView.setAdapter(adapter);
        } else {
            // Assign the new data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int firstCompletelyVisibleItemPosition = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex is written by saveListPosition in onPause and before a refresh; it is 0
            // when none was saved.
            firstCompletelyVisibleItemPosition = sharedPreferences.getInt("listIndex", firstCompletelyVisibleItemPosition);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex is cleared even when nothing plays, so a busy service drops the
            // request instead of retrying it.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    // Start playing the first track
                    playTrack(0);
                }
            } else {
                // With no auto-play pending, the method ends without touching autoPlayPending.
                return;
            }

            // Reached after either auto-play branch; it also clears the flag when the index branch
            // ran.
            autoPlayPending = false;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. The result
     * code is not used; canWriteSettings is checked again instead, and on success the pending save
     * restarts at the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {

                if (canWriteSettings()) {
                    // Try it again
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSaveTrackPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // They may have canceled or still be prohibited
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 23 and later, writing system settings needs the special WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Always allowed for versions prior to 23
            return true;
        }
    }

    /**
     * Stores the pending save, then asks for confirmation before opening the system screen where
     * the user grants WRITE_SETTINGS to this package; the return lands in onActivityResult with
     * request code 50.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {

        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // No permission for WRITE_SETTINGS; request it
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Handles the transport and repeat controls by view id; each playback branch returns at its
     * end.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    // The current playlist is handed to the service before the play intent, so the
                    // service plays this screen's list; the track index is the playlist's current
                    // one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    // Analytics
                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                    // Logs a Play event in the Soundboard category, labelled with this screen's
                    // id; the same call follows every play path.
                    Analytics.logEvent("Soundboard", "Play", "Audio230800");
                }

                return;
            }

            if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            // Previous and next go to the service only when it holds this playlist; otherwise only
            // the highlighted row moves and the list is redrawn, without starting playback.
            if (id == R.id.prev) {

                boolean playlistsAreSame = isPlayingThisPlaylist();

                if (playlistsAreSame) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service is not playing this playlist,
                    // so just select the previous track here in the UI
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            if (id == R.id.next) {

                boolean playlistsAreSame = isPlayingThisPlaylist();

                if (playlistsAreSame) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service is not playing this playlist,
                    // so just select the next track here in the UI
                    if (playlist != null) {
                        // Passes AdvanceReason.MANUAL because the step comes from a button.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {

                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Initiate shuffling
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    String shuffleEnabledMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    // Stop shuffling
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    String shuffleDisabledMessage = getString(R.string.audio_shuffle_is_off);
                }
            }

            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving it and
            // showing a toast that names the new mode.
            if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        // Repeat is off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu item ids carry the track index and group ids the action, as onCreateItemContextMenu
     * builds them with menu.add(group, trackIndex, ...). Unmatched groups go to the superclass. A
     * case that breaks still reaches the final return true, so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int trackIndex = item.getItemId();
        switch (item.getGroupId()) {
            case 1: {

                if (ringtoneMenuEnabled) {
                    // Without the write-settings grant the settings screen comes first;
                    // onActivityResult then resumes at the storage permission step, so a save may
                    // need two grants before setTrackAs runs.
                    if (canWriteSettings()) {
                        // OK; get track and set it as a ringtone
                        requestSaveTrackPermission(REQUEST_SAVE_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_RINGTONE, trackIndex);
                    }

                    // True is returned at once, even though the save finishes later through
                    // permission callbacks and SetRingtoneService.
                    return true;
                }
                break;
            }
            case 2: {

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // OK; get track and set it as a notification sound
                        requestSaveTrackPermission(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                    }

                    return true;
                }
                break;
            }
            case 3: {

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // OK; get track and set it as an alarm sound
                        requestSaveTrackPermission(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                    }

                    return true;
                }
                break;
            }
            case 4: {

                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // getNowPlayingText wraps the item text in the listening_to string;
                            // the app name fallback covers an empty result.
                            String nowPlaying = getNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio230800.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog(3) reads
            // pendingTrackInfoItem and starts the matching info task.
            case 6: {
                // Show details...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();

                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Builds a play request as a PendingIntent and hands it to the cache service together
            // with the download, so playback starts once the file is cached. The intent carries
            // the playlist id, the manager's action prefix, the title when present, and a second
            // PendingIntent that loads the playlist file.
            case 11: {
                // Cache this track and play it when ready

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio230800_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio230800_PlaylistManager.createLoadIntent(this, "Audio230800_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // With flags 0, getService returns an existing PendingIntent when an
                            // equal intent was registered under the same request code, so the code
                            // from RequestCodes.next() decides whether this request shares a token
                            // with an earlier one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes as a
                                // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                // attached.
                                if (audioCacheService != null) {
                                    // Cache the track and play it once downloaded
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                // A null PendingIntent ends here without logging a play.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String eventName = getAnalyticsEventName();
                            String activityName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio230800");
                        }
                    }
                }

                return true;
            }

            // Queues a download without playing; live streams and items that are not cacheable
            // fall to break.
            case 12: {
                // Cache this track

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: {
                // Cancel caching of this track

                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }

                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio230800");
                return true;
            }

            // Pause, stop and rewind act on the service only when it holds this playlist and the
            // chosen row is its current track; otherwise pause and stop fall to break.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsAreSame && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsAreSame && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }

                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsAreSame && playlist.isCurrentIndex(trackIndex);

                    // Rewinding a row that is not current only resets its stored progress, which
                    // needs the cache service; with neither, nothing happens and the case breaks.
                    boolean rewind = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Seeks the service to the start and also zeroes the cache's stored
                        // progress, so both agree.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewind = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            rewind = true;
                        }
                    }

                    if (rewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent to
            // AudioCacheService when the service is not bound.
            case 19: {
                // Delete this track from the cache

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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

    /**
     * Inflates the soundboard menu and removes what this screen does not use: the share item
     * unless shareActionEnabled, and the refresh item unless refreshNeeded. A refresh requested
     * before the menu existed (progressActive) is shown now that the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the menu item; it will not be automatically added
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            // Dropping the reference keeps showRefreshAction from expanding an item that is no
            // longer in the menu.
            refreshMenuItem = null;

            // Remove the menu item; it will not be automatically added
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the layout's ad container once the superclass's delayed load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really going away, but not when it is recreated for a
     * configuration change, then cancels any info fetch.
     */
    @Override
    protected void onDestroy() {

        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // cancel(true) allows the running task's thread to be interrupted, and the field is
        // dropped so later code does not see the old task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * found tells whether this screen handled the item; anything left unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;

        switch (item.getItemId()) {
            // Shares what the service is playing when it is active, else the selected playlist
            // row, else a generic line with the app name. The service title is skipped when it
            // equals the no_track text, and a shareable item's uri is appended after a space.
            case R.id.share: {

                // Build the "sent" text
                String nowPlayingText = "";

                AudioService service = audioService;
                if (service != null && service.isActive()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // Share the selected track of the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(selectedItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                // Create a Sharing Intent (share) and put the "sent" text into it
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                break;
            }

            // The repeat items need a playlist; without one they count as unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    found = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    found = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    found = false;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so updateAdapter can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio230800");
                break;
            }

            case R.id.shuffle_mode_off: {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                found = false;
                break;
            }

            case R.id.shuffle_mode_on: {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                found = false;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default:
                found = false;
                break;
        }

        // The superclass sees only items this switch left with found false.
        return found || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen is paused for any reason other than a rotation, then saves
     * the list position.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Stop playback unless the activity is only being rotated
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    // An unchanged rotation means the screen is being left, so playback stops; a
                    // screen created at ROTATION_0 and paused at ROTATION_90 keeps playing. The
                    // recreated activity records the new rotation in its own onCreate.
                    if (initialRotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListPosition();
        // Cleared on each pause, so only a retain call that follows this pause can keep onDestroy
        // from stopping playback.
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the track_has_no_title text.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line, text) is shown only when its text is
                // non-empty and hidden with GONE otherwise; the album, year, shoutcast and
                // description blocks below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setText(trackInfoArtist);
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setText(trackInfoAlbum);
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setText(trackInfoYear);
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setText(trackInfoShoutcast);
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setText(trackInfoDescription);
                        trackInfoLabel.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable because a scrollTo made
                        // before layout has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the scroll position once laid out
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is captured as final, so the callbacks below refer to this item even if
            // pendingTrackInfoItem changes.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams use StreamInfoTask2 unless the uri already failed; then an empty
                // result goes straight to showTrackInfo without a new request.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener infoCallback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // Stored in trackInfoTask so cancelling dialog 3 or destroying the
                        // activity can cancel the request.
                        StreamInfoTask2 streamInfoTasks = new StreamInfoTask2(infoCallback);
                        trackInfoTask = streamInfoTasks;

                        String uri = item.uri;
                        streamInfoTasks.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // For files, a TrackInfoListener fills artist, album and year and opens dialog
                    // 2 itself instead of going through showTrackInfo.
                    TrackInfoListener infoCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A file's own tags fill artist, album and year (empty when unreadable).
                            removeDialog(3);
                            // Clearing these first marks the fetch as finished, so
                            // onSaveInstanceState no longer stores the item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened under the playlist's folder when it has one: folder sfx
                    // and uri boom.mp3 give sfx/boom.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetFileInfoTasks = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetFileInfoTasks;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException for a missing asset, and also for a
                            // compressed one; both fall to the catch below.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                            assetFileInfoTasks.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any file uri that is not an asset is read by StreamInfoTask with the
                        // same listener.
                        StreamInfoTask streamInfoTasks = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamInfoTasks;

                        String uri = item.uri;
                        streamInfoTasks.execute(new String[]{uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds each dialog on its first showDialog; later calls reuse it until removeDialog, which
     * is why dialog 3 is removed after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {

                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState find their views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog2 = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel means the saved state no
                                // longer reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog2;

            }

            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next details request builds a new one and fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF and any unlisted mode
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the save type passed from requestSaveTrackPermission, and the track
     * comes from pendingPermissionTrack. A denied or interrupted request, seen as an empty
     * grantResults, saves nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the track as a ringtone...we have permission
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the track as a notification sound...we have permission
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SAVE_ALARM_SOUND: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the track as an alarm sound...we have permission
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to what the
     * manager last recorded. EXPANDED means expand again, and SAVED means reload the file if it is
     * under a day old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio230800_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when recreating for a configuration change, so the flag
        // marks playback that should survive onDestroy.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh flags; the playlist itself is not saved
     * here, since onCreate loads it again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        // Keeps the failed stream uri so a recreated screen does not query it again.
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // progressActive is saved under the StartProgressWhenActionReady key so a refresh still in
        // progress shows again after recreation.
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the soundboard service and registers the three local receivers; onStop undoes each
     * step, so every start is paired with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerStreamType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested blocks a second bindService while the first connection is still
        // pending.
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                // BIND_AUTO_CREATE creates the service if needed, and the connection result
                // arrives in audioServiceConnection.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {

            // Playback broadcasts; AudioServiceReceiver ignores them unless the service holds this
            // playlist.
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

        // Playlist manager results for this screen's actions; they drive playlist replacement
        // after a load or expand.
        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager reports that it is saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio230800_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The views are forgotten so the next use looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears progressActive, so an unfinished refresh is not
        // shown when the screen returns.
        hideRefreshAction();

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio230800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Soundboard";
    }

    private static String getAnalyticsEventName() {

        // Yields soundboard_event.
        return "Soundboard".toLowerCase() + "_" + "event";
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
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchType) {
        // A color of -1 is ignored, keeping the last toolbar color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list and restores saved dialog and refresh state, then gets the playlist. It
     * comes from the manager's file when the track resources are expandable and directly from
     * resources otherwise. If the manager is already busy, it arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio230800_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip remeasuring itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId stays -1 until resolved here; AppNames uses it for the app name in share texts.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean refreshTrackInfo = false;

        if (savedInstanceState != null) {
            // refreshTrackInfo also covers a fetch interrupted by recreation, signalled by a saved
            // pendingTrackInfoItem.
            boolean savedFlag = showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            refreshTrackInfo = savedFlag || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // A saved status text is shown again right away.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to play once the service and playlist are ready; -1
            // means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on each create, so only an explicit AutoPlayTrack index
        // causes auto-play from here.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio230800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio230800_track_types, R.array.Audio230800_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis = 0;
                // When track info is shown or being fetched, maxAge is 0 instead of 86,400,000 ms
                // (one day).
                if (!showingTrackInfo && !refreshTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Tracks that need no expanding are built straight from the four resource arrays,
                // with the same id as in expandPlaylist, and shown at once without a file round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230800/playlist_589630_617121_230800";
                expander = expander.withResources(this, R.array.Audio230800_track_files
                        , R.array.Audio230800_track_titles
                        , R.array.Audio230800_track_descriptions
                        , R.array.Audio230800_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // On a fresh start the flags are derived again; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio230800_track_types
                        , R.array.Audio230800_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expand already underway shows the refresh progress, which the PLAYLIST_EXPANDED
            // or ERROR broadcast later hides.
            if (Audio230800_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Captured once here and compared in onPause.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; when the item does not
     * exist yet, progressActive keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * progressActive is cleared even without a menu item, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences;
     * updateAdapter scrolls back to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, as with an empty list, and is
            // saved as 0.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the service and the playlist for null before comparing, so the prev and next branches
     * can use audioService after a true result without their own check.
     */
    private boolean isPlayingThisPlaylist() {
        // True if the audio service is playing this activity's playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called when the user leaves on their own, for example with Home; playback stops unless a
     * configuration change is being retained.
     */
    @Override
    protected void onUserLeaveHint() {

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * viewId is the row's track index; negative values are ignored.
     */
    @Override
    public final void onItemClick(int viewId) {

        if (viewId < 0) {
            return;
        }

        playTrack(viewId);

        // Analytics
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio230800");
    }

    /**
     * Builds the long-press menu for one row: group ids 1 to 4 select ringtone, notification,
     * alarm and share in onContextItemSelected, and the item id carries the track index. An
     * out-of-range index gets no menu items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices without telephony, where setTrackAs would
            // refuse it anyway.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * for that index. Nothing is sent when the adapter has no item at that index or the service is
     * not connected yet.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Is the track within range
        AudioItem audioItem = null;


        // The adapter lookup acts as the range check; an index it has no item for ends the method
        // after the selection above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Cleared so setStatusText looks the view up again.
                trackTitleView = null;

                // If the service is not bound, the play intent is reused as the bind intent, so
                // the activity connects to the service it just started.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    ServiceConnection connection = audioServiceConnection;
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Validates the request and hands the item, the playlist folder and the RingtoneManager type
     * to SetRingtoneService, which reports back through SetRingtoneReceiver. Each failure shows a
     * toast: external storage not mounted, no playlist, an invalid index, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Do not set live streams as a ringtone
                    if (audioItem.type.isLiveStream()) {
                        String ringTypeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony cannot set a ringtone
                    if (!hasTelephony()) {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // ringtones are refused.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder goes along because asset uris are resolved relative to it, as
                    // onPrepareDialog does when opening them.
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio230800.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeId);
    }

    /**
     * Formats an item for sharing as listening_to around the title, with album, artist and year in
     * parentheses, then the uri when the item is shareable. Title Boom with artist Crew gives Boom
     * (Crew), and adding album Hits gives Boom (Hits, Crew). An item without a title uses its uri;
     * a null item gives an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {

        String titleToUse = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                titleToUse = item.title;

                // Append the album, artist and/or year, if one or more is present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts are joined with a comma and space in the order album, artist,
                // year; with none of them, the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    titleToUse += " (";
                    if (hasAlbum) {
                        titleToUse += album;
                        if (hasArtist) {
                            titleToUse += ", " + artist;
                        }
                        if (hasYear) {
                            titleToUse += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleToUse += artist;
                        if (hasYear) {
                            titleToUse += ", " + year;
                        }
                    } else if (hasYear) {
                        titleToUse += year;
                    }
                    titleToUse += ")";
                }

                if (item.isShareable()) {
                    if (titleToUse.length() > 0) {
                        titleToUse += " ";
                    }
                    titleToUse += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleToUse = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when titleToUse stays empty.
        return getString(R.string.listening_to, titleToUse);
    }

    /**
     * Receives playback broadcasts from the audio service and reflects them in the list, the seek
     * bar and the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen never shows another
            // playlist's position or errors.
            boolean isPlayingPlaylist = isPlayingThisPlaylist();

            if (!isPlayingPlaylist) {
                return;
            }

            // A state change redraws every row so the rows reflect the new player state.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may have been cleared in onStop; it is looked up again then.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar == null) {
                    return;
                }

                // SEEK_POSITION defaults to 0 when missing and is formatted by TimeFormatter for
                // the time text.
                int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title text, which onSaveInstanceState keeps.
                String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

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
     * Applies playlist manager results: a loaded or expanded playlist replaces the field, a file
     * that did not load triggers an expand from resources, and an error while expanding hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the field is replaced, so the comparison is with the playlist
                // this screen showed until now.
                boolean playAfterLoading = false;
                AudioService service = audioService;
                if (service != null) {
                    if (service.getPlaylist() == null) {
                        // Service has no playlist
                        playAfterLoading = true;
                    } else if (service.getPlaylist().isSamePlaylist(playlist)) {
                        // Service is playing this playlist
                        playAfterLoading = true;
                    }
                }

                // Repeat and shuffle modes are read before the playlist is replaced and applied to
                // the loaded one, so it carries the current settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current playlist; null leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio230800_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the list with its current track and position first, then
                    // the adapter shows it, then it is written back to the file.
                    syncPlaylistToService(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterLoading = false;
                AudioService service = audioService;
                if (service != null) {
                    if (service.getPlaylist() == null) {
                        // Service has no playlist
                        playAfterLoading = true;
                    } else if (service.getPlaylist().isSamePlaylist(playlist)) {
                        // Service is playing this playlist
                        playAfterLoading = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio230800_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here, since expandPlaylist already asked the manager to save after
                    // expanding.
                    syncPlaylistToService(playlist);
                    updateAdapter();

                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion is finished, so the refresh progress goes away.
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING: {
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
     * Background pass over the playlist that brings each cached item's state in line with the
     * network and the player. The activity field must be set before execute, since doInBackground
     * reads the activity's playlist and services. The result is a Boolean that tells onPostExecute
     * whether the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio230800 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            AudioItem item;

            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Keeping cached files is allowed only on Wi-Fi; queuing a download again needs
                // any connection.
                boolean shouldCache = NetworkState.isWifi();
                boolean isQueuingAllowed = NetworkState.isConnected();

                AudioItem serviceTrack;

                // With a service, playing states are reconciled as well; without one, only the
                // saved and downloaded states are checked.
                if (activity.audioService != null) {
                    boolean playlistsAreSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistsAreSame) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, its track is replaced by an
                        // empty item so no row of this list matches it.
                        serviceTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameAs(serviceTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved item is unsaved when not on Wi-Fi or when its file is
                                // gone; a downloaded item is saved when it may be kept and its
                                // file is present, and otherwise reset to NONE.
                                if (cacheItem.saved) {
                                    // Unlock the file if it may no longer be kept
                                    if (!(shouldCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Lock a downloaded file that is present, else reset its state
                                    if (shouldCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued item is queued with the cache service again when
                                // connected. A PLAYING or STREAMING mark on any row other than the
                                // service's current track of this playlist becomes STOPPED.
                                if (isQueuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Don't cache live streams
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsAreSame || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it
                            // unchanged and does not set the changed flag.
                            if (playlistsAreSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Unlock the file if it may no longer be kept
                                    if (!(shouldCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Lock a downloaded file that is present, else reset its state
                                    if (shouldCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {

                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object object) {

            // The list is redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) object).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
}
