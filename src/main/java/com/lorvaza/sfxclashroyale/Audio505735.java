/*
 * Lists a playlist of audio tracks and drives a bound audio service to play, pause, stop, skip and
 * repeat them. Per-track menus set a track as ringtone, notification or alarm sound, share it,
 * show its track info or manage its cached copy. The playlist is built straight from resource
 * arrays, or, when expandable, is loaded, expanded and saved by a playlist manager service that
 * answers through local broadcasts. audioService and cacheService stay null until their
 * connections fire, so callers check them. onStart binds and registers receivers; onStop saves,
 * unbinds and unregisters.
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
 * <p>
 * Music player; displays tracks in a playlist and allows the user to select and play them.
 * Allows the user to expand and save the playlist.
 * </p>
 */

public class Audio505735 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable passes it this activity and the fixed string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean allowAutoPlay = true;
    /**
     * Kept so saveListIndex can read the first fully visible row and refreshPlaylistView can
     * scroll back to the saved one.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState while that dialog shows, reset to 0 for each new dialog in
     * showTrackInfo, and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Cancelled and cleared in onStop, so a running sync loop stops at its next isCancelled check
     * and onPostExecute skips the redraw.
     */
    private Audio505735.CacheSyncTask cacheSyncTask;

    /**
     * Null until playerConnection connects, and null again after onDestroy; nearly every playback
     * path checks it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connect until onStop unbinds. serviceBindRequested is set as soon
     * as bindService is called, so onStart and playTrackAt do not issue a second bind while the
     * first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Bound cache service. When it is null, the download and delete menu actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated each time onCreateDialog builds TRACK_INFO_DIALOG; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog rows. showTrackInfo empties artist, album and year, which
     * makes onPrepareDialog hide those rows, and all of these are saved and restored with the
     * instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog starts the fetch from it. It is saved as a parcelable,
     * so a fetch in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info query reported error -3 or -1. isTrackChanged
     * compares against it, so that stream gets empty info instead of being queried again.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onStop
     * saves and onRestart reloads through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * clears it, and playerConnection and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only when the activity is being
     * recreated, and cleared in onPause. While it is set, onDestroy and onUserLeaveHint leave
     * playback running.
     */
    private boolean retainingInstance;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item.
     * progressRunning records that a progress display was wanted before that point, so menu
     * creation can start it late.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * True when the refresh action should be offered; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Stays -1 until onCreate fills it with AppNames.getDefaultIndex; it picks the app name used
     * when share text would otherwise be empty.
     */
    int appLabelId = -1;
    /**
     * -1 means no sound-setting request is pending. Otherwise pendingType is 1, 2 or 3 (ringtone,
     * notification, alarm, matching the PERMISSION_REQUEST_* codes) and pendingPosition is the
     * playlist index, held across the settings screen and the permission dialogs.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamPreference = PlayerType.STREAM;

    /**
     * Created lazily in setRepeatMode and reused, so each new repeat mode message replaces the
     * text of the same toast.
     */
    private Toast toast = null;

    private int unsetTintA = 0xdfffffff;
    private int unsetTintB = 0xdfffffff;


    /**
     * Feature switches. The first three gate the ringtone, notification and alarm context menu
     * entries and their actions. shareEnabled gates the per-track share entry, and shareVisible
     * decides whether the share option menu item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Visibility the blinker applies to the current time label on its next tick; it is flipped on
     * every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once acted on, so a later reconnect does
     * not replay it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, unwraps the service from ServiceBinder.serviceRef, selects "audio_cache.dat"
        // and then calls mergeAndDelete with "Audio505735_cache.dat", in that order. Disconnecting
        // clears cacheBound and drops playlistLoader.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio505735.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio505735.this.cacheBound = true;
            Audio505735.this.cacheService.selectCache("audio_cache.dat");
            Audio505735.this.cacheService.mergeAndDelete("Audio505735_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            Audio505735.this.cacheBound = false;
            Audio505735.this.playlistLoader = null;
        }
    };
    /**
     * Display rotation recorded at the end of onCreate; -1 means not recorded. onPause compares it
     * with the current rotation and keeps playing when they differ, treating the change as a
     * configuration change rather than the user leaving.
     */
    private int screenRotation = -1;
    /**
     * On connect, reconciles the playlists of the activity and the service, then runs any
     * requested autoplay. Both steps need the playlist, so nothing happens here when it has not
     * been built yet; refreshPlaylistView handles the autoplay later in that case.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio505735.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio505735.this.serviceBound = true;
// If we have a playlist and the player has no playlist, set our playlist as its default
            if (Audio505735.this.playlist != null && Audio505735.this.audioService != null) {
                // An absent or empty service playlist is replaced by ours, with player type 1 and
                // autoplay switched off.
                Playlist playlist = Audio505735.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio505735.this.audioService.setPlaylist(Audio505735.this.playlist);
                    Audio505735.this.audioService.playerType = 1;
                    Audio505735.this.audioService.setAutoPlay(false);
                } else if (Audio505735.this.playlist.isSamePlaylist(playlist)) {
// But if the player already has our playlist, use its copy
                    Audio505735.this.playlist = playlist;
                    Audio505735.this.audioService.playerType = 1;
                    Audio505735.this.audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy too, so the rows show the same
                    // list object the service uses.
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio505735.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
// Start playback of a track requested through the intent
                if (Audio505735.this.autoPlayTrack >= 0) {
                    Audio505735.this.playTrackAt(Audio505735.this.autoPlayTrack);
                    Audio505735.this.autoPlayTrack = -1;
                    Audio505735.this.autoPlayPending = false;
                } else if (Audio505735.this.autoPlayPending) {
                    // Without a specific track, a pending autoplay starts from the first track.
                    // Example: extra AutoPlayTrack=3 plays index 3 and clears both flags; no extra
                    // but autoPlayPending true plays index 0.
                    Audio505735.this.playTrackAt(0);
                    Audio505735.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            Audio505735.this.serviceBound = false;
        }

    };
    /**
     * Each tick applies blinkVisible to the current time label and then inverts it, so successive
     * ticks alternate visible and invisible. Nothing happens until the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio505735.this.currentTimeView != null) {
                Audio505735.this.currentTimeView.setVisibility(Audio505735.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio505735.this.blinkVisible = !Audio505735.this.blinkVisible;
            }
        }
    });
    /**
     * Reads the service position and shows it on the seek bar and the time label, writing "0:00"
     * when the service reports -1. It reposts itself every 1000 ms only while the service is
     * playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Audio505735.this.audioService != null) {
                if (Audio505735.this.seekBar != null) {
                    int seek = Audio505735.this.audioService.getCurrentPosition();
                    if (seek != -1) {
                        Audio505735.this.seekBar.setProgress(seek);
                        if (Audio505735.this.currentTimeView == null) {
                            // The time label is looked up on first use and then cached in the
                            // field.
                            Audio505735.this.currentTimeView = (TextView) Audio505735.this.findViewById(R.id.time_current);
                        }
                        if (Audio505735.this.currentTimeView != null) {
                            Audio505735.this.currentTimeView.setText(TimeFormatter.format(seek));
                        }
                    } else {
                        Audio505735.this.seekBar.setProgress(seek);
                        if (Audio505735.this.currentTimeView == null) {
                            Audio505735.this.currentTimeView = (TextView) Audio505735.this.findViewById(R.id.time_current);
                        }
                        if (Audio505735.this.currentTimeView != null) {
                            Audio505735.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Audio505735.this.audioService.isPlaying()) {
                        Audio505735.this.seekBar.postDelayed(Audio505735.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the fixed label and appends "_event", giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {

        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by ", " when any of them is present, then the URI for remote items, all formatted
     * through listening_to. Example: title "Horn", artist "Band", no album, year "2001" gives
     * "Horn (Band, 2001)"; if the item is remote, a space and the URI follow.
     */
    private String buildListeningText(AudioItem audioItem) {

        String trackInfoText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0), haveAlbum = (trackAlbum != null && trackAlbum.length() > 0), haveYear =
                        (trackYear != null && trackYear.length() > 0);
                String title = itemTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    String infoString = title + " (";
                    if (haveArtist) {
                        infoString += trackArtist;
                        if (haveAlbum) {
                            infoString = infoString + ", " + trackAlbum;
                        }
                        if (haveYear) {
                            infoString = infoString + ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        infoString += trackAlbum;
                        if (haveYear) {
                            infoString = infoString + ", " + trackYear;
                        }
                    } else if (haveYear) {
                        infoString += trackYear;
                    }
                    infoString += ")";
                    title = infoString;
                }
                // Remote items append their URI after a space, so the shared text points at the
                // source.
                boolean isRemote = audioItem.isRemote();
                String uri = audioItem.uri;
                if (isRemote) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                trackInfoText = title;
            } else {
                // Without a title, the URI alone is used, or an empty string when the URI is
                // missing too; a null item also leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfoText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfoText);
    }

    /**
     * Records the request, then checks storage permission. If granted, it sets the sound at once
     * and clears the pending fields. If not, it either explains first through a confirm dialog
     * (when the system says a rationale should be shown) or asks directly. The request code is the
     * type itself, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification
     * and alarm.
     */
    private void saveWithPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // OK asks for the permission with pendingType as the
                                        // request code. The return skips the clearing below,
                                        // because the result callback still needs pendingPosition.
                                        ActivityCompat.requestPermissions(Audio505735.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio505735.this.pendingType);
                                        return;

                                    // Cancel, or any other button, abandons the request and clears
                                    // both pending fields.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Audio505735.this.pendingType = -1;
                                        Audio505735.this.pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button abandons the request the same
                            // way.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio505735.this.pendingType = -1;
                                Audio505735.this.pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type to a RingtoneManager type. Any other value sets nothing, but
            // the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing checkMilliseconds
     * as the maximum-age extra; callers pass 0 or 86400000 (24 hours). PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistService(long checkMilliseconds) {
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.action.LOAD", null, this,
                        Audio505735_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio505735_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", checkMilliseconds);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. It clears the pending task and item at once, then, on
     * the main thread, removes the progress dialog, fills the dialog fields and shows
     * TRACK_INFO_DIALOG. Artist, album and year are always emptied here, so only the title, stream
     * status and description rows can appear.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio505735.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo;
                    // A null result, or the TrackInfo2.empty() instance (compared by reference),
                    // yields just the item title and an empty stream section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio505735.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, then the song title.
                        Audio505735.this.trackInfoTitle =
                                (trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator +
                                        trackInfo.getSongTitle() : item.title);
                        // Five lines: online or offline depending on a non-zero status, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each separated by the platform line separator.
                        shoutcastInfo =
                                getString((trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio505735.this.trackInfoShoutcast = shoutcastInfo;
                    Audio505735.this.trackInfoArtist = "";
                    Audio505735.this.trackInfoAlbum = "";
                    Audio505735.this.trackInfoYear = "";
                    Audio505735.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Audio505735.this.trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    Audio505735.this.showingTrackInfo = true;
                    Audio505735.this.showDialog(TRACK_INFO_DIALOG);
                    Audio505735.this.isTrackChanged(item.uri);
                }
            });
        }

    }

    /**
     * True while the track info dialog is meant to be visible. Its OK button or cancel clears it,
     * it is saved with the instance state, and after recreation it forces a zero max-age playlist
     * load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
     * in the shared preferences that getRepeatMode reads. It then shows modeString in a toast.
     * Option menu callers pass null to change the mode silently; the repeat indicator button
     * passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences pref = getSharedPreferences(SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeString != null && modeString.length() > 0) {
            if (modeString != null && modeString.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(modeString);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * One click listener serves both OK and Cancel, so listeners branch on the button constant.
     * Back or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * True when the URL is non-null and differs from the last failing stream URL, meaning the
     * stream may be queried.
     */
    private boolean isTrackChanged(String description) {
        return description != null && !description.equals(this.lastErrorHtml);
    }

    /**
     * Used when the app may not write system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the request through
     * saveWithPermission if permission was granted. Cancel or dismissal clears the pending fields.
     */
    private void requestSettingsPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                Audio505735.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio505735.this.pendingType = -1;
                                Audio505735.this.pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio505735.this.pendingType = -1;
                        Audio505735.this.pendingPosition = -1;
                    }
                });
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up on first use.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Plays one track. It moves the playlist cursor and takes the item from the adapter. Only if
     * an item and a service both exist does it hand the playlist to the service and send the
     * service's play action with TRACK_INDEX. The same intent is reused to bind when the activity
     * is not yet bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent2.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent2);
            // Dropping the cached title view makes the next setStatusText look it up again.
            this.trackTitleView = null;
            if (!serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent2, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after a series of checks: external
     * storage mounted, a playlist present, a valid index, not a live stream and, for ringtones, a
     * phone radio. Each failed check shows a toast naming the problem. The item, the playlist
     * folder and the RingtoneManager type go into the service intent.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. setAsSound passes only the three
     * handled types; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A skeleton
     * playlist carrying the id, source, modes and class name is stored with setCurrentPlaylist
     * before the EXPAND intent is sent with the four array ids and a request to save afterwards.
     * The progress display starts here; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio505735_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist onCreate builds directly, so both paths describe one playlist.
        expander.id = "Audio505735" + "/" + "playlist_589630_617121_505735";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio505735_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505735_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505735_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505735_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505735_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio505735_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on the first call, or swaps in the current playlist, then scrolls to the
     * row saved under "listIndex" and runs a pending autoplay if audioService is set. Autoplay
     * fires only when the service is stopped, or paused on some other playlist, so a track already
     * active from this list is not restarted. The request is consumed either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio505735);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when no index was saved, so the first visit starts at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingOurTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: with the service paused on this same playlist, playTrackAt is
                    // skipped, but autoPlayTrack is still cleared below.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingOurTrack)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean playingOurTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingOurTrack)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences(SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            String modeString = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row under "listIndex" in this activity's preferences. -1,
     * returned when no row is fully visible or the list is empty, is stored as 0.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist, it is checked first. A different playlist
        // makes the method return without handing over. The same playlist that does not match ours
        // gets its current track located in the new list. In every case where the service holds a
        // playlist, the playback position is carried over before setPlaylist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by URI. Example: a current item that moved from index 2 to 5 after
                    // expansion gives position 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1, or any out-of-range result, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Carries the service's playback position into the new playlist object.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2, TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * 1 to 3 serve both as storage permission request codes and as pendingType values, mapped in
     * saveWithPermission and onRequestPermissionsResult. 50 is the request code for the
     * write-settings screen checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1, PERMISSION_REQUEST_NOTIFICATION_SOUND = 2,
            PERMISSION_REQUEST_ALARM_SOUND = 3, PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared preferences file holding REPEAT_MODE, separate from the per-activity preferences that
     * hold listIndex.
     */
    private static final String SOUNDBOARD_PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";

    /**
     * Used as context menu group ids, with the item id carrying the playlist position.
     * onCreateItemContextMenu adds groups 1 to 4, and onContextItemSelected dispatches on all of
     * these.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1, CONTEXT_MENU_NOTIFICATION_SOUND = 2, CONTEXT_MENU_ALARM_SOUND = 3,
            CONTEXT_MENU_SHARE = 4, CONTEXT_MENU_SHOW_INFO = 6,

    CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11, CONTEXT_MENU_DOWNLOAD = 12,
            CONTEXT_MENU_CANCEL_DOWNLOAD = 13, CONTEXT_MENU_PLAY_ALL = 14, CONTEXT_MENU_PLAY_SELECTED = 15,
            CONTEXT_MENU_PAUSE = 16, CONTEXT_MENU_STOP = 17, CONTEXT_MENU_REWIND = 18, CONTEXT_MENU_DELETE = 19;

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Prev, next and AudioServiceReceiver depend on it.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean isPlayingOurPlaylist() {
        if (this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing is assumed allowed; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE;
     * only a reported NONE counts as having no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expands the refresh item's action view to show progress when the menu exists. Before that,
     * it only sets progressRunning, which onCreateOptionsMenu and the saved state pick up.
     */
    private void startProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears the deferred flag, so a later menu
     * creation does not restart it.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Asks the manager to write the playlist to the JSON file. The intent carries only the file
     * name, so the playlist itself travels through setCurrentPlaylist, which is called first.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.action.SAVE", null, this,
                        Audio505735_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio505735_playlist.json");
        Audio505735_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Row tap: negative positions are ignored; otherwise the track plays and a Play event is
     * logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio505735");
    }


    /**
     * Builds a row's context menu, with the group id as the action and the item id as the row
     * position, which onContextItemSelected reads back. Nothing is added for an invalid position,
     * and the ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                final String title = item.title;
                menu.setHeaderTitle(title);

            } else {
                // Generic header when the playlist returns no item for a valid index.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio505735_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
// Check that result came from request for settings permissions
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // Resumes only a request that is still pending. saveWithPermission then checks storage
            // permission, so a grant here can lead to a second prompt.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    saveWithPermission(pendingType, pendingPosition);
                }
            } else {
                // Write-settings permission is still refused, so the request is dropped.
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands our playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service only while it plays our
     * playlist; otherwise they just move the playlist cursor and redraw the rows. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent =
                        new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                if (this.playlist != null) {
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio505735");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent =
                        new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent =
                        new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another playlist is playing, the buttons move only this list's cursor, so the
            // next Play starts from there.
            if (isPlayingOurPlaylist()) {
                Intent intent =
                        new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent =
                        new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: a stored mode of ONE_TRACK becomes ALL_TRACKS, and the repeating_all_songs
            // text is shown in the toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
// Get the menu item ID, which is the item number being operated on
        int position = item.getItemId();

        // -1 marks an item that is not a playlist row, so it goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
// Get the group ID, which is the context menu operation to be performed
        int action = item.getGroupId();
        // Cases that break instead of returning, such as a disabled feature or a missing item,
        // still end at the final return true and so consume the selection.
        switch (action) {
            // The fetch itself starts in onPrepareDialog, which reads pendingItem. This case
            // consumes the selection even with no playlist.
            case CONTEXT_MENU_SHOW_INFO: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        this.pendingItem = item2;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            }

            // Write-settings permission is checked first; saveWithPermission then handles storage
            // permission and the actual setting.
            case CONTEXT_MENU_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;

            // Shares a text/plain description of the item; if the built text is empty, the app
            // name is used instead.
            case CONTEXT_MENU_SHARE: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description = buildListeningText(audioItem);
                            if (description.length() == 0) {
                                String appName = AppNames.getName(this, this.appLabelId);
                                description = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live item and plays it afterwards. A PLAY intent for
            // AudioService carries the index, player type 1, the playlist id, the manager's action
            // prefix, the title and a PendingIntent that loads the saved playlist. It is wrapped
            // as the autoplay PendingIntent and given to the cache service, directly when bound or
            // through a DOWNLOAD intent otherwise.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent built here gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String itemName = audioItem.title;
                        final Intent playerIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio505735_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", itemName);
                        }
                        Intent loadIntent =
                                Audio505735_PlaylistManager.createLoadIntent(this, "Audio505735_playlist.json");
                        playerIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playerIntent, 0);
                        // Without this PendingIntent nothing could start playback after the
                        // download, so the user is told and the action ends.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            final Intent serviceIntent =
                                    new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            this.startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio505735");
                        return true;
                    }
                }
                break;
            }

            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item2.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it, the case breaks out to the
            // final return true.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        this.cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }

            // Both entries simply play the chosen row and log a Play event.
            case CONTEXT_MENU_PLAY_ALL:
            case CONTEXT_MENU_PLAY_SELECTED:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio505735");
                return true;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track. Player type and autoplay are reset before the action is sent.
            case CONTEXT_MENU_PAUSE: {
                if (this.audioService != null && this.playlist != null) {
                    boolean sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (sameTrack) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (this.audioService != null && this.playlist != null) {
                    boolean sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (sameTrack) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // The current track is sought to 0 and its saved progress reset. Any other row only
            // has its cached progress reset, which needs the bound cache service. The rows are
            // redrawn on success.
            case CONTEXT_MENU_REWIND: {
                if (this.audioService != null && this.playlist != null) {
                    boolean success = false;
                    boolean sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (sameTrack) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            String source = this.playlist.getUri(position);
                            this.cacheService.setItemProgress(source, 0);
                        }
                        success = true;
                    } else if (this.cacheService != null) {
                        String source = this.playlist.getUri(position);
                        this.cacheService.setItemProgress(source, 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case CONTEXT_MENU_DELETE: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                        startService(intent);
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
     * Sets up the list, restores saved dialog and progress state, reads the autoplay extra and
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded through the
     * service and any other playlist is built right away from the resource arrays. When the
     * manager is busy, only the refresh state is recomputed. The display rotation is recorded
     * last, for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// Local broadcast manager used to receive the services' broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505735_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation fills the app label index.
        if (this.appLabelId == -1) {
            this.appLabelId = AppNames.getDefaultIndex(this);
        }
        boolean instanceWasModified = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pendingItem means a track info fetch was running before recreation.
            instanceWasModified = (this.pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
// Get extra information from the intent used to start this activity, if available
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay from onCreate is driven only by autoPlayTrack.
        this.autoPlayPending = false;
        // No new load is started while the manager reports that it is loading or expanding.
        if (!Audio505735_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio505735_track_types, R.array.Audio505735_track_files);
            if (playlistExpandable) {
// Display refresh action if playlist can be expanded
                needRefreshAction = true;

                // Max age is 0 when the track info dialog or a fetch is being restored; otherwise
                // it is 86400000 ms, which is 24 hours.
                final long maxage = (showingTrackInfo || instanceWasModified) ? 0L : 86400000L;
                this.loadPlaylistService(maxage);

            } else {
// Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio505735" + "/" + "playlist_589630_617121_505735";

                expander =
                        expander.withResources(this,
                                R.array.Audio505735_track_files,
                                R.array.Audio505735_track_titles,
                                R.array.Audio505735_track_descriptions,
                                R.array.Audio505735_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // A non-expandable playlist fills the list immediately, without waiting for any
                // broadcast.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, the saved playlistExpandable and needRefreshAction are kept; only
            // a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio505735_track_types, R.array.Audio505735_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again if an expansion is still running.
            if (Audio505735_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
// Save screen rotation so onPause can tell a rotation from leaving the activity
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If no display is returned, screenRotation stays -1.
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates a fresh info view into trackInfoView; OK and cancel both clear
     * showingTrackInfo. TRACK_INFO_PROGRESS_DIALOG is an indeterminate spinner whose cancel stops
     * the running fetch, clears the pending item and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Audio505735.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio505735.this.showingTrackInfo = false;
                                    }
                                }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (Audio505735.this.pendingTask != null) {
                                    Audio505735.this.pendingTask.cancel(true);
                                    Audio505735.this.pendingTask = null;
                                    Audio505735.this.pendingItem = null;
                                    Audio505735.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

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
     * Inflates the options menu, keeping the share item only when shareVisible is set and the
     * refresh item only when needRefreshAction is set. Keeping refresh stores it in
     * refreshMenuItem and starts any progress display that startProgress deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                startProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Stops playback when the activity is destroyed for good, meaning a configuration change has
     * not set retainingInstance. It then cancels any info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
// Stop playing music, unless the activity is being recreated for a configuration change
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            final Intent intent =
                    new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
            startService(intent);
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands the playlist. The repeat items need a
     * playlist and change the mode silently. Share builds its text from the service's now-playing
     * text when the service is active, ignoring the no_track text and appending the URI for remote
     * items; otherwise from the playlist's current item; otherwise from the app name. Unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio505735");
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent =
                            new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String infoText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String itemTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is treated like an empty title.
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        infoText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    boolean isRemote = (item2 != null && item2.isRemote());
                    if (isRemote) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }
                        infoText = infoText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    infoText = buildListeningText(item2);
                }
                if (infoText.length() == 0) {
                    String appName = AppNames.getName(this, this.appLabelId);
                    infoText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stops playback when the activity pauses while the rotation still matches the one recorded in
     * onCreate. A changed rotation is treated as a configuration change, and playback continues.
     * The list position is saved every time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null) {
            boolean shouldPauseAudio = this.audioService.isPlaying();
            if (shouldPauseAudio) {
                final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
// Only stop playback if the screen rotation hasn't changed
                    if (this.screenRotation == rotation) {
                        final Intent intent =
                                new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListIndex();
        // onRetainCustomNonConfigurationInstance runs after onPause during recreation, so clearing
        // the flag here still lets onDestroy see it set.
        this.retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG, writes the stored fields into the info view; for
     * TRACK_INFO_PROGRESS_DIALOG, starts the fetch for pendingItem. Each section (heading, divider
     * line and text) is shown only when its text is non-empty, and is hidden with GONE otherwise.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String trackTitle;
                    // An empty title falls back to the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackTitle = this.trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(trackTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View view = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

// Needs to happen after dialog setup is complete.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Restores trackInfoScrollY, which onSaveInstanceState captured or
                        // showTrackInfo reset to 0.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio505735.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Chooses the fetch by item type. Live streams use StreamInfoTask2, whose listener
            // calls showTrackInfo. Other items use an Audio505735ShowTrackInfoListener built with
            // this activity and the item: AssetInfoTask for assets, StreamInfoTask otherwise.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL last failed with -3 or -1 is not queried and gets empty
                    // info at once. Example: when lastErrorHtml equals item.uri, isTrackChanged is
                    // false and showTrackInfo runs with TrackInfo2.empty().
                    if (isTrackChanged(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastErrorHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(listener);
                        // Stored so that cancelling the progress dialog, or onDestroy, can cancel
                        // the query.
                        this.pendingTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    this.pendingItem = item;
                    final TrackInfoListener listener = new Audio505735ShowTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.pendingTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set.
                            // Example: folder "sounds" and uri "horn.mp3" open "sounds/horn.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio505735.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio505735.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode, defaulting to the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the request type, so it selects ringtone, notification or alarm. Only the
     * first grant result is checked, since a single permission was asked for. The pending fields
     * are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable playlists, on returning to the screen, ads are refreshed and the manager's
     * saved status decides the next step. EXPANDED expands the playlist again and SAVED reloads it
     * with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio505735_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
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
     * Called only when the activity is recreated for a configuration change. The flag keeps
     * onDestroy and onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the deferred progress flag, the refresh and expandable
     * flags and the status text under the keys onCreate reads. The pending item is stored only
     * while a fetch is running, and the scroll offset only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds to SoundboardService once with player type 1, and
     * registers any of the three local receivers not already registered; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamPreference = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent =
                    new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                            SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // The playlist receiver listens for this screen's loaded, not-loaded, saved, expanded and
        // error broadcasts.
        if (this.playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }


    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds the player and unregisters all receivers. It then drops cached views so they
     * are looked up again and stops the progress display.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio505735_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are cleared so later lookups find the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    /**
     * -1 is treated as no colour and keeps the previous toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int colour, int statusBarColor) {
        if (colour != -1) {
            toolbarColor = colour;
        }

    }

    /**
     * Stops playback when the user leaves the screen, for example with Home, unless the activity
     * is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
// Stop playback when the user leaves the activity
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent intent =
                    new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Layout the base activity uses when it sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the stored repeat and
     * shuffle modes, hand the playlist to the service and refresh the list; LOADED also saves it.
     * NOT_LOADED starts an expansion. Only EXPANDED, or an ERROR with status ERROR_EXPANDING,
     * stops the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service against
                // the old playlist; it is also true when the service holds no playlist.
                boolean hasPlayingTrack = false;
                if (Audio505735.this.audioService != null
                        && (Audio505735.this.audioService.getPlaylist() == null
                        || Audio505735.this.audioService.getPlaylist().isSamePlaylist(Audio505735.this.playlist))) {
                    hasPlayingTrack = true;
                }
                final Playlist.RepeatMode repeatMode = Audio505735.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio505735.this.getShuffleMode();
                // A null current playlist leaves the old list in place.
                Playlist playlistCurrent = Audio505735_PlaylistManager.getCurrentPlaylist();
                if (playlistCurrent != null) {
                    Audio505735.this.playlist = playlistCurrent;
                    Audio505735.this.playlist.repeatMode = repeatMode;
                    Audio505735.this.playlist.shuffleMode = shuffleMode;
                    Audio505735.this.updateServicePlaylist(Audio505735.this.playlist);
                    Audio505735.this.refreshPlaylistView();
                    Audio505735.this.savePlaylist();
                    if (hasPlayingTrack) {
                        Audio505735.this.audioService.setPlaylist(Audio505735.this.playlist);
                        Audio505735.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio505735.this.expandPlaylist();

            } else if ("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean hasPlayingTrack = false;
                if (Audio505735.this.audioService != null
                        && (Audio505735.this.audioService.getPlaylist() == null
                        || Audio505735.this.audioService.getPlaylist().isSamePlaylist(Audio505735.this.playlist))) {
                    hasPlayingTrack = true;
                }
                final Playlist.RepeatMode repeatMode = Audio505735.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio505735.this.getShuffleMode();
                Playlist playlistCurrent = Audio505735_PlaylistManager.getCurrentPlaylist();
                if (playlistCurrent != null) {
                    Audio505735.this.playlist = playlistCurrent;
                    Audio505735.this.playlist.repeatMode = repeatMode;
                    Audio505735.this.playlist.shuffleMode = shuffleMode;
                    Audio505735.this.updateServicePlaylist(Audio505735.this.playlist);
                    Audio505735.this.refreshPlaylistView();
                    if (hasPlayingTrack) {
                        Audio505735.this.audioService.setPlaylist(Audio505735.this.playlist);
                        Audio505735.this.audioService.playerType = 1;
                    }

                }
                // Progress stops even when no playlist was delivered.
                Audio505735.this.stopProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent
                                .getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            Audio505735.this.stopProgress();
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
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list, the seek bar and the status text from the audio service's broadcasts, but
     * only while the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

// Ignore broadcast if we're not playing our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Audio505735.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label are looked up on first use. onStop clears the seek
                // bar, so it is found again after a restart.
                if (Audio505735.this.seekBar == null) {
                    Audio505735.this.seekBar = (SeekBar) Audio505735.this.findViewById(R.id.seekbar);
                }
                if (Audio505735.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seek = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio505735.this.seekBar.setProgress(seek);
                    if (Audio505735.this.currentTimeView == null) {
                        Audio505735.this.currentTimeView =
                                (TextView) Audio505735.this.findViewById(R.id.time_current);
                    }
                    if (Audio505735.this.currentTimeView != null) {
                        Audio505735.this.currentTimeView.setText(TimeFormatter.format(seek));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title text via setStatusText,
                // which also keeps them for the saved state.
                String errorText =
                        intent
                                .getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Runs in the background over each playlist item, bringing the cache service's records in line
     * with files on disk and with the player's state, and returns whether anything changed.
     * onPostExecute redraws the rows only after a change and only if the task was not cancelled.
     * The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio505735 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheModified = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Network state is read once per run, so every item is judged against the same
                // snapshot.
                boolean haveWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean playingOurTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // While another playlist is playing, AudioItem.empty() is the track each item
                    // is compared with.
                    AudioItem currentTrack = playingOurTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A saved item keeps its flag only while Wi-Fi is up, it has a file
                            // name and the file exists; otherwise the saved flag is cleared.
                            if (cacheItem.saved) {
                                boolean fileAvailable =
                                        haveWifi
                                                && this.activity.cacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                &&
                                                (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists());
                                if (!fileAvailable) {
                                    this.activity.cacheService.setItemSaved(uri, false);
                                    cacheModified = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unsaved item becomes saved when its file is
                                // available and is reset to NONE otherwise; either way the cache
                                // counts as modified.
                                boolean fileAvailable =
                                        haveWifi
                                                && this.activity.cacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                &&
                                                (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists());
                                if (fileAvailable) {
                                    this.activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are queued again while connected, for cacheable
                            // non-live items only.
                            if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the one playing from this list is set to STOPPED.
                                if (!playingOurTrack || !isCurrentTrack) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                        }
// Update state of current item
                        if ((playingOurTrack && isCurrentTrack)) {
                            // The current track's record follows the player: playing while
                            // streaming gives STREAMING, playing otherwise gives PLAYING, and
                            // paused gives PAUSED. When the player is neither playing nor paused,
                            // the record is left as it is.
                            AudioCacheService cache = null;
                            CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    cache = this.activity.cacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    cache = this.activity.cacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                cache = this.activity.cacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (cache != null) {
                                cache.setItemStatus(uri, state);
                                cacheModified = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the saved and downloaded file checks are
                    // done.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean fileAvailable =
                                        haveWifi
                                                && this.activity.cacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                &&
                                                (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists());
                                if (!fileAvailable) {
                                    this.activity.cacheService.setItemSaved(uri, false);
                                    cacheModified = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable =
                                        haveWifi
                                                && this.activity.cacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                &&
                                                (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists());
                                if (fileAvailable) {
                                    this.activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.cacheService;
            }
            // The result is boxed so onPostExecute can cast it back to Boolean.
            return new Boolean(cacheModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheModified = (Boolean) result;
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && cacheModified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
