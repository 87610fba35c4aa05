/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound. onCreate either
 * builds the playlist from resource arrays or asks Audio133220_PlaylistManager to load or expand
 * it. The manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for the adapter and the service. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them. Ringtone requests pass through write-settings
 * and storage permission steps that share the pending request fields.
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

public class Audio133220 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /** Request codes for the external storage permission */
    private static final int STORAGE_ROINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Codes 1, 2 and 3 pick the ringtone, notification or alarm type. The same value goes to
     * requestPermissions and comes back in onRequestPermissionsResult, so the three must stay
     * distinct from each other and from WRITE_SETTINGS_PERMISSION_REQUEST_CODE. It is also kept in
     * pendingRequestCode while the write-settings screen is open.
     */
    private static final int STORAGE_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int STORAGE_ALARM_PERMISSION_REQUEST_CODE = 3;

    /** Request code for the write settings screen */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /** Dialog IDs */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * TRACK_INFO_DIALOG shows the collected track details. GETTING_TRACK_INFO_DIALOG is the
     * indeterminate progress box shown while a task fetches them. Both are managed dialogs built
     * in onCreateDialog and filled or started in onPrepareDialog, which runs on every showDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /** Playlist loading interval */
    private static final int PLAYLIST_LOADING_INTERVAL = 86400000;

    /** Intent argument to request a specific track */
    private static final String EXTRA_TRACK_INDEX = "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";

    /** Intent argument for the player type */
    private static final String EXTRA_PLAYER_TYPE = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";

    /** Playlist file and cache folder */
    private static final String PLAYLIST_FILE = "Audio133220_playlist.json";
    /**
     * PLAYLIST_FILE is the file name sent with every LOAD, SAVE and EXPAND request to the playlist
     * manager. PLAYLIST_CACHE_FOLDER becomes the id of each playlist this screen builds, both from
     * resources and when expanding.
     */
    private static final String PLAYLIST_CACHE_FOLDER = "Audio133220/playlist_589630_617121_133220";

    /** Playlist manager filename extra */
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

    /** Playlist manager broadcasts */
    private static final String PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * PlaylistManagerReceiver only hears the actions in this group. They are registered together
     * in onStart, so each string has to equal the one the manager sends.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.broadcast.ERROR";

    /** Audio service broadcasts */
    private static final String ACTION_STATE_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED";
    /**
     * onStart registers these five actions for AudioServiceReceiver. That receiver ignores all of
     * them unless isPlaybackActive reports that the service is playing this screen's playlist.
     */
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.lorvaza.sfxclashroyale.broadcast.ERROR";

    /** Set ringtone service broadcasts */
    private static final String ACTION_RINGTONE_SET = "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered for SetRingtoneReceiver in onStart, which means the ringtone service's outcome
     * broadcasts reach this activity only between onStart and onStop.
     */
    private static final String ACTION_RINGTONE_ERROR = "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR";

    /** Shared preferences for the repeat mode */
    private static final String SOUNDBOARD_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    /**
     * The repeat mode is stored as the enum constant name in the shared preferences file
     * SOUNDBOARD_NAME. getRepeatMode reads it back with valueOf, which throws
     * IllegalArgumentException for a stored name that is not a constant, so renaming RepeatMode
     * constants affects saved values.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /** Saved state keys */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Only their
     * uniqueness and stability between those two methods matter, not their text.
     */
    private static final String TRACK_LIST_URL_KEY = "LastBad7Html";
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String REFRESH_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean firstRun = true;

    /** Application name index */
    int appNameIndex = -1;

    /**
     * These fields remember which sound type and track a permission flow is for while a dialog,
     * the settings screen or the runtime prompt is open. -1 means nothing is pending. The cancel,
     * denial and result paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** Local broadcast manager */
    private LocalBroadcastManager localBroadcastManager;

    /** RecyclerView for displaying the playlist */
    protected RecyclerView recycler;

    /** Layout manager */
    protected LinearLayoutManager layoutManager;

    /** Toolbar color */
    private int toolbarSwatch;

    /** Text view for track title */
    private TextView trackTitleView;

    /** Text view for current playback time */
    private TextView timeCurrentView;

    /** Seek bar for track position */
    private SeekBar seekBar;

    /** View for track info dialog */
    private View trackInfoView;

    /** Current playlist */
    private Playlist playlist;

    /** Task for syncing cached files with playlist */
    private Audio133220.CacheSyncTask cacheSyncTask;

    private PlaylistLoader playlistLoader;

    /** Toolbar refresh menu item */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before onCreateOptionsMenu had created
     * refreshMenuItem. The menu callback then replays startRefreshProgress. The flag is also
     * carried across recreation in the saved state.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Set when the playlist can be expanded and saved.
     */
    private boolean playlistExpandable;

    /**
     * Set when the refresh action is shown.
     */
    private boolean needRefreshAction;

    /** Task for getting track information */
    TrackInfoTask trackInfoTask;

    /** Item for which track info is needed */
    AudioItem trackInfoItem;

    /** URL of the last track info request */
    volatile String currentTrackUrl;

    /** Track title for track info dialog */
    String trackInfoTitle;
    /**
     * The track info strings are filled by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog. That method hides the heading, divider and text of each
     * field whose string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    /** Track description for track info dialog */
    String trackInfoDescription;

    /** Scroll amount for track info dialog */
    int trackInfoScrollY;

    /** Set to true to show track info dialog */
    boolean showingTrackInfo;

    /** Current text for track title and page status */
    private String statusText;

    /** Set to a valid track index to handle when play service connects */
    private int autoPlayTrack = -1;
    /**
     * When true and autoPlayTrack is negative, the first track is played once the service connects
     * or the adapter refreshes. onCreate clears it, and both consumers reset it after use.
     */
    private boolean autoPlayPending;

    /** Flag indicating if we're retaining the instance */
    private boolean retainingInstance;

    /** Current player preference */
    private PlayerType playerType = PlayerType.STREAM;

    /** Parent activity checker */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Toast so we can cancel multiple messages */
    private Toast toast = null;

    /** Default marker A colors */
    private int defaultMarkerA = 0xdfffffff;

    /** Default marker B colors */
    private int defaultMarkerB = 0xdfffffff;

    /** Audio service instance */
    private AudioService audioService;

    /** Audio cache service instance */
    private AudioCacheService audioCacheService;

    /** Set if bound to service */
    private boolean serviceBound = false;

    /** Set if service start requested */
    private boolean serviceStartRequested = false;

    /** Set if bound to the cache service */
    private boolean cacheBound;

    /** Audio service receiver instance */
    private Audio133220.AudioServiceReceiver audioServiceReceiver;

    /** Set ringtone receiver instance */
    private Audio133220.SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist manager receiver instance */
    private Audio133220.PlaylistManagerReceiver playlistManagerReceiver;

    /** Flag for showing ringtone option */
    private boolean showRingtoneOption = true;

    /** Flag for showing notification option */
    private boolean showNotificationOption = true;

    /** Flag for showing alarm option */
    private boolean showAlarmOption = true;

    /** Flag for showing the share option */
    private boolean showShareOption = false;

    /** Flag for showing the share action */
    private boolean showShareAction = false;

    /**
     * Toggled on each blink tick so that the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread. showTrackInfo and the asset error path use it to reach dialogs.
     */
    private final Handler handler = new Handler();

    /** Initial orientation, to stop on orientation change. */
    private int initialRotation = -1;

    /**
     * Runnable to use the blink timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility and then inverts the flag, so repeated
            // ticks make it blink. Nothing happens while the view has not yet been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable to update the media player position.
     */
    private Runnable positionUpdater = new Runnable() {
        // Reads the service position, shows it on the seek bar and time view, and reposts itself
        // while the service keeps playing. The loop therefore ends by itself once isPlaying turns
        // false. Nothing runs without a service or a seek bar.
        @Override
        public void run() {
            // Get the current track position
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is treated as no position. The seek bar
                    // still receives -1, and the time text is forced to 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        // Set the seek bar
                        seekBar.setProgress(position);

                        // Set the time text view
                        if (timeCurrentView == null) {
                            // The time view is looked up on first use because the field starts
                            // null. The blink runnable also depends on this lookup having
                            // happened.
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        // Set the seek bar
                        seekBar.setProgress(position);

                        // Set the time text view
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // If the media player is still playing, update the seek bar again in a second
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread 1000
                        // ms later. No repost happens once playback stops, and nothing else
                        // restarts the loop here.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Service connection for audio service binding
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, then either pushes this screen's playlist into the
        // service or adopts the service's copy. Afterwards it starts any auto-play that was
        // waiting for the connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // onStart tests this flag to skip a second bind, and onStop tests it to decide whether
            // to unbind.
            serviceBound = true;

            // Update the playlist if needed
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Update the service playlist if it doesn't exist or if it's empty
                boolean copyPlaylist = (audioServicePlaylist == null || audioServicePlaylist.size() == 0);

                // If not copying the playlist, check if the audio service is playing it.
                if (!copyPlaylist) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Update the service with the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Play the requested track if any
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared here, and onStop uses that flag to decide whether
        // unbindService is needed.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Service connection for cache service binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // When the cache service binds, it selects audio_cache.dat and then calls mergeAndDelete
        // with this screen's own cache file name. selectCache runs first, so the second call works
        // with the shared cache already chosen.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio133220_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound and playlistLoader on disconnect keeps later code from treating
            // the cache connection as live.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * True only when the service exists and isSamePlaylist matches its playlist with ours. The
     * audio receiver and the previous/next buttons use it to tell whether current playback belongs
     * to this screen.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the index as current and, when the adapter has an item there and the service is
     * connected, hands the playlist to the service and sends a play intent carrying the index.
     * Without a service nothing starts; a stored autoPlayTrack is replayed by onServiceConnected
     * instead.
     */
    private void playTrackAt(int trackIndex) {
        // Update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the adapter item
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // With no adapter yet, or no item at that position, adapterItem is null and playback is
        // skipped. Only the playlist's current index has been changed in that case.
        AudioItem adapterItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        // Start audio playback
        if (adapterItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Action and class come from the connected service object, so the command reaches that
            // service type. startService delivers the command even while the activity is bound.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(audioIntent);

            // Nulling the view makes the next setStatusText look up the title view again.
            trackTitleView = null;        // Force re-mapping of trackTitleView for text
            // Bind to the audio service if not already bound
            if (!serviceBound) {
                // Marking the request keeps onStart from binding a second time before the
                // connection callback arrives.
                serviceStartRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Called when the write settings permission should be requested.
     * @param requestCode the result code returned from the permission request
     * @param trackIndex the track index for which a ringtone is being set
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Set the pending operation request code and track index
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Shows a rationale box. OK opens the system write-settings screen for this package, and
        // its return reaches onActivityResult with code 50, which resumes the saved request.
        // Cancel, back and any other button drop the pending request instead.
        String message = getString(R.string.write_settings_permission_request);

        // Define the message box action
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI scopes the settings screen to this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear the pending request code
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        // Clear the pending request code
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Define the cancel listener
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending request code
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Display the rationale message box
        showConfirmDialog(message, actionListener, cancelListener);
    }

    /**
     * Gets the write external storage permission before setting the sound.
     * @param requestCode the result code returned from the permission request
     * @param trackIndex the track index for which a ringtone is being set
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        // Save the request code and track index so we can process it later
        pendingRequestCode = requestCode;
        // Stored before any prompt so that the rationale OK button can reuse the code and
        // onRequestPermissionsResult knows which track to finish.
        pendingTrackIndex = trackIndex;

        // Check permission to write external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show a permission request to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Reached when shouldShowRequestPermissionRationale is true, which happens after
                // an earlier denial. OK then issues the real request with the saved code, so the
                // answer arrives in onRequestPermissionsResult.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio133220.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // Clear the pending request info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Define the cancel listener
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Display the rationale message box
                showConfirmDialog(message, actionListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Set the ringtone
            switch (requestCode) {
                // The permission is already held, so the sound is set at once. The pending state
                // is cleared afterwards because no permission callback will follow.
                case STORAGE_ROINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending request info
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage state, playlist, index, stream type and, for ringtones, voice capability. It
     * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     * Each failed check shows a long toast and returns without starting the service.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Make sure external storage is available
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, for example read-only or removed storage, ends in
        // the no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the selected item
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    // Check if a live stream is selected
                    if (item.type.isLiveStream()) {
                        // Live streams have no fixed file to save, so they are refused with a
                        // message naming the requested sound type.
                        Toast.makeText(Audio133220.this,
                                Audio133220.this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if setting a ringtone when there is no voice service
                    if (!hasVoiceService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Matches the context menu, which offers the ringtone entry only when
                        // hasVoiceService is true. Notification and alarm sounds are still allowed
                        // on such devices.
                        Toast.makeText(Audio133220.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the service save and set the sound
                    Intent serviceIntent = new Intent(Audio133220.this, SetRingtoneService.class);
                    // The service receives everything it needs in extras, so the request does not
                    // depend on this activity staying alive.
                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio133220.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio133220.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio133220.this,
                    Audio133220.this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings used in the error toasts. Any other
     * value throws IllegalArgumentException, so callers may pass only those three types.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks that a cached file exists.
     * @param fileName the cached file name
     * @return true if the cache service is available and the file exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // Short-circuit evaluation ensures getFilePath is called only with a bound service and a
        // non-empty name. A null or empty name yields false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Task for updating the cache using the playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference to the activity, used by doInBackground without a null check. It has to
         * be assigned before execute.
         */
        Audio133220 audio;

        /**
         * Walks the playlist on a background thread and reconciles each cache entry with reality.
         * The method returns true when any entry changed, which makes onPostExecute redraw the
         * list.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = audio.playlist;
            boolean result = false;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // Get the network state
                boolean hasDownloadNetwork = NetworkState.isWifi();
                boolean enableAutoDownload = NetworkState.isConnected();

                // Check if we are syncing with the service
                if (audio.audioService != null) {
                    // Check if the playlist is current
                    boolean playlistIsCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsCurrent ?
                            audio.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = audio.playlist.size();
                    result = false;

                    // Check each item in the playlist
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentMediaItem = audioItem.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                // A saved entry keeps its flag only if hasDownloadNetwork is true
                                // and the file is found; otherwise the flag is cleared.
                                if (cacheItem.saved) {
                                    // Unsave the item if it can't be verified
                                    if (!(hasDownloadNetwork && audio.isCachedFilePresent(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemSaved(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is promoted to saved only when the file
                                    // can be confirmed; otherwise its state drops to NONE. Either
                                    // way the entry changed, so result becomes true.
                                    if (hasDownloadNetwork && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Check if the item is queued or marked as playing
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are pushed into the download queue again while
                                // connected. Non-cacheable items and live streams are skipped,
                                // which is the same rule the download context actions apply.
                                if (enableAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentMediaItem)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current item of the current playlist is stale, so it becomes
                                    // STOPPED.
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Update the status of the current item
                            if (playlistIsCurrent && isCurrentMediaItem) {
                                // The current item's state mirrors the service: STREAMING or
                                // PLAYING while playing, and PAUSED when paused. When the service
                                // is neither, continue leaves the entry as it was.
                                CacheItem.CacheState status;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(uri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no service connection nothing can be playing here, so only the saved
                    // and downloaded reconciliation runs.
                    int itemCount = audio.playlist.size();
                    result = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (hasDownloadNetwork && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        // A saved file that can still be verified needs no change,
                                        // and continue keeps result unaffected for it.
                                        continue;
                                    }
                                    audio.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasDownloadNetwork && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. A cancelled task or an unchanged cache leaves the list alone;
            // otherwise every row is redrawn, since the task does not record which entries
            // changed.
            if (!isCancelled() && changed && audio.recycler != null) {
                RecyclerView.Adapter adapter = audio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Audio cache service receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for audio service changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Skip processing if not playing this playlist
            if (!isPlaybackActive()) {
                // Events from another screen's playlist must not touch this screen's seek bar or
                // status, so they are dropped here.
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar == null) {
                    // onStop nulls seekBar, so after a restart it is looked up again before use.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing position extra counts as 0, which puts the seek bar at the start.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    // Set the seek bar
                    seekBar.setProgress(position);

                    // Set the time text view
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Nothing to do here
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do here
            } else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio133220.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Ringtone service receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED installs the saved playlist and NOT_LOADED falls back to expanding from
            // resources. EXPANDED installs the result and stops the spinner, and ERROR with
            // ERROR_EXPANDING also stops it. Inside LOADED, updateServicePlaylist is computed
            // before the local playlist is declared, so it still compares against the activity's
            // old field.
            if (PLAYLIST_LOADED.equals(action)) {
                // Check if we are updating the service playlist
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The user's repeat and shuffle settings are read before replacing the playlist
                // and copied onto the incoming one, so a load does not reset them.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager
                Playlist playlist = Audio133220_PlaylistManager.getCurrentPlaylist();
                // savePlaylist and expandPlaylist publish through this same static slot before
                // starting the manager, so the activity and the manager exchange the playlist
                // object through it.
                if (playlist != null) {
                    // Update the activity with the new playlist
                    Audio133220.this.playlist = playlist;
                    Audio133220.this.playlist.repeatMode = repeatMode;
                    Audio133220.this.playlist.shuffleMode = shuffleMode;
                    // The service is updated first so the current index matches the track it is
                    // on. refreshAdapter runs afterwards, and it may start auto-play based on that
                    // state.
                    setCurrentPlaylistInternal(Audio133220.this.playlist);
                    refreshAdapter();

                    // Save the playlist
                    savePlaylist();

                    // The service is only updated when it had no playlist or was playing the same
                    // one, so playback of another screen's playlist is left alone.
                    if (updateServicePlaylist) {
                        // Update the playlist in the audio service
                        audioService.setPlaylist(Audio133220.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Check if we are updating the service playlist
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current settings
                Playlist.RepeatMode repeatMode = Audio133220.this.getRepeatMode();
                // Same handover as LOADED, except that the expanded result is not saved here. The
                // SAVE_AFTER_EXPANDING extra sent by expandPlaylist leaves saving to the manager.
                Playlist.ShuffleMode shuffleMode = Audio133220.this.getShuffleMode();

                // Get the playlist from the playlist manager
                Playlist playlist = Audio133220_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Update the activity with the new playlist
                    Audio133220.this.playlist = playlist;
                    Audio133220.this.playlist.repeatMode = repeatMode;
                    Audio133220.this.playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInternal(Audio133220.this.playlist);
                    refreshAdapter();

                    if (updateServicePlaylist) {
                        // Update the playlist in the audio service
                        audioService.setPlaylist(Audio133220.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                // Collapses the refresh action whether or not a playlist arrived, so the spinner
                // cannot stay on after an expansion.
                stopRefreshProgress();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do here
            } else if (PLAYLIST_ERROR.equals(action)) {
                // Get the status
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant, so the manager must send constant names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Show a confirmation message box
     *
     * @param   message         Messagebox message
     * @param   actionListener  Messagebox action listener
     * @param   cancelListener  Messagebox cancel listener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE or
        // BUTTON_NEGATIVE. Back and touches outside the box reach cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Set the status text
     * @param text the status text
     */
    private void setStatusText(String text) {
        // Update the status text
        statusText = text;
        // The title view is looked up lazily because playTrackAt and onStop null it. statusText
        // keeps the text for the saved state even when no view is found.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds the analytics event name.
     *
     * @return event name
     */
    private static String getEventName() {
        // Lower-cases the fixed label and appends a suffix, giving soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    private void saveListIndex() {
        // Get the first completely visible item
        if (layoutManager != null) {
            // RecyclerView returns -1 (NO_POSITION) when no row is fully visible, and that case is
            // stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the index is on disk before onPause returns.
                    // refreshAdapter later scrolls back to it.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the current track
     * if the service is playing from an equivalent playlist.
     */
    private void setCurrentPlaylistInternal(Playlist playlist) {
        // Hands the playlist to the service while keeping it on the right track. When the
        // service's playlist differs from the activity's but is the same as the incoming one, the
        // incoming current index is aligned with the service's track. A service playing an
        // unrelated playlist is left untouched.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // Returning here skips setPlaylist entirely, so the service keeps playing
                        // its own playlist.
                        return;
                    }
                    // The service's own current index is trusted only when the item at that index
                    // really is the item it is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks the item up by identity first and then by URI. For example, a
                            // reloaded playlist whose items are new objects is still matched by
                            // URI; -1 from both lookups leaves the current index unchanged.
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the playback position for every non-null service playlist, so the
                // incoming playlist resumes where the service is.
                playlist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static slot before startService, so it
        // is in place when the service handles SAVE with PLAYLIST_FILE.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.action.SAVE", null, this,
                Audio133220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);

        // Pass the playlist to the manager
        Audio133220_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Builds a playlist from the builder's settings only, without withResources, and publishes
        // it. The manager is then asked to fill it from the four resource arrays and save it. The
        // spinner runs until EXPANDED, ERROR_EXPANDING or onStop stops it.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio133220_PlaylistManager.class);

        // Set up the playlist parameters
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // The id matches the one used in onCreate, so an expanded playlist and a resource-built
        // one share the same id.
        playlistBuilder.id = PLAYLIST_CACHE_FOLDER;
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;

        // Get the current modes
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        // Set the activity class name
        playlistBuilder.className = getClass().getName();

        // Pass the playlist to the manager
        Audio133220_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Only resource ids are sent; the manager reads the arrays itself. The four arrays are the
        // same ones onCreate passes to withResources.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133220_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133220_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133220_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133220_track_types);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        // Tells the manager to write the expanded playlist to PLAYLIST_FILE, which is why the
        // EXPANDED branch of the receiver does not save.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, startRefreshProgress defers the spinner until
        // onCreateOptionsMenu.
        startRefreshProgress();
    }

    /**
     * Refresh the adapter view
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps in the current playlist. It then
        // scrolls to the saved row and resolves auto-play.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio133220));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the view from the saved value
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The row saved by saveListIndex is restored, with 0 as the default, so a reload or
        // refresh keeps the user's place.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we're being told to start a track
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so a running session of this playlist is not interrupted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending, returning here skips the reset below, which changes
                // nothing because autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                // Play the first track if nothing is playing
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Without a service or playlist, this block does not run, and the auto-play request
            // stays stored for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Returns the current repeat mode, taking into account any stored repeat mode
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Prefers the stored preference and defaults to OFF when the key is absent. The fallbacks
        // below apply only when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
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
     * Returns the current shuffle mode
     * @return the current shuffle mode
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
     * Set the repeat mode
     * @param   repeatMode  repeat mode
     * @param   message     status message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the player repeat mode
        if (audioService != null) {
            // The mode is applied to the service and the playlist, then persisted, so
            // getRepeatMode and onPrepareOptionsMenu see it next time.
            audioService.setRepeatMode(repeatMode);
        }

        // Set the playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatMode reads back with valueOf.
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // Display the message
        int titleLength = (message == null ? 0 : message.length());
        // A null or empty message shows nothing; the options-menu calls rely on this by passing
        // null.
        if (titleLength > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast instance is kept in the field; each call sets new text on it and
                // shows it again.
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
     * Show the track info dialog for an item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Always clear the task and item
        trackInfoTask = null;
        // Cleared first so that a late cancel of the progress dialog finds no task, and so that
        // onSaveInstanceState no longer saves the item as still fetching.
        trackInfoItem = null;

        // Show the track info
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, which runs it on the UI thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the getting track info dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // A missing result, or the empty instance itself, shows just the item title.
                    // Otherwise the song title follows after a blank line, so item Radio with song
                    // Hit gives Radio, two line separators, then Hit. A listener and bitrate
                    // summary is built on separate lines.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator separates the title lines and the five
                        // summary lines.
                        String separator = System.getProperty("line.separator");

                        // Append the song title to the item title
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
                                item.title + separator + separator +
                                        trackInfo.getSongTitle() : item.title);

                        // Build the shoutcast info
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    }
                    // Artist, album and year are reset on each call, so values from an earlier
                    // dialog are not shown; onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new info dialog starts scrolled to the top; only the saved state can
                    // restore another offset.
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Check if the device has a voice-capable service.
     * WiFi-only devices report PHONE_TYPE_NONE.
     *
     * @return true if the device has a voice-capable service
     */
    private boolean hasVoiceService() {
        // Returns true when the telephony service is missing as well as when a phone type is
        // reported. Only a device reporting PHONE_TYPE_NONE counts as lacking voice.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns whether the app has permission to write to system settings.
     * @return true if the app can write system settings
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 (M) there is no runtime write-settings check, so it is treated as granted;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Called when your activity's options menu needs to be created.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you
     *         return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        // The share item is moved into the toolbar with an icon only when showShareAction is set;
        // otherwise it is removed. The refresh item is kept and remembered only when
        // needRefreshAction is set.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share menu item if requested
        if (showShareAction) {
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

        // Show the refresh action or remove it if not needed
        if (needRefreshAction) {
            // refreshMenuItem has to exist before startRefreshProgress can expand it. A request
            // that came earlier was stored in startProgressWhenActionReady and is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Update the refresh state if requested - call must be after menu is inflated
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * @param item The menu item that was selected.
     * @return true if the item was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case that handles its item sets the flag; anything left unhandled goes to the
        // parent class at the end.
        boolean menuItemHandled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // This screen always answers the go-to-current-track item with the no-current-track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the parent class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    menuItemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    menuItemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    menuItemHandled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                menuItemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                menuItemHandled = false;
                break;
            }

            case R.id.stop:
                // Stop audio playback
                if (audioService != null) {
                    // The stop command goes through startService with the service's own stop
                    // action. No check is made whether anything is playing.
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                menuItemHandled = true;
                break;

            case R.id.share:
                // With an active service, the text is listening_to with the now-playing text, plus
                // the item URI when shareable. For example, now-playing Song with a shareable item
                // gives the listening text, a space, then the URI. Without an active service the
                // playlist's current item is used, and an empty result falls back to the app name.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    // The no_track placeholder text is excluded so it is never shared as a song
                    // name.
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track))) {
                        text = Audio133220.this.getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    // -1 means no track has been selected, so there is nothing to describe and the
                    // text stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildListeningLabel(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = Audio133220.this.getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }

                // Display the action share chooser
                Intent intent = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND with text/plain lets any app that accepts plain text take the
                // message.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                menuItemHandled = true;
                break;

            case R.id.refresh:
                // Request a new playlist
                saveListIndex();
                // The scroll row is saved first so refreshAdapter can return to it when the
                // expanded playlist arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // Analytics gets the fixed labels Soundboard, Refresh and Audio133220 for every
                // refresh.
                Analytics.logEvent("Soundboard", "Refresh", "Audio133220");
                menuItemHandled = true;
                break;

            default:
                break;
        }

        // Ask the parent class if the item was not handled
        if (!menuItemHandled) {
            menuItemHandled = super.onOptionsItemSelected(item);
        }

        return menuItemHandled;
    }

    private String buildListeningLabel(AudioItem item) {
        // Format: the title, then year, album and artist in brackets in that order, then a
        // space and the URI for web links. Example: title "Hit", year "99" and artist "Max"
        // give "Hit (99, Max)".
        String text = "";
        // A null item gives listening_to applied to an empty string.
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // Add year, album, or artist if any
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // The bracket is added only when at least one of year, album or artist is
                // non-empty, and its parts are joined with comma and space.
                if (hasYear || hasAlbum || hasArtist) {
                    text = itemTitle + " (";
                    if (hasYear) {
                        text += year;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasArtist) {
                        text += artist;
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }

                // Add the link if any
                if (item.isShareable()) {
                    // The space separator is added only when text is non-empty, so a link never
                    // starts with a stray space.
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, a non-empty URI is used on its own; if both are empty the text
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path ends in the listening_to format, including the empty case.
        return getString(R.string.listening_to, text);
    }

    /**
     * Called when a context menu for a playlist item is about to be shown.
     * @param menu            The context menu that is being built.
     * @param position        The index of the playlist item for which to create the menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids 1 to 4 encode the action and the item id carries the playlist index;
        // onContextItemSelected decodes both. An invalid index or a missing playlist gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the playlist item
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone option
            if (showRingtoneOption && hasVoiceService()) {
                // The voice check matches setAsRingtone, which refuses ringtones on devices
                // without one.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound option
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound option
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share option
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     * The item ID is the index of the playlist item and the group ID is the action.
     * @param item The context menu item that was selected.
     * @return true if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is not a playlist row, so the selection is handed to the parent class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Show the track info
        if (groupId == 6) {
            // Group 6 stores the item and opens the progress dialog, and onPrepareDialog for that
            // dialog starts the fetch. It returns true even when nothing is shown.
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    trackInfoItem = infoItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean playStarted = false;
        // Each case decodes the action from the group id; unknown groups fall to the default
        // branch, which defers to the parent class.
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        // Write-settings access comes first. Without it the settings screen is
                        // requested, and onActivityResult later resumes with
                        // setRingtoneWithPermission for the storage step.
                        setRingtoneWithPermission(STORAGE_ROINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_ROINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    // Share needs both a playlist and an item at the index; either failure shows a
                    // toast and no chooser is started.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String text = buildListeningLabel(shareItem);
                            if (text.length() == 0) {
                                text = Audio133220.this.getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                            }
                            // Same plain-text send intent as the options-menu share, built from
                            // the chosen row instead of the current track.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio133220.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio133220.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Display the action share chooser
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    // Only cacheable, non-live items can be downloaded; other rows do nothing and
                    // playStarted stays false.
                    final AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Create a download and play intent with autoplay support
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = downloadItem.title;
                        // Built for later delivery: it starts AudioService's PLAY with index,
                        // player type, playlist id, manager prefix and title, so playback can be
                        // set up without this activity.
                        final Intent playActionIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playActionIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playActionIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (currentPlaylist != null) {
                            playActionIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playActionIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio133220_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playActionIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }

                        // Create the playlist load intent
                        Intent loadActionIntent = Audio133220_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILE);
                        // A nested PendingIntent that asks the manager to load PLAYLIST_FILE
                        // travels inside the play intent, so the service can obtain the playlist.
                        playActionIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadActionIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);

                        if (playIntent != null) {
                            // The bound cache service is called directly. When it is not bound,
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY and the
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, playIntent);
                            } else {
                                // Use an intent when the cache service isn't bound
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(Audio133220.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Queue the item
                        if (audioCacheService != null) {
                            // Queues a download without autoplay, either through the bound service
                            // or with a DOWNLOAD intent whose AUTOPLAY is false.
                            audioCacheService.queueDownload(cacheItem.uri);
                        } else {
                            // Use an intent when the cache service isn't bound
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download only works while the cache service is bound; there is no
                // intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups start the row immediately through playTrackAt and count as a play
                // for analytics.
                playTrackAt(trackIndex);
                playStarted = true;
                break;

            case 16:
                // Check if the index is for the current item
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Pause is sent only when the row is the current item of the playlist the
                    // service is playing; other rows are ignored.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case 17:
                // Check if the index is for the current item
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Stop follows the same current-item rule as pause.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Check if the index is for the current item
                    boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex));
                    // For the playing item the service seeks to 0 and the cache progress resets.
                    // For other items only the cache progress resets, which needs the cache
                    // service.
                    if (isCurrentItem) {
                        // Rewind the audio service and cache
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    // Refresh the view if any item was updated
                    if (updated) {
                        // Any rewind redraws all rows, since progress is shown per item.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        // Delete the cached file
                        if (audioCacheService != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when unbound.
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            // Use an intent when the cache service isn't bound
                            Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only download-and-play and the play cases set playStarted, so only those log a Play
        // event.
        if (playStarted) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio133220");
        }
        return true;
    }

    /**
     * Called when a playlist item is clicked.
     *
     * @param   position    Position of the item clicked
     */
    @Override
    public void onItemClick(int position) {
        // Make sure we have a valid position
        if (position < 0) {
            // Negative positions never index a row, so they are dropped before playback or
            // analytics.
            return;
        }

        // playTrackAt itself skips positions without an adapter item, but the Play event is logged
        // regardless.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133220");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // ignore a null reference
        if (v == null) {
            // The same listener serves every transport button, so the view id picks the action and
            // each branch returns.
            return;
        }

        // get the ID of the button that was clicked.
        int id = v.getId();

        // Play button
        if (id == R.id.play) {
            // Play needs a connected service; it resumes from the playlist's current index, or
            // from 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // Start the audio service
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // EXTRA_PLAYER_TYPE is set to the same value 1 that is assigned to playerType
                // everywhere else.
                audioIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio133220");
            }
            return;
        }

        // Pause button
        if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop send the service's own actions without checking that this
                // screen's playlist is the one playing.
                Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            }
            return;
        }

        // Stop button
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            }
            return;
        }

        // Previous button
        if (id == R.id.prev) {
            // When this playlist is playing, the service moves to the previous track. Otherwise
            // only the playlist selection moves and the list is redrawn, without starting
            // playback.
            if (isPlaybackActive()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            } else {
                // Move to the previous selection
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio133220.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Next button
        if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            } else {
                // Advance to the next selection
                if (playlist != null) {
                    // The MANUAL reason is passed when the user advances by hand, as opposed to
                    // advancing at the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio133220.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Shuffle mode indicator
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
            return;
        }

        // Repeat mode indicator
        if (id == R.id.indicator_repeat) {
            // Get the current repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Select the next repeat mode
            switch (repeatMode) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing the new mode in the reused toast.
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
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched first; onStart and onStop use it to register and
        // unregister all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio133220_activity_title);

        // Initialize the recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not resize the list view itself.
        recycler.setHasFixedSize(true);

        // Initialize the linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Initialize the application name index
        if (appNameIndex == -1) {
            // appNameIndex chooses the app name used in share text when no track text is
            // available.
            appNameIndex = AppNames.getDefaultIndex(this);
        }

        // Set when the track info dialog was shown or being prepared
        boolean trackInfoPending;

        // Restore the saved state
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was showing or an item was
            // mid-fetch. It later makes startPlaylistLoad use max age 0 instead of the usual
            // interval.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            // Restoring the last URL makes isNewTrackUrl skip a refetch of the same live stream
            // after recreation.
            currentTrackUrl = savedInstanceState.getString(TRACK_LIST_URL_KEY);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored text is pushed to the title view at once, since no service event may
            // arrive to set it.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Show the refresh progress if needed
            startProgressWhenActionReady = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            // These flags decide whether the refresh action appears and whether its spinner
            // resumes once the menu exists.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Get any track to play from the intent
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent defaults to -1. A value of 0 or more is
            // played once the service connects or the adapter refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first-track fallback is off by default, so only an explicit AutoPlayTrack starts
        // playback on launch.
        autoPlayPending = false;

        // Check if the playlist manager is busy with the playlist
        if (!Audio133220_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already busy, its broadcast will deliver the playlist, so no new
            // request is made. Expandable playlists go through the saved file with the 86400000
            // ms, or 24 hour, max age; otherwise the playlist is built from the four resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133220_track_types, R.array.Audio133220_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;

                // Load the playlist file
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? PLAYLIST_LOADING_INTERVAL : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so both kinds of playlist compare as the same one.
                playlistBuilder.id = PLAYLIST_CACHE_FOLDER;
                Playlist.PlaylistExpander loadedBuilder = playlistBuilder
                        .withResources(this, R.array.Audio133220_track_files,
                                R.array.Audio133220_track_titles,
                                R.array.Audio133220_track_descriptions,
                                R.array.Audio133220_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                // The playlist is built synchronously, so refreshAdapter can show it at once
                // without waiting for a broadcast.
                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio133220_track_types, R.array.Audio133220_track_files);
                // Only on a fresh start; after recreation these flags already came from the
                // bundle.
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress
            if (Audio133220_PlaylistManager.isExpanding(this)) {
                // The spinner is started only while the manager is expanding, because loading
                // alone does not show progress.
                startRefreshProgress();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ads banners
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // onPause compares the current rotation with this value to tell a rotation from
            // leaving the screen.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismiss paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation and onPrepareDialog stops refilling
                                // it.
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress box cancels the fetch and forgets the item. removeDialog
                // makes the next showDialog build a fresh box.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            // The item is saved only while a fetch is running, because showTrackInfo clears it
            // when the result arrives.
            outState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
        }

        // Save the last track info URL
        outState.putString(TRACK_LIST_URL_KEY, currentTrackUrl);

        // Save the show track info state
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // Save the track info scroll state
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing.
            // Otherwise the last value stays in the field but is not written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // Save the track info
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save the refresh action state
        outState.putBoolean(REFRESH_ACTION_KEY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        // Save the playlist status
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        // Save the status text
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the activity is being recreated
        retainingInstance = true;
        // This runs during a configuration change, after onStop and before onDestroy, so onDestroy
        // sees true and leaves playback running. onPause resets the flag.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // onPrepareDialog runs on every showDialog, so the views are refilled from the fields each
        // time.
        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text rather than a blank
                    // line.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty, and
                // uses GONE otherwise so no space is left. The same rule is repeated below for
                // album, year, shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after displaying the dialog
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the content is not laid out yet while the
                        // dialog is being prepared. Posting lets the saved offset apply after
                        // layout.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            // Check if we have an item
            final AudioItem finalItem = trackInfoItem;
            // The fetch starts here rather than at the menu click, so a fetch in progress also
            // restarts when the dialog is restored with a saved trackInfoItem.
            if (finalItem != null) {
                // Live streams fetch new metadata only when the URL differs from currentTrackUrl;
                // the same URL again shows the default info without a network request.
                if (finalItem.type.isLiveStream()) {
                    // Get the live stream metadata if the URL has changed
                    if (isNewTrackUrl(finalItem.uri)) {
                        // trackInfoItem is set here so that onSaveInstanceState keeps it until the
                        // fetch ends.
                        trackInfoItem = finalItem;
                        StreamInfoTask2.DownloadListener streamCallback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(finalItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Error codes -1 and -3 record the URL as current, so the next
                                // request for the same stream skips the fetch.
                                if (errorCode == -1 || errorCode == -3) currentTrackUrl = url;
                            }
                        };

                        // Get the live stream info in the background
                        StreamInfoTask2 task = new StreamInfoTask2(streamCallback);
                        // Keeping the task lets the progress cancel listener and onDestroy stop
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[]{finalItem.uri});
                        return;
                    }

                    // Show default message
                    showTrackInfo(finalItem, TrackInfo2.empty());
                    // Each branch returns, so only one task is started per prepare.
                    return;
                }

                // Get the metadata
                trackInfoItem = finalItem;
                // Results for non-live items arrive through Audio133220TrackInfoListener, which is
                // built with this activity and the item.
                TrackInfoListener infoCallback = new Audio133220TrackInfoListener(this, finalItem);
                if (finalItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    trackInfoTask = task;

                    // Get the asset file descriptor
                    try {
                        String uri = finalItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the URI, so folder sounds and
                        // URI a.mp3 open sounds/a.mp3. A null or empty folder uses the URI as it
                        // stands.
                        String targetAssetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + uri : uri;
                        AssetFileDescriptor afd = getAssets().openFd(targetAssetPath);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        // A failed open clears the fetch state and posts a title-only info dialog,
                        // so the progress box is still removed.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(finalItem, null);
                                }
                            });
                        }
                    }
                    return;
                }

                // Non-asset items are read from their URI by a StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(infoCallback);
                trackInfoTask = task;
                task.execute(new String[]{finalItem.uri});
                return;
            }

            // With no item there is nothing to fetch, so the progress box is removed on the next
            // main-thread pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Helper method to check if a URL is a new URL
     */
    private boolean isNewTrackUrl(String streamUrl) {
        // Null never counts as new; while currentTrackUrl is null any non-null URL counts as new.
        return (streamUrl != null && !streamUrl.equals(currentTrackUrl));
    }

    private void startRefreshProgress() {
        // Expanding the refresh action view shows the progress; without the menu item the request
        // is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // Deferred until action is ready in onCreateOptionsMenu
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared even when there is no menu item, so a later menu
        // creation does not restart the spinner.
        startProgressWhenActionReady = false;
    }

    private void startPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133220.PlaylistManager.action.LOAD", null, this,
                Audio133220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        // The max age in milliseconds tells the manager how old a saved file may be, here either 0
        // or the 24 hour interval.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback unless the activity is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            // Playback stops when the activity pauses at the rotation it started with. A rotation
            // change lets playback continue through recreation, for example a start at ROTATION_0
            // that is paused at ROTATION_90 keeps playing.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The scroll row is saved on every pause, so both a refresh and a return to the screen
        // restore it.
        saveListIndex();
        // retainingInstance is reset on each pause; onRetainCustomNonConfigurationInstance sets it
        // again later during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, status EXPANDED triggers a fresh expansion and SAVED triggers a load
        // with the 24 hour max age. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio133220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_LOADING_INTERVAL);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound
        if (!serviceBound && !serviceStartRequested) {
            // Binding goes to SoundboardService with a START action; onServiceConnected then
            // performs the playlist handover. serviceStartRequested blocks a second bind until
            // onStop resets it.
            serviceStartRequested = true;
            Intent audioIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls them, so start and stop pairs never register twice.
            IntentFilter audioIntentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            audioIntentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            audioIntentFilter.addAction(ACTION_POSITION_CHANGED);
            audioIntentFilter.addAction(ACTION_TRACK_CHANGED);
            audioIntentFilter.addAction(ACTION_ERROR);
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register the set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneIntentFilter.addAction(ACTION_RINGTONE_ERROR);
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register the playlist manager service receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistManagerIntentFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistManagerIntentFilter.addAction(PLAYLIST_SAVED);
            playlistManagerIntentFilter.addAction(PLAYLIST_EXPANDED);
            playlistManagerIntentFilter.addAction(PLAYLIST_ERROR);
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio133220_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so two writes to
            // PLAYLIST_FILE are not in flight at once.
            savePlaylist();
        }

        // Stop the cache playlist synchronization
        if (cacheSyncTask != null) {
            // cancel(true) stops the sync loop at its next isCancelled check, and onPostExecute
            // then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager service receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear local references
        trackTitleView = null;
        // The views are looked up again lazily by setStatusText and the position receiver.
        seekBar = null;

        // Make sure we don't keep animating
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves the screen, for example with the home button. Playback stops
        // unless the instance is being retained.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133220_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
        if (vibrantColor != -1) {
            // -1 means no vibrant color, and then the previous swatch is kept.
            toolbarSwatch = vibrantColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onDestroy() {
        // Stop playback unless the activity is being recreated
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Stops playback unless a configuration change is recreating the activity;
            // retainingInstance tells the two cases apart.
            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
        }

        // Cancel any running track info task
        if (trackInfoTask != null) {
            // A running fetch is cancelled so it cannot post a dialog to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference keeps later callbacks from sending commands to it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked menu item
        MenuItem submenuItem = menu.findItem(R.id.repeat_mode);
        // Marks the repeat submenu entry matching the stored mode; the off entry is the default
        // for any other mode.
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatMenuItem = submenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingTrackIndex picks the track. An empty
        // grantResults means the prompt was interrupted, and nothing is set in that case.
        switch (requestCode) {
            case STORAGE_ROINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case STORAGE_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case STORAGE_ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by the parent class, so a stale
        // track index is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receive the result from requesting permission to write settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // The permission is rechecked directly, because the settings screen's result code does
            // not report the toggle. If granted, the storage step follows with the saved code and
            // track.
            if (canWriteSettings()) {
                // Granted, continue with the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The parent class still receives every result, including the write-settings one handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
