/*
 * Soundboard screen that shows a playlist of audio tracks, plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * cache it or view its metadata. Audio135212_PlaylistManager loads, expands and saves the playlist
 * when started with intents, and reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the adapter and the service. onStart binds
 * the service and registers receivers, and onStop saves, unbinds and unregisters, so service calls
 * only work between connection and onStop. Setting a sound is a chain of steps: the write-settings
 * check, then the storage permission, then SetRingtoneService, with pendingRequestCode and
 * pendingTrackIndex carrying the request across dialogs and system callbacks. Track info uses two
 * managed dialogs: preparing the progress dialog starts a metadata task, whose result fills the
 * shared track fields before the info dialog displays them.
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
 * The activity is its own click handler for the transport buttons and the adapter's item-click and
 * context-menu listener, so taps and long presses on list rows go straight to playTrack and to the
 * context-menu groups declared below.
 */
public class Audio135212 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission request. onRequestPermissionsResult maps each one
     * back to a RingtoneManager type, and they are also the values held in pendingRequestCode
     * during the write-settings step.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * The group id carries the action and the menu item id carries the row position.
     * onContextItemSelected switches on the group and uses the item id as the playlist index, so a
     * new entry needs a distinct group value here.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED_FILE = 11;
    private static final int MENU_GROUP_CACHE_FILE = 12;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_PLAYLIST = 15;
    private static final int MENU_GROUP_PLAY_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_STOP_CLEAR_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_LOCAL_CACHE_COPY = 19;

    /**
     * Ids for the legacy managed dialogs. showDialog creates each one once through onCreateDialog
     * and refreshes it through onPrepareDialog every time it is shown. removeDialog discards the
     * instance, so the next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Static, so every instance of the screen shares it. isParentReachable asks it whether up
     * navigation to a parent screen is possible.
     */
    private static ParentChecker parentPolicy = new ParentChecker();
    private static boolean firstRun = true;
    int appNameId = -1;
    /**
     * These hold a sound-setting request across permission dialogs and the system settings screen.
     * -1 in both means nothing is pending, and each way out of that chain resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in playlistConnection.onServiceConnected and cleared in onDestroy. Most actions check it
     * for null because the binding may not have completed yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist on screen. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, and by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * State behind the track info dialog. The metadata callbacks write it, onPrepareDialog reads
     * it, and onSaveInstanceState stores it so a recreated activity can refill the dialog with the
     * same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched. It is non-null while the progress dialog is up,
     * and it is saved so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Live-stream URL whose last metadata request failed with error code -1 or -3. A new info
     * request for the same URL skips the network fetch and shows an empty result. Because the
     * field is volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int toolbarColor;
    private MenuItem repeatMenuItem;
    /**
     * refreshActionReady means the options menu keeps its refresh item. refreshPending remembers a
     * request to show refresh progress that arrived before that menu item existed, and
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshActionReady;
    private boolean refreshPending;
    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being built in place. It decides whether this screen loads, refreshes and saves through
     * Audio135212_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started as soon as both the playlist and the service are available.
     * onCreate clears it, and each use clears it again.
     */
    private boolean autoPlayPending;
    private int previousPosition = -536870913;
    private int savedPosition = -536870913;
    /**
     * serviceStarted stops a second bindService while a bind is already in flight. serviceBound
     * tells onStop whether there is a binding to undo.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Lets onDestroy tell a configuration change apart from a real exit, so playback keeps running
     * when the instance is being retained.
     */
    private boolean retainingInstance;
    /**
     * Feature switches for the context menu. Each switch decides whether its entry is added, and
     * it is checked again when that entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private CacheSyncTask cacheSyncTask;
    private String statusText;
    private boolean timeBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread. The metadata callbacks post through it before they touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation recorded in onCreate. onPause compares the current rotation against it to tell a
     * pause caused by rotation from leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra of the launching intent, or -1 for none. It
     * is used by whichever of updateAdapter and onServiceConnected first runs with both the
     * playlist and the service present, and that caller resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year are
     * present go in parentheses, separated by commas: title Boom, artist Ann and year 2010 give
     * Boom (Ann, 2010), and a bare title gives Boom. Shareable items get a space and their URI
     * appended. Without a title the URI is used. The result is wrapped in the listening_to string.
     */
    private String formatTitle(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String trackNumber = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasNumber = (trackNumber != null && trackNumber.length() > 0);
                // At least one extra field is present here, so the parentheses are never empty.
                // The nested branches only decide where the commas go.
                if (hasArtist || hasAlbum || hasNumber) {
                    title = trackName + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasNumber) {
                            title += ", " + trackNumber;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasNumber) {
                                title += ", " + trackNumber;
                            }
                        } else if (hasNumber) {
                            title += trackNumber;
                        }
                    }
                    title += ")";
                } else {
                    title = trackName;
                }
                // Only reached when the item has a title. An untitled item already uses its URI as
                // the whole title, so the URI is not added a second time.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // No title: the URI becomes the title if it is non-empty, otherwise the title
                // stays empty.
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Storage step of setting a sound. It records the request first, then either asks for
     * WRITE_EXTERNAL_STORAGE, whose answer arrives in onRequestPermissionsResult under
     * requestCode, or, if the permission is already held, calls setRingtone at once and clears the
     * pending state.
     */
    private void startSetWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a confirm dialog explains the request first. Only OK sends
            // the system request; Cancel, back, or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The anonymous listener reads pendingRequestCode because
                                        // it cannot capture the parameter, which is not final.
                                        // Both hold the same value at this point.
                                        ActivityCompat.requestPermissions(Audio135212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio135212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the switch maps the request code to a
            // RingtoneManager type. Any other code does nothing here but still clears the pending
            // state.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * WRITE_SETTINGS became a separate per-app grant in API 23. Earlier releases grant it at
     * install time, so they report true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through as the age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that PlaylistManagerReceiver handles.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.LOAD",
                null, this, Audio135212_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135212_playlist.json");
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result path for live-stream metadata. The fetch state is cleared at once, and all dialog
     * work runs on mainHandler. When a current song is known it follows the item title after a
     * blank line. The listener and bitrate figures are joined one per line into trackShoutcast.
     * Artist, album and year are blanked so that values from an earlier file lookup do not show.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingItem = null;
        metadataTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // TrackInfo2.empty() is compared by identity. Both null and that instance mean
                    // no stream metadata, so only the item title is shown.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String LINE_SEP = System.getProperty("line.separator");
                        trackTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + LINE_SEP + LINE_SEP + trackInfo.getSongTitle()
                                : item.title;
                        // A status of 0 is shown as offline; any other value is shown as online.
                        trackShoutcast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + LINE_SEP
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + LINE_SEP
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + LINE_SEP
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + LINE_SEP
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener receives both buttons, and callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Cancelling with back or by touching outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml. Every other URL counts as worth
     * fetching, which includes every non-null URL while lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the text so it survives recreation, then looks up the title view only when needed.
     * onStop and playTrack null the cached view, so the lookup runs again after either of them.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Write-settings step, used on API 23 and later when the app cannot write settings. After
     * confirmation it opens the system screen for this package with request code 50.
     * onActivityResult picks the saved request back up if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                // 50 must match the check in onActivityResult, the only place
                                // where the chain continues after this screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the mode to the running service and to the local playlist, stores its enum name
     * under REPEAT_MODE for getRepeatMode to read back, and shows an optional toast. One Toast
     * object is reused, so rapid taps replace the message instead of queueing a new toast each
     * time.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so the value is on disk before getRepeatMode next
                // reads it.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                // The toast is created lazily on first use with empty text; setText then supplies
                // each new message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Last check before handing off to SetRingtoneService. External storage must be mounted, the
     * index must be valid, and live streams are refused. A ringtone also needs isWithoutPhone to
     * be true, while notification and alarm sounds do not. Each failure shows a long toast rather
     * than throwing.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (isWithoutPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the type. It
                        // reports back with RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types this class uses. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns soundboard_event.
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the fixed id and the current repeat and shuffle modes, hands
     * it over through setCurrentPlaylist, and asks the manager to fill it from the four track
     * resource arrays and save it to the JSON file. The playlist goes through the static setter
     * rather than the intent, so it is set before the service starts. Refresh progress stays
     * visible until PLAYLIST_EXPANDED or an expanding error clears it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio135212_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio135212/playlist_589630_617121_135212";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio135212_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135212_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135212_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135212_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135212_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135212_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by saveScrollPosition. Auto-play starts only when the service is stopped,
     * or paused on a different playlist, so a track the user paused on this playlist is not
     * restarted. Either way the pending auto-play request is used up.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio135212));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play needs both the playlist and the service. If either is missing, the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSameAsService)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored mode from the preferences file that setRepeatMode writes, defaulting to
     * OFF. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Supplies the shuffle mode set on every playlist this screen builds or loads; the value
     * returned is SEQUENTIAL.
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
     * Stores the first fully visible row under listIndex in this activity's preferences.
     * NO_POSITION, which occurs when no row is fully visible, is stored as 0. It runs on pause and
     * before a refresh so that updateAdapter can scroll back to the same row.
     */
    private void saveScrollPosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist matches with the one
     * on screen. The transport buttons and the broadcast receiver use it to decide whether to
     * drive the service or only move the local cursor.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true when there is no TelephonyManager, or when its phone type is anything other
     * than PHONE_TYPE_NONE. Both the ringtone menu entry and setRingtone depend on this value.
     */
    private boolean isWithoutPhone() {
        boolean withoutPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        withoutPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return withoutPhone;
    }

    /**
     * Shows progress by expanding the action view of the refresh item. If the options menu has not
     * been created yet, the request is kept in refreshPending for onCreateOptionsMenu to replay.
     */
    private void updateRefreshAction() {
        if (repeatMenuItem != null) {
            MenuItemCompat.expandActionView(repeatMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request. Before the menu exists it
     * only clears refreshPending.
     */
    private void clearRefreshAction() {
        if (repeatMenuItem != null) {
            MenuItemCompat.collapseActionView(repeatMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Hands the current playlist over through the manager's static setter and asks the service to
     * write it to the same JSON file that refreshPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.SAVE",
                null, this, Audio135212_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135212_playlist.json");
        Audio135212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void updateServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already matches the one on screen, the current index
                // needs no carrying over. Otherwise the loaded playlist must be the same list as
                // the service's, or the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's own index is used only while it still points at the
                    // service's current item. Otherwise the loaded list is searched for that item,
                    // first with indexOf and then by URI, so an item whose index shifted after a
                    // reload is still found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = loaded.indexOf(playingItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (not found) leaves the loaded playlist's own current index as
                    // it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback position is copied whenever the service has a playlist, so playback
                // can continue from the same point in the new instance.
                loaded.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the playlist cursor, then starts the service's play action for that index. The adapter
     * lookup only confirms that the row exists. Requires recyclerView, which onCreate sets.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the cached view makes setStatusText look it up again the next time it runs.
            trackTitleView = null;
            // With no binding yet, the same play intent is used to bind, and the service reference
            // then arrives through playlistConnection.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is played
     * or logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        final String eventName = getSoundboardEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio135212");
    }

    /**
     * Every entry is added with the row position as its item id, and onContextItemSelected reads
     * that id back as the playlist index. An invalid position produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isWithoutPhone, the same condition setRingtone
            // checks later.
            if (ringtoneEnabled && isWithoutPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio135212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker, passing the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the write-settings screen, request code 50. The result code is not read;
     * canWriteSettings checks the grant again instead. If it was granted and a request is pending,
     * the chain moves on to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop always go to the bound service when there is one. Previous and next
     * drive the service only when it plays this playlist; otherwise they move the local cursor and
     * redraw the list, so the highlighted row changes without playback starting.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        final Intent servicePlayIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        servicePlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        servicePlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        startService(servicePlayIntent);
                        final String eventName = getSoundboardEventName();
                        final String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio135212");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // The service's previous action is used only when the service plays this
                    // playlist, so the service never moves through a list this screen is not
                    // showing.
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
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
                    break;
                case R.id.next:
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Item id -1 never names a track, so those items go to the superclass. Each known group
     * returns true even when its action was skipped because the playlist or service was missing.
     * An unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Each sound-setting entry starts the permission chain at the write-settings step when
            // that grant is missing, and at the storage step otherwise. Both paths end in
            // setRingtone.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetWithPermission(REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetWithPermission(REQUEST_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetWithPermission(REQUEST_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // The share intent is built only when the item exists; otherwise a toast
                    // explains the problem and nothing is started.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String title = formatTitle(audioItem);
                            String sendText = (title.length() != 0 ? title : getString(R.string.listening_to, AppNames.getName(this, appNameId)));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED_FILE:
                // Without a bound cache service, cancelling a download silently does nothing. The
                // cache and remove-copy actions below fall back to a start intent instead.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Skips live streams and items that are not cacheable. With a bound cache service the
            // download is queued directly; otherwise a DOWNLOAD intent starts the cache service
            // with autoplay off.
            case MENU_GROUP_CACHE_FILE:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(id);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item3.uri);
                        } else {
                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item3.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads the item and asks for playback when it is ready. A PendingIntent wraps a
            // PLAY intent for AudioService that carries the index, player type, playlist id,
            // manager prefix, optional title, and a second PendingIntent for the playlist load. It
            // is handed to the cache service as the autoplay intent, either directly or through a
            // DOWNLOAD start intent.
            case MENU_GROUP_PLAY_CACHED_FILE:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(id);
                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, because
                        // intents that differ only in their extras would otherwise resolve to the
                        // same PendingIntent.
                        int requestCode = RequestCodes.next();
                        // This local copy hides the field of the same name, and the null check
                        // below tests the copy.
                        Playlist playlist = this.playlist;
                        String title = item4.title;
                        final Intent goPlayIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
                        goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }
                        goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135212_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio135212_PlaylistManager.createLoadIntent(this, "Audio135212_playlist.json");
                        goPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, goPlayIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item4.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item4.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            final String eventName = getSoundboardEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio135212");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK_PLAYLIST:
                playTrack(id);
                final String eventName = getSoundboardEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135212");
                break;
            // The pause and stop entries act only when the service plays this playlist and the row
            // is its current item. For any other row they do nothing.
            case MENU_GROUP_PLAY_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (inPlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (inPlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the row's stored progress to zero. For the current item of the playing
            // playlist it also seeks the service back to the start; for other rows only the cache
            // record changes. The list is redrawn only when something changed.
            case MENU_GROUP_STOP_CLEAR_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (inPlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only queues the work: it sets pendingItem and shows the progress dialog, and
            // onPrepareDialog for DIALOG_PROGRESS then starts the matching metadata task.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(id);
                    if (item5 != null) {
                        boolean needPrepare = item5.type.isLiveStream();
                        pendingItem = item5;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE start
            // intent when the service is not bound.
            case MENU_GROUP_REMOVE_LOCAL_CACHE_COPY:
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(id);
                    if (item6 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item6.uri);
                        } else {
                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item6.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores the track info and refresh state first, because the restored flags change how the
     * playlist is requested. When the manager is idle, an expandable list is loaded from its JSON
     * file, while a plain list is built here and shown at once. When the manager is busy, the
     * screen waits for its broadcast and only restores the refresh indicator.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio135212_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameId starts at -1 on each new instance, so a fresh instance takes the default app
        // name index here.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState. A missing key yields
            // false, null, or the default that is given.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation counts as in progress, and it makes the playlist load
            // below use an age limit of 0.
            gettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asks for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean showPlayer = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion already running reports through the playlist receiver, so no second
        // request is started.
        if (!Audio135212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio135212_track_types,
                    R.array.Audio135212_track_files);
            if (playlistExpandable) {
                refreshActionReady = true;
                // 86400000 ms is one day. While track info is shown or being fetched, 0 is passed
                // instead.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo)
                        ? 0L
                        : 86400000L;
                refreshPlaylist(maxAgeMillis);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, so the adapter fills right away without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio135212/playlist_589630_617121_135212";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio135212_track_files,
                        R.array.Audio135212_track_titles,
                        R.array.Audio135212_track_descriptions,
                        R.array.Audio135212_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            // Without saved state the expandable flag would still be false, so it is worked out
            // from the resources here; with saved state the restored value is kept.
            if (savedInstanceState == null) {
                refreshActionReady = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio135212_track_types, R.array.Audio135212_track_files);
            }
            if (Audio135212_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the baseline for the rotation comparison in onPause.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Runs once per dialog id until removeDialog; the contents are filled in by onPrepareDialog,
     * not here. Both ways of closing the info dialog clear showingTrackInfo, so
     * onSaveInstanceState records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running task, forgets the item, and
                // discards the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(Audio135212.DIALOG_PROGRESS);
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

    /**
     * The share item is kept only when shareVisible is set, and is then shown as an action with an
     * icon. The refresh item is kept only when refreshActionReady is set; its reference goes into
     * repeatMenuItem so updateRefreshAction and clearRefreshAction can toggle its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request that arrived before the menu existed is replayed now that the refresh
        // item is available.
        if (refreshActionReady) {
            repeatMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            repeatMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped when the activity leaves for good; when the instance is retained across
     * a configuration change, the service keeps playing.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null
                && !retainingInstance
                && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // A running metadata task is cancelled with interruption, so its result is not delivered
        // to this activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries are handled only when a playlist exists; the shuffle entries and unknown
     * items go to the superclass. Share prefers the service's now-playing text plus the current
     * item's URI when it is shareable, then the on-screen playlist's current item, then the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves shareText empty.
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service is inactive, the share text comes from the on-screen
                    // playlist's current item, formatted by formatTitle.
                    shareText = formatTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stores the scroll row first, so the list returns there after the expanded playlist
            // arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getSoundboardEventName();
                final String eventTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135212");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stops playback when the screen is left, unless the rotation differs from the one recorded at
     * creation, so turning the device while a track plays does not stop it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        // Reset here, so only a retain request made after this pause counts in onDestroy.
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info, each section's heading, divider line and text are
     * shown together when the value is non-empty and hidden together otherwise; an empty
     * trackArtist, for example, hides all three artist views. For progress, it starts the metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null
                            && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been laid out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Live streams use StreamInfoTask2 unless their URL failed last time. Files use
                // AssetInfoTask for bundled assets and StreamInfoTask for anything else, and both
                // report to the same listener.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 ti) {
                                    showTrackInfo(audioItem, ti);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Errors -1 and -3 record the URL, so the next request for it
                                    // skips the fetch; other error codes allow a retry.
                                    if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            metadataTask = task;
                            String url = audioItem.uri;
                            task.execute(new String[]{url});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // Fills artist, album and year from the result, using empty strings for a
                        // null result, clears the stream text, and replaces the progress dialog
                        // with the info dialog.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackTitle = audioItem.title;
                                trackArtist = info != null ? info.artist : "";
                                trackAlbum = info != null ? info.album : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder sounds and uri a.mp3 give sounds/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = audioItem.uri;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed. The catch then removes the progress dialog and shows
                                // the URI as status text.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            setStatusText(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed through a posted
                    // runnable, which runs after this prepare call returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    /**
     * Each time the menu opens, this ticks the submenu entry for the current repeat mode; an
     * unknown mode ticks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the storage permission is granted, the chain continues with the track in
     * pendingTrackIndex. A denial or an empty result, which the platform returns when the request
     * is interrupted, does nothing more. The pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case REQUEST_SET_ALARM: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable list is expanded again if the manager's stored
     * status is EXPANDED, or reloaded with a one-day age limit if it is SAVED; other statuses
     * trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio135212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                refreshPlaylist(maxAgeMillis);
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
     * The platform calls this only when the activity is destroyed for a configuration change,
     * which is what lets onDestroy keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. pendingItem is written only when non-null, so a missing
     * key tells onCreate that no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshActionReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service once per start, and serviceStarted blocks a second bind while
     * the first is still pending. Each receiver is registered with LocalBroadcastManager only if
     * it is not already registered; onStop unregisters and nulls them, so the next start registers
     * them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent sourceLoadIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            sourceLoadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(sourceLoadIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. After
     * unbinding, serviceStarted is reset so onStart can bind again. The cached views are dropped
     * and refresh progress is cleared; the next start rebuilds them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio135212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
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
        trackTitleView = null;
        seekBar = null;
        clearRefreshAction();
    }

    /**
     * -1 means no colour was picked, so the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Stops playback when the user leaves the screen, for example with the home button, unless the
     * instance is being retained for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache records for every playlist row in line with the
     * device. Saved flags are cleared when off Wi-Fi or when the file is gone, downloaded entries
     * become saved or are reset, queued entries are queued again while connected, and leftover
     * playing states are stopped. It reads owner's fields on the worker thread, so owner must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio135212 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                String url;
                CacheItem cacheItem;
                // Both network flags are read once, so the whole pass works with one network
                // state.
                final boolean wifi = NetworkState.isWifi();
                final boolean metered = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, each row is compared against
                    // AudioItem.empty() rather than the service's item.
                    AudioItem nowPlaying = (playlistIsPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every row, so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            boolean current = audioItem.isSameAs(nowPlaying);
                            if (owner.audioCacheService.hasItem(url)) {
                                cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A saved copy stays saved only on Wi-Fi with a named file
                                    // that exists on disk; a saved entry whose file was deleted,
                                    // for example, is marked unsaved.
                                    boolean deleteCopy = !wifi
                                            || owner.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (deleteCopy) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheHasLocalCopy = (wifi
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (cacheHasLocalCopy) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued for download again while connected.
                                // Only entries that are not queued go through the stopped-state
                                // check below.
                                boolean removeItem = metered && state == CacheItem.CacheState.QUEUED;
                                if (removeItem) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    // PLAYING or STREAMING on a row that is not the current item
                                    // of the playing playlist is out of date, so it becomes
                                    // STOPPED.
                                    boolean stopPlaying = ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!playlistIsPlaying || !current));
                                    if (stopPlaying) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes its state straight from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. A stopped
                            // service leaves the row unchanged.
                            if (playlistIsPlaying && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs.
                    // continue skips rows that need no change, so changed is set only for rows
                    // that were updated.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean deleteCopy = !wifi
                                            || owner.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (deleteCopy) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean cacheHasLocalCopy = (wifi
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (cacheHasLocalCopy) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean returned by doInBackground; a cancelled task never redraws the
         * list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service plays this playlist, so events about
     * another playlist do not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsPlaying = isServicePlayingThisPlaylist();
            if (!playlistIsPlaying) return;
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The views are looked up on first use and cached. onStop nulls seekBar, so it is
                // found again after the next start.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(progress));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Error text replaces the status line; a broadcast with no message leaves the line
                // unchanged.
                String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. isSameAsService is computed against the old
     * playlist before it is replaced, so a service that was playing the old instance, or that had
     * no playlist, is switched to the new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes are read before the replacement and applied to the
                // loaded list, so the modes from getRepeatMode and getShuffleMode replace the
                // loaded playlist's own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio135212_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    // A freshly loaded playlist is saved back at once. The expanded branch below
                    // skips this step because expandPlaylist already asked for saving.
                    savePlaylist();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio135212_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                clearRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only an expanding error needs the refresh progress
                // cleared.
                String statusValue = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the service reference from binder.serviceRef and marks the binding. A service without
     * a playlist, or with an empty one, gets this screen's playlist. Any pending auto-play then
     * runs, since the playlist and the service now both exist.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // A service that already holds the same playlist is adopted instead, so the
                    // adapter shows the service's instance together with its live current index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        RecyclerView.Adapter adapter;
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared audio_cache.dat cache file, then merges this screen's own
     * cache file into the service's cache through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio135212_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private boolean cacheBound;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. Nothing happens until
     * timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the elapsed-time label, and posts itself
     * again after 1000 ms only while the service is playing, so the loop ends on its own at pause
     * or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null
                    && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
