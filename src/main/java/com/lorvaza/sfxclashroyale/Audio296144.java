/*
 * Runs a soundboard screen: a RecyclerView lists the tracks of a playlist, and taps, option-menu
 * picks and context-menu picks become intents sent to a bound playback service. The playlist is
 * either built at once from resource arrays or, when those arrays describe an expandable playlist,
 * loaded, expanded and saved by a separate playlist manager service that answers through local
 * broadcasts. The `playlist` field is the activity's copy; it is handed to the playback service on
 * connect, after every load or expansion and before each play. A pending auto-play request is used
 * up by whichever of the service connection or refreshAdapter first sees both the service and the
 * playlist ready. Setting a track as ringtone, notification or alarm passes a write-settings
 * check, then a storage permission check, then goes to SetRingtoneService. onStart binds the
 * service and registers three receivers, and onStop undoes both.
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

public class Audio296144 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog/onCreateDialog: 2 shows the collected track details, 3 is
     * the indeterminate progress dialog shown while those details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult matches on it to continue the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the maximum age of the saved playlist
     * file when asking the manager to load it; onCreate passes 0 instead when a track info dialog
     * was open or being fetched.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index into AppNames, resolved in onCreate while still -1; its name is used in the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) kept while a permission prompt or the
     * settings screen is open, because the result callbacks do not carry the track; -1 means
     * nothing pending, and every outcome resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs before onDestroy during a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
     * clears it again.
     */
    private boolean configChanging;
    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * controls the refresh action, the reload in onRestart and the save in onStop, and is kept
     * across state saves.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from preferences in onStart; the intents sent to the service always carry player
     * type 1.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Inflated in onCreateDialog for the info dialog, then filled in by onPrepareDialog and read
     * in onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Stops onStart from calling bindService again while an earlier bind has not connected yet;
     * onStop clears it so the next start binds again.
     */
    private boolean bindRequested = false;
    /**
     * Last status or error text shown in the track title view; saved and shown again in onCreate.
     */
    private String statusText;
    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean shareInActionBar = false;

    /**
     * Track index taken from the "AutoPlayTrack" extra of the launch intent; -1 means none, and it
     * is reset to -1 once used so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Set from the binder in onServiceConnected; nulled only in onDestroy, so a disconnect leaves
     * it pointing at the old service while serviceBound turns false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service reference and bound flag from cacheServiceConnection; callers fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private Playlist playlist;  // current playlist
    private PlaylistLoader pendingLoad;

    // Display rotation at creation; playback is stopped on pause unless the rotation changed.
    private int displayRotation = -1;

    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; share is off by default.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Each of these receivers is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so repeated starts never register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    private int savedStateFlags = -536870913;
    private int cachedStateFlags = -536870913;
    /**
     * Vertical scroll of the description in the info dialog; read from the view on state save and
     * applied again after the text is set.
     */
    int trackInfoScrollY;
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;

    // Data shown in the DIALOG_TRACK_INFO dialog.
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the main
     * thread even when the caller is a background task callback.
     */
    private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while the info dialog is shown; the OK button and cancel clear it, and it is saved so
     * the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    // Saved refresh action so we can animate it
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;

    // Flag used to indicate whether we need to show the refresh action in the action bar
    private boolean needRefreshAction;

    /**
     * The running details fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose details query failed with code -3 or -1; isNewBadHtml
     * compares against it so that stream is not queried again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched; non-null means a fetch is in progress, and it is saved
     * as a parcelable so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Binding callbacks for the playback service; on connect the activity and the service agree on
     * one playlist, then any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get may return null, which is
            // why the next check tests audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // If the activity has an active playlist, make sure the service
            // also has the same playlist
            if (Audio296144.this.playlist != null && Audio296144.this.audioService != null) {
                Playlist otherPlaylist = Audio296144.this.audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    Audio296144.this.audioService.setPlaylist(Audio296144.this.playlist);
                    Audio296144.this.audioService.playerType = 1;
                    Audio296144.this.audioService.setAutoPlay(false);
                } else {
                    if (Audio296144.this.playlist.isSamePlaylist(otherPlaylist)) {
                        Audio296144.this.playlist = otherPlaylist;
                        Audio296144.this.audioService.playerType = 1;
                        Audio296144.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                // Pending auto-play is used up here: an explicit track wins over the track-0
                // request. For example, a launch with AutoPlayTrack=4 calls playTrack(4), and both
                // markers are reset so refreshAdapter does not play again.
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first, then folds this screen's own cache file into it
            // and deletes it, so all entries end up in one store.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio296144_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any queued load is dropped along with the cache binding.
            pendingLoad = null;
        }
    };

    /**
     * Each tick toggles the current time view between VISIBLE and INVISIBLE; INVISIBLE keeps its
     * layout space, so the row does not jump while blinking.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and shows it once a second; it posts itself again only while
     * playing, so it stops after a pause or stop until something posts it anew.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the time text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio296144.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyFontColor) {
        // A title colour of -1 means no colour was found, and the toolbar colour already stored is
        // kept.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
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
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296144_activity_title);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and playlist both exist and the service holds the same
        // playlist by isSamePlaylist; broadcast handling and the prev/next buttons depend on this
        // test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // Checks the service, null and empty names first, so the file system is only touched for a
        // real cache file name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this one, unlike the title
        // view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order, each failure showing a toast and stopping: storage mounted, playlist
     * present, index valid with an item, item not a live stream, and telephony for ringtones only.
     * The item, its folder and the RingtoneManager type then go to SetRingtoneService, which works
     * on its own; its outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSystemSound(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone radio; notification and alarm sounds can still be set on
        // devices without one.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeName);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Second step of the set-as-sound flow, after the write-settings check. Request codes 1, 2 and
     * 3 stand for ringtone, notification and alarm. The pending fields are stored first because
     * the rationale dialog and onRequestPermissionsResult need them later. With storage permission
     * already granted it acts at once and clears the pending state; otherwise it shows a rationale
     * or asks directly, and the answer comes back to onRequestPermissionsResult under the same
     * code.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons: OK asks for the
                                // permission with the stored code, and any other button drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio296144.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside the dialog also drops the pending request,
                                // so no stale track is acted on later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending state is still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The callback carries only the code, so the track comes from pendingTrackIndex. An empty
        // grantResults array, which happens when the request is interrupted, counts as a denial.
        // The pending state is cleared after every case, including codes passed on to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            @SuppressWarnings("unused")
            boolean succeeded;
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                succeeded = true;
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
                succeeded = false;
            } else {
                succeeded = false;
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is not older than
     * maxAgeMillis; the answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String filename = "Audio296144_playlist.json";
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.action.LOAD", null,
                        this, Audio296144_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Hands the new playlist to the service, keeping the service's current track
     * when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or when there is no new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the activity's old one, an
                // unrelated service playlist is left playing untouched. Otherwise the service's
                // current track is found in the new list: its own index when that still points at
                // its current item, else a search by item, then by URI. For example, the service
                // reports index 3, but its current item now sits at 5 in the new list, so index 5
                // is set.
                if (!otherPlaylist.matches(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int otherIndex = otherPlaylist.getCurrentIndex();
                    if (otherIndex == -1 || !AudioItem.areSame(otherPlaylist.getItem(otherIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            otherIndex = newPlaylist.indexOf(item);
                            if (otherIndex == -1) {
                                otherIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            otherIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(otherIndex)) {
                        newPlaylist.setCurrentIndex(otherIndex);
                    }
                }
                // The service's playback position is copied onto the new playlist before the
                // handover.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the manager service's replies for this playlist: loaded and expanded results replace
     * the activity's playlist, a missing or stale file starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service is idle with no
                // playlist, or is playing the old one. It is used after the swap to move the
                // service onto the new instance.
                boolean thisPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes are read before the swap so they carry over onto
                // the loaded playlist.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // After a load the playlist is saved back through the manager, which also
                    // publishes it as the manager's current playlist.
                    savePlaylist();

                    // The service is moved onto the new playlist even when syncServicePlaylist
                    // returned early, as long as it was idle or on the old one.
                    if (thisPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the playlist is built again from
                // resources.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no save here because expandPlaylist
                // asks the manager to save after expanding, and the refresh animation is stopped.
                boolean thisPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (thisPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only an expansion error needs
                    // handling, to stop the spinner; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:  // fall through
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsSystemSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra, then decides
     * where the playlist comes from, and finally loads the banner and records the display rotation
     * used by onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio296144_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean showingTrackInfoDialog = false;
        boolean gettingTrackInfo = false;

        // A restored trackInfoItem means a details fetch was running; when the managed progress
        // dialog is prepared again, onPrepareDialog restarts the fetch for it.
        if (savedInstanceState != null) {
            showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already busy, an expandable playlist is loaded from its saved
        // file, while a plain one is built at once from the file, title, description and type
        // arrays and shown. If the manager is busy, its broadcast will deliver the playlist; a
        // fresh start only works out whether the refresh action is needed, and a running expansion
        // shows the spinner.
        if (!Audio296144_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296144_track_types, R.array.Audio296144_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start allows a saved file up to one day old (86400000 ms); with an info
                // dialog open or being fetched, 0 is passed instead.
                loadPlaylist(showingTrackInfoDialog || gettingTrackInfo ? 0 : DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio296144/playlist_589630_617121_296144";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio296144_track_files,
                        R.array.Audio296144_track_titles, R.array.Audio296144_track_descriptions, R.array.Audio296144_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are only
            // worked out on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296144_track_types, R.array.Audio296144_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio296144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Saved so that onPause can tell a rotation apart from leaving the screen.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, scrolls back to
     * the saved list position, then uses up any pending auto-play. The play only happens when the
     * service is stopped, or paused on another playlist, so it never interrupts what is already
     * playing here. The explicit track request is cleared even when it was not played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio296144);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The saved first visible row; 0 when nothing was saved yet, which shows the top of
            // the list.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isNewBadHtml(String html) {
        // False for null; otherwise true only when the URI differs from the last one that failed,
        // so a known failing stream is not queried twice in a row.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog alertDialog = builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    private boolean canWriteSettings() {
        boolean permitted = true;
        // Before Android 6.0 (API 23) the write-settings permission is granted at install, so true
        // is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed dialogs are built once per id and filled in by onPrepareDialog each time they are
     * shown. Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
     * showDialog builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                Dialog alertDialog = builder1
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = alertDialog;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = infoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text is laid
                            // out; for example, a saved offset of 240 puts the reader back where
                            // they were before rotation.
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried only when their URI is not the last failed one; otherwise
            // an empty result is shown at once. Other items read their tags from a packaged asset
            // or from their URI.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean isNewBadHtml = isNewBadHtml(item.uri);
                    if (isNewBadHtml) {
                        this.trackInfoItem = item;

                        StreamInfoTask2.DownloadListener infoCallback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(infoCallback);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;

                    TrackInfoListener infoCallback = new AudioItemTrackInfoCallback(this, item);

                    // Packaged items are opened as an asset file descriptor; the name is the
                    // playlist folder and the file joined with "/". For example, folder "sounds"
                    // and file "boom.mp3" give "sounds/boom.mp3", and a null or empty folder gives
                    // "boom.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetName = (folder == null || "".equals(folder)) ? fileName : folder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        // Returns so the general URI task below is not started as well.
                        return;
                    }

                    StreamInfoTask fileTask = new StreamInfoTask(infoCallback);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main thread because task
     * callbacks may arrive from elsewhere. It builds the dialog fields: title, plus the current
     * song after a blank line; the stream block when real details exist; empty artist, album and
     * year; and the item's description with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // The shared TrackInfo2.empty() instance is compared by identity and means no
                    // details. For example, item title "Radio" with song "Tune" gives "Radio", a
                    // blank line, then "Tune".
                    if (info != null && info != TrackInfo2.empty()) {
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // A non-zero status is shown as online, zero as offline.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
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

    @Override
    protected void onDestroy() {
        // When the activity is finishing for good (not a configuration change) while playing, a
        // stop intent is sent, because the binding ends with the activity.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio296144.this, audioService.getClass()));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs before onDestroy during a configuration change, so onDestroy keeps playback going.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back; the scroll position is read live from the
        // dialog view only when the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296144_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    Audio296144.this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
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
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio296144.this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. commit
     * writes at once, so refreshAdapter finds the value on the next start.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored repeat mode, OFF by default; valueOf throws IllegalArgumentException if
        // the stored text is not a constant name. The fallback to the playlist or service mode
        // only applies when there are no preferences.
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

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

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio296144_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        String filename = "Audio296144_playlist.json";
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.action.SAVE", null,
                        this, Audio296144_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        Audio296144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On a background thread, brings each playlist entry's cache record in line with the files on
     * disk, the network and the playback state; `activity` must be set before execute. It returns
     * whether anything changed, and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {

        Audio296144 activity;

        @Override
        protected Boolean doInBackground(Object... dummy) {
            boolean updateUI = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is sampled once, so every entry in one pass sees the same answer.
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean thisPlaylistIsPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as the current
                    // one, which no entry of this list should match.
                    AudioItem currentItem =
                            thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matches = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A saved entry stays saved only on Wi-Fi with its file present; a
                            // downloaded but unsaved one is marked saved under the same conditions
                            // and otherwise goes back to NONE.
                            if (cacheItem.saved) {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    updateUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-stream items are queued again while online;
                            // otherwise entries marked playing or streaming that are not this
                            // playlist's current item become STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisPlaylistIsPlaying || !matches) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (thisPlaylistIsPlaying && matches) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState =
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(uri, cacheState);
                                updateUI = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updateUI = true;
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    updateUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updateUI);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. A state change redraws
     * the list, a position change moves the seek bar and time text, and an error message becomes
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(type)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(type)) {
                if (seekBar == null) {
                    // The seek bar is looked up lazily because onStop clears it.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {

            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(type)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(type)) {
                String error = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, where
     * getRepeatMode reads it back. One Toast is reused, so quick taps replace its text instead of
     * stacking messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Play hands the playlist to the service and sends its current index, or 0 when there is no
     * playlist. Previous and next go through the service when it is playing this playlist;
     * otherwise they only move the playlist cursor and redraw. The repeat indicator cycles OFF,
     * then one track, then all tracks, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // Set up an intent to send to the audio service.
                Intent intent1 =
                        new Intent(audioService.getPlayAction(), null,
                                Audio296144.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent1.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                intent1.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                startService(intent1);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio296144");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Set up an intent to send to the audio service.
                Intent intent1 =
                        new Intent(audioService.getPauseAction(), null,
                                Audio296144.this, audioService.getClass());
                startService(intent1);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Set up an intent to send to the audio service.
                Intent intent1 =
                        new Intent(audioService.getStopAction(), null,
                                Audio296144.this, audioService.getClass());
                startService(intent1);
            }
        } else if (id == R.id.prev) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio296144.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio296144.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode curShuffle = getShuffleMode();
            int messageId;

            if (curShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            } else {
                Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }
            String message = getString(messageId);
        } else if (id == R.id.indicator_repeat) {
            // For example, ONE_TRACK becomes ALL_TRACKS and shows the "repeating all songs" toast.
            Playlist.RepeatMode curRepeat = getRepeatMode();
            switch (curRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The text is stored before it is shown, so it survives state saves even while the view cannot
     * be found.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio296144");
    }

    /**
     * Moves the playlist cursor, then acts only when the adapter has an item at that index and a
     * service reference exists. It hands over the playlist, sends a play intent with the index,
     * and drops the cached title view so the next status update looks it up again; if the binding
     * has dropped, it binds again with the same intent.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null)
                ? adapter.getItem(trackIndex)
                : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Set up an intent to send to the audio service.
            Intent intent1 =
                    new Intent(audioService.getPlayAction(), null,
                            Audio296144.this, audioService.getClass());
            intent1.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);

            startService(intent1);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent1, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Ticks the submenu entry that matches the stored repeat mode; OFF is the starting
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Before the menu exists there is no item to expand, so the request is remembered in
     * startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The item id is the track index and the group id is the action; groups 1 to 4 match the
     * entries added by onCreateItemContextMenu. An item id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set when the selection should be reported to analytics as a play
        boolean logPlay = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Setting a sound first needs write-settings access; without it the settings
                    // screen is offered, and onActivityResult resumes with saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                // Shares the item's text as plain text, falling back to the app name; a missing
                // playlist or item shows a toast instead.
                if (shareAllowed) {
                    int errorMessageId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare =
                                playlist.getItem(trackIndex);
                        if (itemToShare != null) {
                            String nowPlayingText = buildNowPlayingText(itemToShare);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (errorMessageId != -1) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Storing the item before showDialog lets onPrepareDialog for the progress dialog
            // start the details fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem info_item = playlist.getItem(trackIndex);
                    if (info_item != null) {
                        info_item.type.isLiveStream();
                        trackInfoItem = info_item;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Only remote, non-stream items can be downloaded. A play intent for AudioService
            // carrying the track, playlist id, manager prefix, title and a reload intent is
            // wrapped in a PendingIntent that the cache service fires once the download finishes,
            // directly when bound or through a DOWNLOAD intent otherwise.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio296144_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio296144_PlaylistManager.createLoadIntent(this,
                                "Audio296144_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets a fresh request code from RequestCodes.next,
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Returns without logging a play when no PendingIntent could be
                            // created.
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        logPlay = true;
                    }
                }
                break;
            }
            // Same rules as download-and-play, but queued without auto-play.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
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
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // play
                playTrack(trackIndex);
                logPlay = true;
                break;
            // Acts only when the chosen track is the service's current track on the same playlist.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectedPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent1 =
                                new Intent(audioService.getPauseAction(), null,
                                        Audio296144.this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectedPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent1 =
                                new Intent(audioService.getStopAction(), null,
                                        Audio296144.this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            }
            // For the current track, the service seeks to 0 and the stored progress is reset; for
            // any other track only the stored progress is reset, which needs a bound cache
            // service. The list is redrawn only when something was reset.
            case 18: { // play from the start
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectedPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Plays are logged only for download-and-play and the two play groups.
        if (logPlay) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio296144");
        }
        return true;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * its result comes back to onActivityResult as REQUEST_WRITE_SETTINGS, and refusing clears the
     * pending state.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts: album "Hits" and artist
     * "Band" give "Boom (Hits, Band)", and a year alone is put in the brackets on its own.
     * Shareable items get their URI after a space; an item with no title uses its URI alone. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }

        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        String activityType = "Soundboard";
        return activityType.toLowerCase() + "_" + "event";
    }

    /**
     * Publishes an empty shell playlist with the id, source, modes and class name, then asks the
     * manager to fill it from the four resource arrays and save it to the playlist file
     * afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio296144_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio296144/playlist_589630_617121_296144";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio296144_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296144_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296144_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296144_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296144_track_types);

        String filename = "Audio296144_playlist.json";
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Marks the item as handled; unhandled ids go to super.onOptionsItemSelected.
        boolean volumeChanged = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio296144.this, audioService.getClass()));
                }
                volumeChanged = true;
                break;
            // The repeat entries only take effect, and only count as handled, when a playlist
            // exists; they change the mode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    volumeChanged = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    volumeChanged = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    volumeChanged = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.share:
                // Uses the service's now-playing text while it is active, skipping the no_track
                // placeholder and adding the URI of a shareable current item; otherwise it uses
                // the playlist's current item, and an empty result falls back to the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                volumeChanged = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                volumeChanged = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // after the new playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio296144");
                volumeChanged = true;
                break;
            default:
                break;
        }
        return volumeChanged ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Leaving by the user's own choice (for example Home) stops playback unless a configuration
     * change is underway.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio296144.this, audioService.getClass()));
        }
    }

}
