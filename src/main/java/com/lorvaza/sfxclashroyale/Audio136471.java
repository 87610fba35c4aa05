/*
 * Runs a soundboard screen that lists a playlist of audio tracks in a RecyclerView and drives
 * playback through a bound AudioService, mostly by sending it play, pause, stop, previous and next
 * intents. The playlist is either built directly from array resources in onCreate or, when those
 * resources are expandable, loaded or expanded by the Audio136471_PlaylistManager service. That
 * service answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist
 * that is synced into the audio service and the list adapter. onStart binds the audio service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the two callbacks must stay paired. A per-row context menu routes by group id to ringtone
 * setting (behind write-settings and storage permission checks), sharing, caching and a track-info
 * dialog whose data is fetched asynchronously and kept across recreation in the saved-state
 * bundle.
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

public class Audio136471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in the activity's private preferences (getPreferences) under which saveListIndex stores
     * the first fully visible row and updateListAdapter reads it back to restore the scroll
     * position; it lives apart from the repeat mode, which uses the named PREFS_NAME file.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Name of the shared preferences file holding the repeat mode; setRepeatMode writes it and
     * getRepeatMode reads it, so the chosen mode outlives the activity.
     */
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";

    /**
     * Actions understood by the playlist manager service: expandPlaylist sends EXPAND,
     * loadPlaylist sends LOAD and savePlaylist sends SAVE, each with PLAYLIST_FILENAME so all
     * three address the same stored file.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.action.SAVE";
    /**
     * Playlist file name shared by load, save and expand requests and by the load intent built for
     * cache autoplay; changing it in one place only would make those requests read and write
     * different files.
     */
    private static final String PLAYLIST_FILENAME = "Audio136471_playlist.json";
    /**
     * Preference key for the repeat mode, stored as the enum's name() and parsed back with valueOf
     * in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must be the
     * same string on both sides or the restored value silently falls back to null, false or zero.
     */
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for lastBadHtml, so the URI that last failed an info fetch is still skipped after
     * recreation.
     */
    private static final String SAVED_STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Context menu group ids; each menu entry carries one of these as its group and the playlist
     * index as its item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as runtime permission request codes in
     * checkPermissionThenSet and onRequestPermissionsResult, so they must stay distinct from codes
     * that other code forwards to super.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_SHOW_INFO = 6;
    private static final int CONTEXTMENU_GROUP_CACHE_AUTOPLAY = 11;
    private static final int CONTEXTMENU_GROUP_CACHE_STREAM = 12;
    private static final int CONTEXTMENU_GROUP_CACHE_PLAY = 13;
    private static final int CONTEXTMENU_GROUP_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_SELECTED = 15;
    private static final int CONTEXTMENU_GROUP_PLAYBACK = 16;
    private static final int CONTEXTMENU_GROUP_STOP_DOWNLOAD = 17;
    private static final int CONTEXTMENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXTMENU_GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the legacy managed dialogs; showDialog creates them through onCreateDialog once and
     * refreshes them through onPrepareDialog on every show until removeDialog discards them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission codes 1 to 3 so the two result paths never collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;
    /**
     * -1 means no app name index chosen yet; onCreate replaces it with AppNames' default index,
     * which the share fallback text later uses.
     */
    int appNameId = -1;
    /**
     * Last text shown in the track title view; it is saved in the bundle and re-applied in
     * onCreate.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen; set by showTrackInfo, cleared by the dialog's
     * OK button or cancel, and saved so a recreated activity forces a fresh playlist load (maximum
     * age 0) in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Track-info fields filled by showTrackInfo and read by onPrepareDialog; an empty or null
     * value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * and cleared in onPause; onDestroy and onUserLeaveHint skip stopping playback while it is
     * true, so rotating the screen does not stop the sound.
     */
    private boolean isRetaining;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last live-stream URI whose info fetch failed or returned nothing; onPrepareDialog skips
     * refetching that URI. Volatile so a write from a fetch callback is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Running info fetch and the item it is for; both are null when no fetch is pending, and
     * pendingItem is saved in the bundle so the wait dialog can restart the fetch after
     * recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;
    /**
     * Refresh menu entry, null before the options menu exists or when the entry was removed;
     * startRefreshIndicator falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * needRefreshAction keeps the refresh entry in the menu; progressWhenReady records that the
     * spinner was asked for before the menu existed so onCreateOptionsMenu can start it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    private static boolean sFirstRun = true;
    /**
     * Cache service reference and bound flag set by cacheConnection; every cache action below
     * checks cacheService for null and falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Static, so one checker is shared by every instance of this screen; used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Current playlist, null until built in onCreate or delivered by a manager broadcast; nearly
     * every method guards against that null.
     */
    private Playlist playlist;
    /**
     * -1 in either field means no ringtone request is pending; together they carry the requested
     * sound type and track across the asynchronous confirm dialog, permission prompt and settings
     * screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Receivers are null whenever they are not registered; onStart registers only null ones and
     * onStop unregisters and nulls them, which keeps registration one-to-one.
     */
    private Audio136471.AudioServiceReceiver audioServiceReceiver;
    private Audio136471.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio136471.SetRingtoneReceiver setRingtoneReceiver;
    private Audio136471.CacheUpdateTask cacheUpdateTask;
    private PlaylistLoader pendingBinding;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode so quick repeated taps replace the text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    private int lastPosition = -536870913;
    private int savedPosition = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested blocks a second bindService
     * while a bind is still in flight. onStop resets both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are available; onCreate
     * sets it false and each consumer clears it after use.
     */
    private boolean autoPlayOnConnect;

    /**
     * View references looked up lazily; onStop drops trackTitleView and seekBar so they are looked
     * up again after the next start.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    /**
     * Switches deciding which entries onCreateItemContextMenu offers and which of them
     * onContextItemSelected acts on; share and the share action start disabled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    private boolean textVisible = false;

    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation from the user leaving the screen.
     */
    private int displayRotation = -1;

    // For communicating with AudioService
    private AudioService audioService;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or updateListAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time view
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Applies the current flag and then inverts it, so successive ticks alternate;
            // starting from false, the first tick hides the time text and the second shows it
            // again.
            if (timeCurrentView != null) {
                if (textVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textVisible = !textVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // updates end by themselves on pause or stop and need a new post to resume. A position
            // of -1 means no position: the bar gets -1 and the text falls back to 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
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
     * Builds the share text for one item. With a title, present album, artist and year are
     * appended in that order in parentheses, and a shareable item's uri follows after a space;
     * without a title only the uri is used. The result is always wrapped in the listening_to
     * string, even for a null item. Example: title "Horn", album "Live", artist "Ann", no year,
     * not shareable gives "Horn (Live, Ann)" inside listening_to.
     */
    private String describeItem(final AudioItem item) {
        String description = "";

        if (item != null) {
            final String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                description = itemTitle;
                final String album = item.album;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final String artist = item.artist;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final String year = item.year;
                final boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only if at least one extra is present, and commas separate
                // only the present ones, so artist alone gives " (Ann)" and album plus year gives
                // " (Live, 1)" style output with no empty slots.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // The space is added only when text already exists, so no leading blank appears
                // before the uri.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // Titleless items fall back to their uri alone; album, artist, year and the
                // shareable flag are not consulted on this path.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = this.getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Stores the pending type and index first, because every asynchronous branch below resumes
     * from those fields. Without storage permission it either shows a rationale dialog whose OK
     * requests the permission or requests it at once, using the group id as request code so
     * onRequestPermissionsResult can pick the sound type. With permission granted it sets the
     * sound right away and clears the pending pair; types other than the three sound groups only
     * clear it.
     */
    private void checkPermissionThenSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an explanation to the user *asynchronously*.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field, which still holds the type stored at
                                        // the top of the method, since this listener runs later
                                        // when the user taps.
                                        ActivityCompat.requestPermissions(Audio136471.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request so
                                        // a later permission result cannot act on stale values.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The group id doubles as the request code; onRequestPermissionsResult maps codes
                // 1, 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Maps the menu group to the RingtoneManager type handed to setAsRingtone.
            switch (type) {
                case CONTEXTMENU_GROUP_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXTMENU_GROUP_NOTIFICATION_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXTMENU_GROUP_ALARM_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum
     * accepted age in milliseconds; callers pass 0 when track-info state must be restored and
     * 86400000 (24 × 60 × 60 × 1000, one day) otherwise. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this,
                Audio136471_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts all view work to the UI handler, which
     * lets fetch callbacks on other threads call it. The posted block removes the wait dialog,
     * fills the track fields and shows the info dialog, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    // TrackInfo2.empty() is compared by identity, so passing that sentinel or null
                    // yields only the item title and no stream statistics. Example: title "Radio"
                    // with song title "Tune" gives "Radio", two line separators, then "Tune".
                    if (info != null && info != TrackInfo2.empty()) {
                        final String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0 ) {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        final StringBuilder sb = new StringBuilder();
                        // Any non-zero status counts as online; the following lines add current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        if (info.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }

                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackShoutcast = sb.toString();
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections; the scroll offset restarts at the top for the new
                    // item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through serviceRef, a reference whose get() supplies
            // the instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist; a
                // non-empty service playlist is left alone unless it is the same playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else{
                    // Adopt the service's playlist when it matches this one.
                    final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Taking the service's instance means this screen and the service then
                        // share one current index and state, and the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the play-first flag; both
                // requests are cleared so playback starts only once per connection. Nothing plays
                // here while the playlist is still null; updateListAdapter handles that case once
                // the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                }
                else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Selects the shared cache file and then calls mergeAndDelete with this screen's own
            // cache file name, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio136471_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Dropping the pending binding on disconnect keeps a stale binding from being used
            // after the service goes away.
            pendingBinding = null;
        }
    };

    /**
     * Applies the mode to the service and the playlist when they exist, then persists it with
     * commit(), which writes synchronously so getRepeatMode sees the new value at once. A toast is
     * shown only for a non-empty message; the options menu passes null, while the repeat indicator
     * passes a description.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view id. Play pushes the playlist to the service and sends a play
     * intent with the current index, or 0 without a playlist; pause and stop only send intents.
     * Previous and next go to the service when it holds this playlist, otherwise they move the
     * local cursor and redraw the list without playing anything.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the play intent is sent so the service plays from
                    // this screen's list rather than one it held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio136471");
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
             }
            else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (view.getId() == R.id.prev) {
                // isCurrentPlaylistPlaying only checks that the service holds this playlist, not
                // that audio is actually playing.
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio136471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio136471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);

                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // describing the new mode each time.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Order matters here: the broadcast manager and the RecyclerView with its layout manager
        // must exist before updateListAdapter and the receivers in onStart use them.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio136471_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the unset value -1 triggers the default lookup, so an index already chosen is kept.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean restoreTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(SAVED_STATE_LAST_BAD_7_HTML);
            pendingItem = bundle.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was in progress; it makes the playlist load below
            // use a maximum age of 0.
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }

            trackTitle = bundle.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackYear = bundle.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = bundle.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for a specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;

        // When the manager is not already loading or expanding, this screen starts the work
        // itself: expandable resources go through loadPlaylist, others are built right here. When
        // the manager is busy, the result will come back through the broadcast receiver registered
        // in onStart.
        if (!Audio136471_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio136471_track_types, R.array.Audio136471_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 0 forces a fresh load while track info is shown or pending;
                // otherwise a stored playlist up to one day old is accepted.
                loadPlaylist(showingTrackInfo || restoreTrackInfo ?
                        0L : 86400000L);
            }
            else {
                // Builds the playlist directly from the four track arrays, using the same id
                // string that expandPlaylist uses, plus the current shuffle and repeat modes and
                // this class name.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id =
                        "Audio136471/playlist_589630_617121_136471";
                final Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio136471_track_files,
                        R.array.Audio136471_track_titles, R.array.Audio136471_track_descriptions, R.array.Audio136471_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateListAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed from resources; after recreation they were
            // already restored from the bundle and are kept.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio136471_track_types, R.array.Audio136471_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner only while an expansion is running; a plain load shows
            // none.
            if (Audio136471_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container; onDelayedAdLoad reloads into the
        // same container.
        final LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, content);

        // The rotation at creation time is the baseline onPause compares against.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called once per dialog id until removeDialog; the info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. The wait
     * dialog is returned directly, and unknown ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both closing paths clear the flag so the dialog is not re-shown
                                // or its scroll saved after it is gone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_WAIT_TRACK_INFO: {
                final ProgressDialog pdialog;
                pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the wait dialog cancels the fetch and clears the pending
                        // state only when a fetch exists; removeDialog makes the next show build a
                        // fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });

                return pdialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean result;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            // Without the refresh action, refreshItem is nulled so the spinner helpers only toggle
            // progressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);

        return(result);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the repeat submenu entry matching the stored mode; OFF is the default so any mode
        // not listed falls back to the off entry.
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }

                final MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stop playback when the activity is closing for good.
        if (audioService != null && !isRetaining) {
            // Stops only when the service is playing and the activity is not being recreated; the
            // stop goes out as an intent, and the service reference is dropped afterwards while
            // unbinding itself happens in onStop.
            if (audioService.isPlaying()) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }

        // Cancelling here keeps a late fetch result from trying to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding so updateListAdapter can restore
                // it when the new playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio136471");
                break;
            }

            case R.id.goto_current_track: {
                // Shows only a no-current-track message; it does not scroll the list.
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.share: {
                String description = "";

                // Share text source, in order: the service's now-playing text when the service is
                // active and the text is neither empty nor the no_track placeholder, plus the
                // current item's uri if shareable; otherwise the playlist's current item through
                // describeItem; otherwise the app name.
                if (audioService != null && audioService.isActive()) {
                    final String currentTrackName = audioService.getNowPlayingText();
                    if (currentTrackName != null && currentTrackName.length() > 0 &&
                            !currentTrackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTrackName);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += item2.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                // Fallback when neither source produced text, so the share intent never carries an
                // empty string.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                // Sends plain text through the system chooser via ACTION_SEND with EXTRA_TEXT.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio136471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this only for a configuration change, so the flag tells onDestroy not
        // to stop playback during rotation.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Both buttons share one listener, which must switch on the which argument; back or an outside
     * touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read each start so a preference change takes effect without recreating
        // the screen.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false to bind, which prevents a second bind while one is outstanding.
        // bindService with BIND_AUTO_CREATE creates the SoundboardService if needed, and the
        // connection arrives asynchronously in audioConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track and error broadcasts from
        // the audio service over LocalBroadcastManager, so only this app's broadcasts are
        // received.
        if (audioServiceReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here after setAsRingtone starts it.
        if (setRingtoneReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error;
        // PlaylistManagerReceiver turns them into the current playlist.
        if (playlistManagerReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio136471.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes to the
        // same file are not started at once.
        if (playlistExpandable && !Audio136471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; without resetting
        // bindRequested the screen would never rebind.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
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

        // Drops cached views and stops the spinner, which also clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when leaving the screen while playing, but keeps it when the rotation has
        // changed, which marks a recreation rather than the user leaving.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    final int newRotation = display.getRotation();
                    if (displayRotation == newRotation) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        // The scroll index is saved on every pause so a relaunch or playlist refresh returns to
        // the same row; isRetaining is cleared here because onRetainCustomNonConfigurationInstance
        // runs only later, after onStop, for a configuration change.
        saveListIndex();
        isRetaining = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no colour was found, in which case the previous toolbar colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the URI is non-null and differs from the last URI that failed; onPrepareDialog
     * uses it to skip known failures.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    private void setStatusText(final String statusText) {
        // The text is stored before the view lookup so it is saved in the bundle even when the
        // view is not found.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view once and reuses it; the blink timer reads the same cached field.
     */
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // User is leaving the activity, e.g. via the home key
        if (audioService != null && !isRetaining) {
            // Same guard as onDestroy: stop only while playing and not during a configuration
            // change, sent as a stop intent to the service.
            if (audioService.isPlaying()) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title falls back to the no-title string rather than an
                        // empty line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would have no content height to move into. It is
                            // restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }

            case DIALOG_WAIT_TRACK_INFO: {
                // Starting the fetch here means it runs whenever the wait dialog is shown,
                // including a re-show after recreation with the restored pending item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI last failed skips the network and shows empty
                        // info at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            final StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only error codes -1 and -3 mark the URI as bad; other errors
                                    // leave lastBadHtml unchanged.
                                    if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                                }

                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    // A null result also marks the URI as bad, and showTrackInfo
                                    // still runs so the wait dialog is replaced by the bare title.
                                    if (trackInfo == null) {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            final StreamInfoTask2 task =
                                    new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        final TrackInfoListener callback = new Audio136471TrackInfoListener(this, item);

                        // Asset tracks are read through an AssetFileDescriptor; other non-live
                        // tracks use StreamInfoTask with the uri.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // With folder "sfx" and uri "a.mp3" the asset path becomes
                                // "sfx/a.mp3"; a null or empty folder leaves the uri unchanged.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                final AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the wait dialog is
                    // removed on the next loop turn rather than inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(final int playlistIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (playlistIndex < 0) {
            return;
        }

        playTrack(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio136471");
    }

    private void playTrack(final int playlistIndex) {
        // Sets the playlist index before the service receives the playlist so both agree on the
        // current track. The item is looked up through the adapter; without an adapter, item or
        // service only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Dropping the cached title view makes the next status update look the view up again.
            trackTitleView = null;
            // Rebinds with the same play intent when the connection was lost, marking the bind as
            // requested so onStart does not bind a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index, and rejects live streams
     * and, on devices without telephony, the ringtone type, each with an explanatory toast.
     * Otherwise the item, its folder and the RingtoneManager type go to SetRingtoneService, whose
     * result comes back as a broadcast.
     */
    private void setAsRingtone(final int playlistIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio136471.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio136471.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(Audio136471.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio136471.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio136471.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio136471.this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the write-settings screen closes, the permission is checked again; if granted and
        // a request is pending, the storage check continues through checkPermissionThenSet,
        // otherwise the pending request is dropped. The result is always forwarded to super.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                final boolean permitted = canWriteSettings();
                if (permitted) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Request codes 1 to 3 are the sound groups from checkPermissionThenSet; a grant sets the
        // sound for the stored track, a denial does nothing.
        switch (requestCode) {
            case CONTEXTMENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXTMENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXTMENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every result, including codes forwarded to super, so a
        // finished request cannot be replayed.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen for this package; onActivityResult resumes with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        final boolean permitted;
        // Below API 23 there is no runtime check for this permission, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }
        else {
            permitted = true;
        }
        return permitted;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 marks an entry not
        // built by it and goes straight to super.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXTMENU_GROUP_RINGTONE: {
                // Each sound type runs two checks in sequence: write-settings first, through the
                // system screen if needed, then storage permission inside checkPermissionThenSet.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(CONTEXTMENU_GROUP_RINGTONE, playlistIndex);
                    } else {
                        requestSettingsPermission(CONTEXTMENU_GROUP_RINGTONE, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_NOTIFICATION_SOUND: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, playlistIndex);
                    } else {
                        requestSettingsPermission(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_ALARM_SOUND: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(CONTEXTMENU_GROUP_ALARM_SOUND, playlistIndex);
                    } else {
                        requestSettingsPermission(CONTEXTMENU_GROUP_ALARM_SOUND, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_PLAY:
            case CONTEXTMENU_GROUP_PLAY_SELECTED: {
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio136471");
                break;
            }

            case CONTEXTMENU_GROUP_PLAYBACK: {
                if (audioService != null && playlist != null) {
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current index; the entry then sends a pause intent.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack &= playlist.isCurrentIndex(playlistIndex);
                    if (currentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_STOP_DOWNLOAD: {
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack &= playlist.isCurrentIndex(playlistIndex);
                    if (currentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_REMOVE_FROM_CACHE: {
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    // For the current track the service also seeks to 0; for any other track only
                    // the stored progress is reset. The list is redrawn only when something
                    // changed.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack &= playlist.isCurrentIndex(playlistIndex);
                    if (currentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        }

                        updateList = true;
                    }
                    else if (cacheService != null){
                        cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        updateList = true;
                    }
                }

                if (updateList) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_SHOW_INFO: {
                if (playlist != null) {
                    final AudioItem item0 = playlist.getItem(playlistIndex);
                    if (item0 != null) {
                        item0.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog for the
                        // wait dialog reads pendingItem to start the fetch.
                        pendingItem = item0;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    final AudioItem item0 = playlist.getItem(playlistIndex);
                    if (item0 != null) {
                        // Uses the bound cache service when available, otherwise sends a DELETE
                        // intent with the uri so the deletion still happens without a binding.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item0.uri);
                        }
                        else {
                            final Intent intent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    item0.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXTMENU_GROUP_CACHE_PLAY: {
                if (playlist != null && cacheService != null) {
                    final AudioItem item0 = playlist.getItem(playlistIndex);
                    if (item0 != null) {
                        cacheService.cancelDownload(item0.uri);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_CACHE_AUTOPLAY: {
                if (playlist != null) {
                    final AudioItem item0 = playlist.getItem(playlistIndex);
                    // Only remote, non-live items are downloaded; playback is handed to the cache
                    // service as a PendingIntent that starts AudioService with the track index,
                    // player type, playlist id, manager prefix, title and a nested load intent for
                    // the stored playlist file.
                    if (item0 != null && item0.isRemote() && !item0.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), one for
                        // the play intent and one for the nested load intent.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item0.title;
                        final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio136471_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio136471_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent comes back the user sees an error and the menu event
                        // still counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(Audio136471.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the track and start playing it once it is there
                        if (cacheService != null) {
                            cacheService.download(item0.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent intent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item0.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio136471");
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_CACHE_STREAM: {
                if (playlist != null) {
                    final AudioItem item0 = playlist.getItem(playlistIndex);
                    if (item0 != null) {
                        // Only remote, non-live items are queued for download; live streams have
                        // no finite file to cache.
                        boolean isStream = item0.isRemote();
                        if (isStream) {
                            isStream &= !item0.type.isLiveStream();
                        }

                        if (isStream) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item0.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                        item0.uri);
                                intent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            case CONTEXTMENU_GROUP_SHARE: {
                Intent shareIntent = null;

                // Sharing runs only when allowShare is set; the text comes from describeItem, with
                // the app name as fallback.
                if (allowShare) {
                    if (playlist != null) {
                        final AudioItem item0 = playlist.getItem(playlistIndex);
                        if (item0 != null) {
                            String description = describeItem(item0);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(Audio136471.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio136471.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports true; unknown groups went to super in the default
        // branch.
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int playlistIndex) {
        // Builds the per-row menu with the playlist index as every entry's item id. An invalid
        // index leaves the menu empty; the header is the item title or a generic title. Only the
        // ringtone, notification, alarm and share groups are added here, the ringtone one only on
        // devices with telephony.
        if (playlist != null) {
            if (!playlist.isValidIndex(playlistIndex)) {
                return;
            }
            final AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONE, playlistIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, playlistIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(CONTEXTMENU_GROUP_ALARM_SOUND, playlistIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(CONTEXTMENU_GROUP_SHARE, playlistIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container onCreate used.
        super.onDelayedAdLoad();

        final LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, content);
    }

    private String getRingtoneTypeName(final int type) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, even though the default label is written first.
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Lower-cases the category, giving "soundboard_event".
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
        return getString(R.string.Audio136471_activity_title);
    }

    private void expandPlaylist() {
        // Builds a playlist shell with the same id, source, modes and class name as onCreate and
        // stores it on the manager as the current playlist before the request goes out. The track
        // array ids, file name and save-after-expanding flag travel as extras, and the refresh
        // spinner starts until PLAYLIST_EXPANDED or an expansion error arrives.
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio136471_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id =
                "Audio136471/playlist_589630_617121_136471";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        final Playlist playlist0 = builder.build();
        Audio136471_PlaylistManager.setCurrentPlaylist(playlist0);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio136471_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio136471_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio136471_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio136471_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when both exist and the service's playlist is this one; the service's play
        // state is not checked.
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Yields SEQUENTIAL, since the local is set to it before the null check.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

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

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins and defaults to OFF's name; valueOf throws
        // IllegalArgumentException for a stored string that is not a constant name. The playlist,
        // the service and finally OFF are consulted only when the preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both item-click and
        // context-menu listener; later calls only hand it the new playlist so scroll and view
        // state survive.
        if (recyclerView.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio136471);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveListIndex, or the top when nothing was saved.
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            final int listIndex = pref.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending autoplay starts only when the service is stopped, or paused on a different
            // playlist, so a track paused on this playlist is not restarted. The request is
            // cleared either way; with no service yet, onServiceConnected handles it instead.
            if (autoPlayTrack >= 0) {
                boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnConnect = false;
            }
            else if (autoPlayOnConnect) {
                boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack)) {
                    playTrack(0);
                }
                autoPlayOnConnect = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the position of the track being played
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has a playlist that
        // does not match and is not the same playlist, it returns early and the service keeps its
        // own list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise the item is found in the new list by identity and then
                    // by uri. Example: service index 3 while its current item sits at 5 in the new
                    // list gives position 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An unresolved position of -1 leaves the new playlist's own index untouched.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback position is carried over so the service resumes the same spot in
                // the new list.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list, is stored as 0; commit() writes
            // synchronously so a quick relaunch reads the new value.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        // The playlist is stored on the manager as its current playlist before the intent goes
        // out, because the SAVE intent itself carries only the file name.
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null,
                this, Audio136471_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio136471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshIndicator() {
        // With the menu entry present the spinner starts now; without it the request is remembered
        // in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        // Always clears the deferred request as well, so a spinner cannot start after the work
        // already finished.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns manager broadcasts into the current playlist. LOADED and EXPANDED both adopt the
         * manager's current playlist with the stored modes, sync it into the service and refresh
         * the list; LOADED also saves again, while EXPANDED relies on the save-after-expanding
         * extra and stops the spinner. NOT_LOADED falls back to expansion, and ERROR stops the
         * spinner only for expansion errors.
         */
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
            final String action = data.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; a service holding no playlist also counts as
                // matching.
                final boolean currentTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist0 = Audio136471_PlaylistManager.getCurrentPlaylist();
                if (playlist0 != null) {
                    playlist = playlist0;
                    // The manager's playlist does not carry this screen's modes, so they are
                    // re-applied from the same sources the menu uses.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    savePlaylist();

                    // When the service was on the old list or had none, it receives the new list
                    // directly, in addition to syncServicePlaylist's own handover.
                    if (currentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            }
            else if ("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean currentTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist0 = Audio136471_PlaylistManager.getCurrentPlaylist();
                if (playlist0 != null) {
                    playlist = playlist0;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListAdapter();

                    if (currentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshIndicator();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = data.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; ERROR_EXPANDING is the only status with an action.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING: {

                            break;
                        }

                        case ERROR_LOADING: {

                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this screen's playlist, so another
         * screen's playback never moves this seek bar or list. State changes redraw the list,
         * position changes update the seek bar and time text, and errors replace the title text.
         */
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
            final String action = data.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                final String state = data.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int playerType = data.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop clears the cached reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int seekPosition =
                            data.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String errorMessage = data.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
            final String action = data.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
        }
    }

    final class CacheUpdateTask extends AsyncTask {
        /**
         * Reconciles each playlist item's cache entry with files on disk and the player's state on
         * a background thread, returning whether any entry changed so onPostExecute can redraw the
         * list. The audio field must be assigned before execute, since doInBackground dereferences
         * it. The loop checks isCancelled on every item so cancel(true) from onStop ends it early.
         */
        Audio136471 audio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;
            if (audio.playlist != null && audio.cacheService != null) {
                // File existence is checked only when NetworkState.isWifi() is true; otherwise
                // every checked entry is treated as having no file. allowDownload gates requeueing
                // of queued items.
                final boolean allowCellStream = NetworkState.isWifi();
                final boolean allowDownload = NetworkState.isConnected();

                if (audio.audioService != null) {
                    boolean currentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // Against another playlist no item matches AudioItem.empty(), so no entry here
                    // is treated as the one playing.
                    final AudioItem currentItem = currentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int n  = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (audio.cacheService.hasItem(filename)) {
                                final CacheItem cacheItem = audio.cacheService.getCacheItem(filename);
                                // A saved entry whose file cannot be confirmed is marked unsaved,
                                // and that counts as a change.
                                if (cacheItem.saved) {
                                    boolean empty = true;
                                    if (allowCellStream) {
                                        empty = true;
                                        if (audio.cacheService != null) {
                                            empty = true;
                                            if (cacheItem.fileName != null) {
                                                empty = true;
                                                if (cacheItem.fileName.length() > 0) {
                                                    empty = true;
                                                    if (new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        empty = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (empty) {
                                        audio.cacheService.setItemSaved(filename, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean empty = true;
                                    if (allowCellStream) {
                                        empty = true;
                                        if (audio.cacheService != null) {
                                            empty = true;
                                            if (cacheItem.fileName != null) {
                                                empty = true;
                                                if (cacheItem.fileName.length() > 0) {
                                                    empty = true;
                                                    if (new File(
                                                            audio.cacheService.getFilePath(
                                                                    cacheItem.fileName)).exists()) {
                                                        empty = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!empty) {
                                        audio.cacheService.setItemSaved(filename, true);
                                    } else {
                                        audio.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued remote, non-live items are queued again only when a
                                // connection is available.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean stream = item.isRemote();
                                    if (stream) {
                                        stream &= !item.type.isLiveStream();
                                    }
                                    if (stream) {
                                        audio.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean empty = true;
                                    if (currentPlaylist) {
                                        if (isCurrent) {
                                            empty = false;
                                        }
                                    }
                                    if (empty) {
                                        audio.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and it is set even when the
                            // cache had no entry for it.
                            if (currentPlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only file-based reconciliation runs; continue skips the
                    // change flag for saved entries whose file exists and for entries in any other
                    // state.
                    final int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            if (audio.cacheService.hasItem(filename)) {
                                final CacheItem cacheItem = audio.cacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    boolean empty = true;
                                    if (allowCellStream) {
                                        empty = true;
                                        if (audio.cacheService != null) {
                                            empty = true;
                                            if (cacheItem.fileName != null) {
                                                empty = true;
                                                if (cacheItem.fileName.length() > 0) {
                                                    empty = true;
                                                    if (new File(audio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                        empty = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (empty) {
                                        audio.cacheService.setItemSaved(filename, false);
                                    } else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean empty = true;
                                    if (allowCellStream) {
                                        empty = true;
                                        if (audio.cacheService != null) {
                                            empty = true;
                                            if (cacheItem.fileName != null) {
                                                empty = true;
                                                if (cacheItem.fileName.length() > 0) {
                                                    empty = true;
                                                    if (new File(
                                                            audio.cacheService.getFilePath(
                                                                    cacheItem.fileName)).exists()) {
                                                        empty = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!empty) {
                                        audio.cacheService.setItemSaved(filename, true);
                                    } else {
                                        audio.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                final AudioCacheService service = audio.cacheService;
            }

            // The boolean is boxed because the raw AsyncTask passes results as Object;
            // onPostExecute unboxes it again.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean ret = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && ret && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
