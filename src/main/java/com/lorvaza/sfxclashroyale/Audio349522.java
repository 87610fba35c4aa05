/*
 * Drives a soundboard screen: it builds or loads a playlist, shows it in a RecyclerView, and plays
 * tracks by binding to SoundboardService and sending it intents with play, pause, stop, previous
 * and next actions. Expandable playlists go through Audio349522_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into the shared playlist field; other
 * playlists are built straight from resource arrays in onCreate. The context menu can set a track
 * as ringtone, notification or alarm sound, passing when needed through the system write-settings
 * screen and the storage permission before handing the track to SetRingtoneService. Track details
 * come from background tasks started when the progress dialog is prepared, and their results
 * reopen the info dialog through showTrackInfo. onStart binds the service and registers receivers,
 * onStop undoes both, and several lifecycle hooks stop playback when the user leaves but not on
 * rotation.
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
 * Soundboard activity that plays a playlist of audio tracks, can set a track as ringtone,
 * notification or alarm sound, and shows information about a track.
 */
public class Audio349522 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Analytics labels passed to Analytics.logEvent on each play and refresh; EVENT_TYPE also
     * serves as the analytics activity type and as the base of getEventName's result.
     */
    private static final String EVENT_TYPE = "Soundboard";
    private static final String EVENT_NAME_SUFFIX = "_event";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private static final String EVENT_NAME_DIMENSION = "Audio349522";

    /**
     * Ids for the legacy managed dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * preparation starts a lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys under which onSaveInstanceState stores state and onCreate reads it back; LISTINDEX is
     * instead a key in the activity's private preferences, written by saveListIndex.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids that select the action; the item id of each entry carries the track
     * index instead.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Request codes used for the storage permission request, so onRequestPermissionsResult can
     * tell which sound type was asked for; REQUEST_CODE_SETTINGS_PERMISSION marks the return from
     * the system write-settings screen.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

    /**
     * Index into AppNames, -1 until onCreate picks the default; used for share text when no track
     * text is available.
     */
    int appNameId = -1;

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * serviceBound mirrors the audio connection, while serviceStartRequested covers the gap
     * between bindService and onServiceConnected so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Set in onServiceConnected and kept after an unexpected disconnect; only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask; // task to sync cache with cache service
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can persist them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is pending, or null when none is running; showTrackInfo and every
     * cancel or failure path reset it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * playlistExpandable marks a playlist that goes through the manager, refreshNeeded keeps the
     * refresh menu entry, and progressVisible asks for a spinner that the menu could not show yet.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressVisible;

    /**
     * Null until the options menu is created, and whenever the refresh entry is removed from it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Track requested by the launching intent, -1 for none; consumed either by onServiceConnected
     * or by refreshPlaylistView, whichever runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;
    private PlaylistLoader playlistLoader;

    /**
     * Cached views, cleared in onStop and looked up again on demand by the code that uses them.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so the destroy that
     * follows a configuration change does not stop playback.
     */
    private boolean retainedForConfigChange;
    boolean showingTrackInfo;
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured at creation, -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Sound request awaiting a permission answer, -1 when none; stored here because the dialogs,
     * permission callback and activity result in between do not carry the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Single reused toast for repeat-mode messages.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int sentinelValueA = -536870913;
    private int sentinelValueB = -536870913;

    /**
     * Switches for the context-menu actions; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;

    /**
     * Created on the main thread together with the activity, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the soundboard service bound in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; if that yields null, the
            // playlist handover below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or unset service playlist is filled with ours; when the service already
                // holds a playlist with the same identity, the service's copy is adopted and
                // pointed at by the adapter so both sides share one object and its current index.
                // A service holding some other playlist is left untouched here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if service playlist is not set, then set it from our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // if service is playing our playlist, update ours from service
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A track named by the launching intent takes priority over playFirstOnConnect;
                // both are cleared once used so a later reconnect does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0); // play first track
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Connection to the shared cache service; the cache calls in onContextItemSelected and
            // CacheSyncTask use audioCacheService only while it is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            // transfer cache items from local cache to globally available cache service
            audioCacheService.mergeAndDelete("Audio349522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the flag drops and playlistLoader is cleared, while audioCacheService
            // keeps its reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each run applies blinkVisible and then flips it, so successive ticks alternate the
     * elapsed-time label between visible and invisible; nothing happens until that view has been
     * looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed-time label from the service, then re-posts itself on the
     * seek bar one second later only while the service reports playing, so it stops by itself on
     * pause or stop. It returns at once when no service is bound or the seek bar is not cached.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // A position of -1 is still passed to setProgress, but the label is forced to 0:00
            // instead of formatting the negative value.
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the text used when sharing one item. With a non-empty title, album, artist and year
     * are appended in that order inside parentheses, comma-separated, skipping empty ones;
     * shareable items then get their uri after a space. Without a title only the uri is used, and
     * a null item gives an empty argument. The result is always passed through the listening_to
     * string resource.
     */
    private String getListeningToText(AudioItem audioItem) {
        String typeText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String  year = audioItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Example: title Song, empty album, artist Band, year 1999 skips the album branch and
            // gives Song (Band, 1999); title Song with all three empty stays plain Song.
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) title += ", " + artist;
                    if (hasYear) title += ", " + year;
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) title += ", " + year;
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            typeText = title;
            if (audioItem.isShareable()) {
                if (typeText.length() > 0) typeText += " ";
                typeText += audioItem.uri;
            }
        } else if (audioItem != null) {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                typeText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, typeText);
    }

    /**
     * Records the request code and track first, since the permission callbacks only return the
     * request code. If writing to storage is already granted it sets the sound straight away and
     * clears the pending pair; otherwise it asks the system, first showing a confirm dialog when
     * the platform reports that a rationale should be shown.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog explaining the permission prior to requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK reuses the stored pendingRequestCode so
                            // onRequestPermissionsResult routes the answer to the same sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK clicked, continue with permission request
                                ActivityCompat.requestPermissions(Audio349522.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio349522.this.pendingRequestCode);
                                break;
                            // Cancel, like dismissing the dialog below, drops the pending pair so
                            // no later callback can act on it.
                            default:
                                // Cancel clicked
                                Audio349522.this.pendingRequestCode = -1;
                                Audio349522.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio349522.this.pendingRequestCode = -1;
                        Audio349522.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // request the permission (result is received in onRequestPermissionsResult)
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // permission already granted so continue
            switch (requestCode) {
                // The request code picks the RingtoneManager type; an unknown code does nothing
                // but still clears the pending pair.
                case REQUEST_CODE_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs the stored track through setItemAsSound only when the first grant result is
     * PERMISSION_GRANTED; an empty result array counts as a refusal. Request codes not used by
     * this screen go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass, so a stale
        // track index is not reused by a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API level 23; on older platforms the check is treated
     * as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair, then asks the user to confirm before opening the system
     * write-settings screen. The return arrives in onActivityResult under
     * REQUEST_CODE_SETTINGS_PERMISSION, which re-tests the right with canWriteSettings rather than
     * reading the result code.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // show a dialog explaining why we need write settings permission
        // and then call Settings.ACTION_MANAGE_WRITE_SETTINGS to launch system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK clicked, continue with permission request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on a single app's entry
                        // rather than the full list.
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                        break;

                    default:
                        // Cancel clicked
                        Audio349522.this.pendingRequestCode = -1;
                        Audio349522.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio349522.this.pendingRequestCode = -1;
                Audio349522.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * After the settings screen, a granted right resumes the flow at the storage-permission step
     * with the same pending pair, and a refused right discards the pair. Every request code, this
     * one included, is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks Audio349522_PlaylistManager to load the saved JSON playlist; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0, and the value is
     * handed on unchanged.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent service = new Intent("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.action.LOAD", null,
                this, Audio349522_PlaylistManager.class);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349522_playlist.json");
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(service);
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // a null info, or the object TrackInfo2.empty() returns, keeps the item's own title and
        // leaves the status block blank.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With a non-empty song title from the lookup, the dialog title becomes the item
            // title, a blank line and that song title; item Radio and song Tune give Radio, line
            // break, line break, Tune. An empty song title leaves just the item title.
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The status block is five lines joined by the platform line separator: online or
            // offline from a non-zero status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every lookup result; only the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for the lookup tasks. Clearing infoTask and trackInfoItem first marks the
     * lookup as finished, so onSaveInstanceState no longer records a pending item and the progress
     * dialog's cancel finds no task. The dialog swap is posted to the main-thread handler, where
     * the progress dialog is removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    // Fresh info always opens scrolled to the top; a saved offset only matters
                    // after recreation, when onCreate reads it from the bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Legacy managed-dialog factory: each id is built once and reused, while onPrepareDialog runs
     * on every showDialog. The progress dialog is removed with removeDialog after use, so each
     * later showDialog builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, which
                                // onSaveInstanceState persists and onPrepareDialog requires before
                                // filling the view.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup with interruption,
                // forgets the pending item so the saved state no longer records it, and removes
                // the dialog so the next request rebuilds it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE goes ahead and anything else counts as cancel. The cancel listener covers
     * back-press and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ticks the repeat submenu entry matching getRepeatMode each time the menu is about to show;
     * OFF and any other value select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedMenuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(selectedMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True for a non-null url that differs from lastHtml; a null url is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Last stream url stored by the lookup's onError callback; declared volatile because that
     * callback writes it while dialog preparation reads it. Saved and restored with the instance
     * state.
     */
    volatile String lastHtml;

    /**
     * For the info dialog it copies the trackInfo fields into the view; for the progress dialog it
     * starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the view exists. Each
                // optional field below follows one rule: a non-empty value shows its heading,
                // divider line and text, and an empty or null value hides all three with GONE so
                // no blank row remains.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // rather than hiding the row.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; ScrollView clamps scrollTo to the current content height,
                            // so an earlier call could stop short of the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // Without a pending item there is nothing to look up; the removal is posted so it
                // runs after the current showDialog call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // live streams get a remote lookup only when their url differs from lastHtml;
                // otherwise the dialog opens at once with TrackInfo2.empty(), which setTrackInfo
                // treats as no data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // onTrackInfo reopens the info dialog with the server data; onError only
                        // records the url, and only for codes -3 and -1.
                        StreamInfoTask2.DownloadListener infoCallback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // show track info based on info returned from remote server
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastHtml = url;
                                }
                            }
                        };
                        // The task is kept in infoTask so the progress dialog's cancel or
                        // onDestroy can cancel it.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(infoCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        break;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    break;
                }

                // Items that are not live streams report through Audio349522TrackInfoListener,
                // built with this activity and the item.
                trackInfoItem = item;
                TrackInfoListener infoCallback = new Audio349522TrackInfoListener(this, item);
                // Bundled assets are read through an AssetFileDescriptor; everything else goes to
                // StreamInfoTask with the item uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A set, non-empty playlist folder prefixes the asset name: folder sounds
                        // and uri a.mp3 give sounds/a.mp3, while no folder uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }

                // Remaining items are looked up by uri in a StreamInfoTask that reports to the
                // same listener.
                StreamInfoTask fileTask = new StreamInfoTask(infoCallback);
                infoTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only when the bound service holds a playlist with the same identity as ours according
     * to isSamePlaylist; the buttons and AudioServiceReceiver use it to decide whether service
     * actions and broadcasts concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The repeat mode lives in a SharedPreferences file under the key REPEAT_MODE, defaulting to
     * OFF; the playlist and then the service are consulted only when no preferences object is
     * returned. valueOf throws IllegalArgumentException if the stored string names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF; // default
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode in three places so they stay in step: the bound service, the local playlist
     * and the preferences that getRepeatMode reads first. commit writes synchronously, so a
     * following getRepeatMode sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is created lazily and reused, so rapid taps replace its text instead of
            // queueing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL, which expandPlaylist, onCreate and PlaylistManagerReceiver copy into the
     * playlist they build or adopt.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences so
     * refreshPlaylistView can scroll back to it after a reload or recreation.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0, the top of the
            // list.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Connects the current playlist to the list. The first call creates the PlaylistAdapter with
     * this activity as both click and context-menu listener; later calls only swap the playlist
     * into the existing adapter. It then restores the saved scroll row and, if the service is
     * bound, carries out a pending auto-play.
     */
    private void refreshPlaylistView() {

        // refresh playlist if playlist has been loaded

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter.ItemClickListener itemClickListener = this;
            final PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            RecyclerView.Adapter playlistAdapter = new PlaylistAdapter(this, itemClickListener,
                    contextMenuListener, playlist, R.layout.audio_list_row_audio349522);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt(LISTINDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // track was clicked in media notification
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Java precedence reads this as stopped, or paused on a different playlist; a
                // service that is playing, or paused on this same playlist, is left alone. Either
                // way the pending request is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0); // play first track in playlist
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Starts the manager's EXPAND action: a shell playlist carrying the fixed id, the current
     * shuffle and repeat modes and this class name is placed in the manager's static slot, and the
     * four resource arrays say what to expand. SAVE_AFTER_EXPANDING asks the manager to write the
     * result to the same JSON file loadPlaylist reads. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349522_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        // The same id string is built in onCreate for a playlist made directly from resources.
        builder.id = "Audio349522/" + "playlist_589630_617121_349522";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist currentPlaylist = builder.build();
        // The static slot must be filled before the service starts, since the intent itself
        // carries only resource ids and the file name.
        Audio349522_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349522_track_files);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349522_track_titles);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349522_track_descriptions);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349522_track_types);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349522_playlist.json");
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        // Shows the spinner, or flags it for onCreateOptionsMenu when the menu is not built yet;
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        updateRefreshAction(); // show progress spinner
    }

    // hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        // Hands the given playlist to the service. Nothing happens without a bound service or a
        // playlist; when the service already holds a playlist, Playlist.prepare runs first and the
        // service's current track is carried over to the new list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches this.playlist the index carry-over is skipped; if it
                // neither matches nor shares identity with the new list, the method returns
                // without replacing the service's playlist at all.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's own index is used only when its item agrees with the
                    // service's current item; otherwise that item is searched in the new list by
                    // identity and then by uri, and -1 results when the service has no current
                    // item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) index = playlist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is gone from the new list,
                    // leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied whenever the service had a playlist, including
                // when the index carry-over was skipped.
                playlist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Sets up the list, restores dialog and menu state from a saved bundle, reads any auto-play
     * track from the launching intent, then either asks the playlist manager to load or builds the
     * playlist directly. Binding happens in onStart, so the playlist and autoPlayTrack are already
     * in place when onServiceConnected runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio349522_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoInState = false;

        // Filled only while still -1, so a value already set on this instance is kept.
        if (appNameId == -1) appNameId = AppNames.getDefaultIndex(this);

        // Restores the dialog texts, scroll offset, status text and menu flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // if GETTING_TRACK_INFO, then don't reload playlist, else caller for getting track info may disappear
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a lookup was running; it is remembered so the playlist
            // load below asks for age 0 instead of one day.
            if (trackInfoItem != null) {
                showingTrackInfoInState = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restored status text is written into the title view at once.
            if (statusText != null) setStatusText(statusText);

            progressVisible = savedInstanceState.getBoolean(PROGRESS_VISIBLE);

            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track with the AutoPlayTrack extra; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is idle this screen starts the work; otherwise it waits for the
        // broadcast of the operation already running.
        if (!Audio349522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349522_track_types,
                    R.array.Audio349522_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age 86400000 ms, one day, in the normal case; 0 when the info dialog was showing
                // or a lookup was pending.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoInState ? 86400000L : 0L); // max age 1 day
            } else {
                // A non-expandable playlist needs no manager: it is built synchronously from the
                // four resource arrays and shown at once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audio349522/" + "playlist_589630_617121_349522";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio349522_track_files, R.array.Audio349522_track_titles,
                        R.array.Audio349522_track_descriptions, R.array.Audio349522_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the saved bundle; they are computed afresh only
            // on a first start that finds the manager busy.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio349522_track_types, R.array.Audio349522_track_files);
            }
            // An expansion already running shows its spinner here too.
            if (Audio349522_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The rotation at creation lets onPause tell a rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Reads the player type, binds the soundboard service once, and registers the three local
     * receivers. Each step is guarded so a repeated onStart does not bind or register twice;
     * onStop reverses them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the result comes back in
            // audioConnection.
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager, so they only see broadcasts
        // sent through it inside this app.
        if (audioServiceReceiver == null) {
            final IntentFilter audioBroadcastFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioBroadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds from the service and unregisters all three receivers. Cached views
     * are dropped so they are looked up again after a restart, and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio349522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStartRequested is reset with the bound flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot and starts the SAVE action
     * on the JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.action.SAVE", null,
                this, Audio349522_PlaylistManager.class);
        service.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349522_playlist.json");
        // The static slot must be filled before the service starts, since the intent carries only
        // the file name.
        Audio349522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    @Override
    protected void onDestroy() {
        // closing the soundboard activity stops playback
        if (audioService != null && !retainedForConfigChange && audioService.isPlaying()) {
            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(service);
        }

        // A still-running lookup is cancelled with interruption before the activity is torn down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping goes through the service's stop action. Comparing the current rotation with the
        // one stored at creation keeps sound running across a rotation: created at ROTATION_0 and
        // paused at ROTATION_90 does not stop.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // stop playback when leaving the activity, but not when the screen is rotated
                if (displayRotation == rotation) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
        }

        // Saving the scroll row here covers both leaving the screen and recreation.
        saveListIndex();

        // Reset on every pause; onRetainCustomNonConfigurationInstance runs later during a
        // configuration change and sets it again before onDestroy reads it.
        retainedForConfigChange = false;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, then logs a Play event.
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
                    service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, EVENT_NAME_DIMENSION);
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (resId == R.id.prev) {
                // When the service plays our list, previous and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (resId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; others start that track and log a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, EVENT_NAME_DIMENSION);
    }

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that index and a
     * service is bound, hands the playlist to the service and sends it the play action with the
     * index. The title view cache is dropped so setStatusText looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(service);
            trackTitleView = null; // update cached view for title
            // If the connection has dropped, the same play intent is used to bind again, and
            // serviceStartRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Adds one entry per enabled action; each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes an entry built in onCreateItemContextMenu: the group id selects the action and the
     * item id is the track index. Any listed group that breaks out ends at the final return true,
     * even when its guard failed; unlisted groups and an index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO:
                    // show status and information of the selected track
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_RINGTONE:
                    // Ringtone, notification and alarm share one path: without the write-settings
                    // right the settings screen is requested first, otherwise the
                    // storage-permission step runs directly.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_ALARM, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_ALARM, index);
                        }
                        return true;
                    }

                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                // Shares the same text that getListeningToText builds, falling
                                // back to the app name when that text is empty.
                                String typeName = getListeningToText(audioItem);
                                if (typeName.length() == 0) {
                                    typeName = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, typeName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11: // download selected item to cache and play downloaded file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next keep each download's
                            // PendingIntents from matching earlier ones, because extras are not
                            // part of PendingIntent matching and a match with flags 0 would return
                            // the earlier intent unchanged.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;

                            // create intent to play the file once it has been downloaded
                            Intent service = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                            service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (p != null) service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", p.id);
                            service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio349522_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) service.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            // pass intent to reload playlist before playing downloaded file
                            Intent load = Audio349522_PlaylistManager.createLoadIntent(this, "Audio349522_playlist.json");
                            // The playlist reload intent travels inside the play intent, so the
                            // playlist can be reloaded before the downloaded file is played.
                            int loadRequestCode = RequestCodes.next();
                            service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, load, 0));
                            PendingIntent callback = PendingIntent.getService(this, requestCode, service, 0);
                            if (callback != null) {
                                // download selected item to cache, then play downloaded file
                                if (this.audioCacheService != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // DOWNLOAD action starts the cache service with the same
                                    // callback and autoplay on.
                                    audioCacheService.download(audioItem.uri, false, true, callback);
                                } else {
                                    Intent cacheService = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", callback);
                                    startService(cacheService);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, EVENT_NAME_DIMENSION);
                            return true;
                        }
                    }
                    break;
                case 12: // download selected item to cache in background (will *not* play downloaded file)
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Background download: queued on a bound cache, or started through the
                            // DOWNLOAD action with autoplay off.
                            if (this.audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent cacheService = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(cacheService);
                            return true;
                        }
                    }
                    break;
                case 13: // cancel download of selected item (does not delete previously downloaded files)
                    // Cancelling needs a bound cache service; without one the case ends at the
                    // shared return true.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play selected item
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, EVENT_NAME_DIMENSION);
                    return true;
                // Pause and stop act only when the service plays our playlist and this row is its
                // current track.
                case 16:
                    // pause
                    if (this.audioService != null && this.playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    // stop
                    if (this.audioService != null && this.playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Replay rewinds only when this row is the current track of our playing list;
                // otherwise it resets just the cached progress, which needs a bound cache. Any
                // change redraws the list.
                case 18: {
                    // replay - set position to 0 if item is currently playing, and reset cached progress
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: // delete downloaded file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent cacheService = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(cacheService);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Lower-cases EVENT_TYPE with the default locale and appends the suffix, giving
     * soundboard_event.
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * Final step of the sound-setting flow. Each failed precondition shows its own toast: external
     * storage must be mounted, a playlist and a valid item must exist, live streams are refused,
     * and a ringtone additionally needs telephony. When all pass, SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type, and reports through
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type) {
        boolean externalStorageOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageOK) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The cast selects the Parcelable overload of putExtra.
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", (android.os.Parcelable) audioItem);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String name = getSoundTypeName(type);
                        name = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getSoundTypeName(type);
            name = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. setItemAsSound is only called with these three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share and refresh entries are removed from the inflated menu unless showShareAction and
     * refreshNeeded keep them. Keeping refreshMenuItem lets updateRefreshAction expand it, and a
     * spinner requested before the menu existed is shown now because progressVisible is still set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // shows the progress spinner on the refresh action, or remembers to do so once the menu exists
    private void updateRefreshAction() {
        // With the menu item present the action view is expanded and nothing stays pending;
        // without it progressVisible is set so onCreateOptionsMenu repeats the call.
        // progressVisible is saved in the instance state, so a pending spinner survives
        // recreation.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Items this switch does not mark handled, including the shuffle entries and repeat entries
     * without a playlist, are offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh keeps the scroll row, re-expands the playlist through the manager and
                // logs a Refresh event.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_REFRESH, EVENT_NAME_DIMENSION);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            case R.id.share:
                {
                    String typeName = "";

                    // With an active service, the share text uses its now-playing text unless it
                    // is empty or equals the no_track string, then appends the current item's uri
                    // if shareable. Otherwise the local current item is used, and an empty result
                    // falls back to the app name.
                    if (this.audioService != null && this.audioService.isActive()) {
                        String status = this.audioService.getNowPlayingText();
                        if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                            typeName = getString(R.string.listening_to, status);
                        }
                        AudioItem media = this.audioService.getCurrentItem();
                        if (media != null && media.isShareable()) {
                            if (typeName.length() > 0) typeName += " ";
                            typeName += media.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        typeName = getListeningToText(currentItem);
                    }

                    if (typeName.length() == 0) {
                        typeName = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, typeName);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up lazily and fetched again after onStop or playTrack drop the cached view.
     */
    private void setStatusText(String text){
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * On returning from stopped, an expandable playlist follows the manager's stored status:
     * EXPANDED expands again, SAVED reloads with the one-day age, and any other status does
     * nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio349522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // load playlist, checking for max age 1 day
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
     * Called when the user leaves by choice, for example with Home; playback stops unless a
     * configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {

        if (audioService != null && !retainedForConfigChange) {
            if (audioService.isPlaying()) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
    }

    /**
     * Marks the coming destroy as a configuration change, so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Persists everything onCreate reads back: the pending lookup item, the last stored stream
     * url, dialog flags and texts, the menu flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // if GETTING_TRACK_INFO, then don't reload playlist, else caller for getting track info may disappear
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // TRACK_INFO_SCROLL_Y is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_VISIBLE, progressVisible);

        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int defaultColor)
    {
        // A colour of -1 leaves the previous toolbar colour in place.
        if (paletteColor != -1) toolbarColor = paletteColor;
    }

    /**
     * Loads the banner again into the same container when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state, returning whether any record changed. Both loops check isCancelled
     * before each item, so the cancel in onStop stops it between items. Work needs a playlist and
     * a bound cache service on the activity it points to.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio349522 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arguments) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files are only checked on Wi-Fi; off Wi-Fi exists stays false, so a saved item
                // is marked unsaved and a downloaded one reset to NONE.
                boolean isWiFi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // AudioItem.empty() stands in as the current item when the service plays
                    // another list; sameItem is then only used together with samePlaylist, which
                    // is false.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // iterate through playlist - state may be updated externally
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            boolean hasItem = activity.audioCacheService.hasItem(fromUri);
                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A saved record stays saved only on Wi-Fi with its file present.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!isWiFi || !exists) {
                                        // force sync of cache items marked saved but not in cache directory
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record is promoted to saved when its file is
                                    // present on Wi-Fi and reset to NONE otherwise; both count as
                                    // a change.
                                    boolean exists = false;
                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (isWiFi && exists) {
                                        // force sync of cache items in cache directory
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        // force sync of cache items marked downloaded but not in cache directory
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again when online,
                                // if they are still cacheable and not live streams.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // reactivate queued cache items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // reset currently playing state to stopped if not currently playing
                                    if (!samePlaylist || !sameItem) {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current track of this list is reset to STOPPED.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // update playing state if currently playing cached item
                            if (samePlaylist && sameItem) {
                                // The current track's record follows the live player: STREAMING or
                                // PLAYING while playing, PAUSED when paused, untouched otherwise,
                                // whether or not a record existed before.
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    state = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
                                    activity.audioCacheService.setItemStatus(fromUri, state);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(fromUri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // iterate through playlist - state may be updated externally
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean hasItem = activity.audioCacheService.hasItem(fromUri);
                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Without a bound audio service only the file checks run; playback
                                // states are left as they are.
                                if (cacheItem.saved) {
                                    // reset saved cached items if not in cache directory
                                    boolean exists = false;
                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!isWiFi || !exists) {
                                        // force sync of cache items marked saved but not in cache directory
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // reset downloaded cached items if not in cache directory
                                    boolean exists = false;
                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (isWiFi && exists) {
                                        // force sync of cache items in cache directory
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        // force sync of cache items marked downloaded but not in cache directory
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed flag goes to onPostExecute, which redraws the list only when something
            // changed and the task was not cancelled.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Follows the audio service's local broadcasts while the screen is started; every broadcast is
     * dropped unless the service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so per-row play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and elapsed time; the seek bar is looked up
                // lazily and the update is dropped if the layout has none.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar == null) return;

                int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(seekPosition));

            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // nothing to update

            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to update

            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {

                // Errors replace the status text, which is also saved across recreation.
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage); // show error message on current track line
                }
            }
        }

    }

    /**
     * Receives SetRingtoneService outcomes while started; both the success and the error broadcast
     * are ignored here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // do nothing

            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

                // do nothing

            }
        }

    }

    /**
     * Completes the chain started by loadPlaylist and expandPlaylist: LOADED adopts and saves the
     * list, NOT_LOADED falls back to expansion, EXPANDED adopts the list and hides the spinner,
     * and an ERROR_EXPANDING status also hides it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares against the old list; a
                // service with no playlist also counts.
                boolean servicePlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before adoption and copied onto the loaded list, so values stored
                // in the file do not override the current settings.
                Playlist.RepeatMode repeatMode = getRepeatMode(); // preserve existing settings
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve existing settings
                Playlist loadedPlaylist = Audio349522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By now this.playlist is the loaded list, so syncServicePlaylist's match test
                    // compares the service list with it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list, now carrying the current modes, back to the same
                    // file.
                    savePlaylist(); // save playlist immediately after loading

                    // For a service that was on our list or had none, the list is handed over
                    // again even if the sync above returned early.
                    if (servicePlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is expanded from resources instead.
                expandPlaylist(); // feeds into playlist expansion phase of loading process
            } else if ("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode(); // preserve existing settings
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve existing settings
                Playlist loadedPlaylist = Audio349522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (servicePlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string naming no
                    // PlaylistStatus constant; saving and loading errors leave the screen as it
                    // is.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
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

}
