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

public class Audio230802 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes that double as the sound-type selector: they go to requestPermissions, are
     * kept in pendingRequestCode across the permission round trip, and are mapped to
     * RingtoneManager types in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int DEFAULT_RINGTONE_REQUEST_CODE = 1;
    private static final int DEFAULT_NOTIFICATION_REQUEST_CODE = 2;
    private static final int DEFAULT_ALARM_REQUEST_CODE = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they live
     * in a separate namespace from the request codes above, so sharing the value 2 with
     * DEFAULT_NOTIFICATION_REQUEST_CODE does not collide.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    private static boolean debugFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before the first onStart, which the lifecycle order provides.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop when non-null, so a sync pass stops between items once the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track arrays describe a playlist that the manager must expand rather than one
     * built directly; it selects the load path in onCreate, the reload in onRestart and the save
     * in onStop, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoadTask;

    /**
     * Index passed to AppNames, -1 until onCreate fills in the default; it names the source in the
     * fallback share text.
     */
    int sourceId = -1;

    /**
     * Request to start track 0 once both the playlist and the audio service are available;
     * consumed and reset by whichever of refreshList or onServiceConnected runs with both present.
     */
    private boolean autoPlayPending;

    /**
     * Track index to start automatically, taken from the launching intent's AutoPlayTrack extra;
     * -1 means none. Like autoPlayPending it is consumed by refreshList or onServiceConnected,
     * whichever sees the playlist and the bound service together first, and set back to -1
     * afterwards.
     */
    private int autoPlayIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the end of this instance; onDestroy
     * and onUserLeaveHint skip stopping playback while it is set.
     */
    private boolean retainingInstance;

    /**
     * The framework calls this between onStop and onDestroy only when the activity is being
     * recreated for a configuration change, so the flag set here tells onDestroy to keep the
     * service playing. onPause clears it, so an ordinary finish sees false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Created in onCreate; playTrack, the receivers and onContextItemSelected dereference
     * recyclerView without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar's refresh item, found in onCreateOptionsMenu only when needRefreshAction is set;
     * expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * True while the track info dialog is open; saved across recreation, and in onCreate it forces
     * a playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 for each newly fetched track.
     */
    int infoScrollY;
    /**
     * Item whose details are being fetched; non-null means a fetch is running. The callbacks check
     * it before showing results, so clearing it acts as cancellation, and it is saved so the fetch
     * can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Values the info dialog displays, filled by fillStreamTrackInfo or AssetInfoCallback before
     * the dialog is shown; a null or empty value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last error text shown in the title view, saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Sound-type request code and list position held across the permission dialogs and the
     * settings-screen round trip; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Url of the last stream whose info lookup reported error -1 or -3; onPrepareDialog skips the
     * lookup for that url and shows empty info instead. Declared volatile, so a write from another
     * thread is seen by later reads.
     */
    volatile String lastHtml;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Service instance taken from the binder on connection; null before that and cleared in
     * onDestroy. Callers check it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * audioBound tracks an established connection, and bindRequested stops onStart from binding
     * again while a connection is pending; onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching handling
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    /**
     * Chooses whether the options menu shows share as an always-visible action or removes it.
     */
    private boolean showShareAction = false;

    /**
     * View lookups cached lazily; seekBar and titleView are cleared in onStop so a recreated
     * layout is looked up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Current phase of the blinking time label, toggled on every blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with no Looper argument on the thread that constructs the activity, the main thread,
     * so runnables posted from task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    /**
     * Each tick alternately shows and hides the current-time label, using INVISIBLE so the layout
     * keeps its space; ticks before the label is found do nothing and leave the phase unchanged.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * one second later while the service is still playing, so the loop ends by itself once
     * playback stops or pauses. A position of -1 is treated as no position and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service there is nothing to read and no repost.
            if (audioService == null) { return; }
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    // Looked up on first use and cached in the field for later ticks.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
                else {
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Posting on the seek bar runs the next update on the UI thread; the loop
                // continues only while isPlaying is true.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when the bound service's playlist is this screen's playlist by isSamePlaylist.
     * Prev and next use it to choose between commanding the service and moving the local cursor,
     * and AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return
                (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android M on, changing system sounds needs the WRITE_SETTINGS special access that the
     * user grants on a settings screen; on older releases it comes with installation, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First gate of the sound-setting flow: remembers the choice, asks for confirmation and opens
     * the system screen for this app with request code 50. onActivityResult re-checks access and,
     * if granted, continues with setSoundWithPermission; declining or cancelling clears the
     * pending choice.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                // 50 is the code onActivityResult looks for on return.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Second gate: WRITE_EXTERNAL_STORAGE. Without it the request goes out either after a
     * rationale dialog or directly, and the answer arrives in onRequestPermissionsResult under the
     * same code, which uses pendingPosition. With it already granted the sound is set at once.
     * Example: notification for position 4 with storage granted calls setAsSound(4,
     * TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The system answers true here after an earlier denial, so the user is told why
            // storage access is needed before being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so the result
                                        // handler can map the answer back to the sound type.
                                        ActivityCompat.requestPermissions(Audio230802.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing.
            switch (requestCode) {
                case DEFAULT_RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case DEFAULT_NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case DEFAULT_ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because this path finishes without waiting for any callback.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Validates the request in order, external storage mounted, a playlist, a valid index, not a
     * live stream, and for ringtones a phone radio, showing a toast on the first failure. It then
     * hands the item, the playlist folder and the type to SetRingtoneService, whose RINGTONE_SET
     * or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null);
                if (item != null) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without a phone radio.
                    if ( ! hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The activity does no file work itself; the outcome comes back only through
                    // the broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without a phone radio; a missing manager counts as having one, so the ringtone entry
     * stays available then.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types mapped in
     * setSoundWithPermission.
     */
    private String soundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both are
     * accepted and nothing else happens.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Listens for the audio service's local broadcasts between onStart and onStop. Every broadcast
     * is dropped unless the service is playing this screen's playlist, so playback of another
     * playlist does not move this seek bar or redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change rebinds every row so they reflect the new service state;
                // recyclerView is set in onCreate, before this receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent and goes both to the bar
                    // and, formatted by TimeFormatter, to the current-time label.
                    int progress = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A null message leaves the title view untouched; a non-null one is also kept in
                // statusText for recreation.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the chosen repeat and shuffle modes, hand it to the service and rebind the
     * list; LOADED also saves it back, while EXPANDED stops the refresh spinner. NOT_LOADED falls
     * back to expansion from the resource arrays, and ERROR stops the spinner only for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because it compares the service's playlist
                // with the old one: playback moves to the new list only when the service has none
                // or is on this same playlist.
                boolean playNow = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the swap so the new playlist takes the modes from getRepeatMode and
                // getShuffleMode rather than whatever it was loaded with.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio230802_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the arrays; the answer
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio230802_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion starts the refresh spinner, so only its failure needs
                            // to stop it here.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * cacheBound and cacheService are set by cacheConnection; with no cache service the
     * context-menu actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and its serviceRef read, which only works for a
            // binder living in this process.
            cacheService = ((AudioCacheService)(((ServiceBinder)serviceBinder).serviceRef.get()));
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio230802_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the reference to the playlist load task.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Finishes a bind started in onStart or playTrack. The service receives this playlist if it
     * has none or an empty one; if it already holds the same playlist, the activity adopts the
     * service's instance so both share one current index; a service on a different playlist is
     * left alone. Pending autoplay then runs here for the case where the service connects after
     * the playlist was ready, while refreshList covers the opposite order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = ((AudioService)(((ServiceBinder)serviceBinder).serviceRef.get()));
            audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistInUse = audioService.getPlaylist();
                if ((playlistInUse == null) || (playlistInUse.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playlistInUse)) {
                    // Adopting the service's object means index changes made by either side are
                    // seen by both; the adapter is rebound to it.
                    playlist = playlistInUse;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(playlistInUse);
                    }
                }
                // An explicit index wins over the generic request to start from track 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Null until onCreate builds it or a manager broadcast delivers it; most methods check for
     * null before use.
     */
    private Playlist playlist;

    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a full rebuild from the resource arrays. An empty playlist carrying this screen's id,
     * source, modes and class name is placed in the manager's static current-playlist slot, then
     * an EXPAND request passes the ids of the four parallel arrays and the JSON file name and asks
     * for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio230802_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built directly in onCreate.
        pe.id = "Audio230802/playlist_589630_617121_230802";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio230802_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230802_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230802_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230802_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230802_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230802_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillis as its maximum age;
     * the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.action.LOAD", null,
                this, Audio230802_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230802_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks for the JSON file
     * to be written; the SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.action.SAVE", null,
                this, Audio230802_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230802_playlist.json");
        Audio230802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. The index remapping is
        // skipped when the service's playlist matches the activity's playlist field, which the
        // receiver has already pointed at newPlaylist; the playback position is still copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistInUse = audioService.getPlaylist();
            if (playlistInUse != null) {
                Playlist.prepare();
                // A service playlist with a different identity is left untouched: the method
                // returns before setPlaylist, so playback of another list continues.
                if (! playlistInUse.matches(playlist)) {
                    if (! playlistInUse.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or names an item other than the one the service
                    // is playing, that item is looked up in the new list, first by indexOf and
                    // then by its uri. Example: the lookup finds it at 5, so the new playlist's
                    // current index becomes 5; if neither lookup finds it, index stays -1 and is
                    // applied only if isValidIndex accepts it.
                    int index = playlistInUse.getCurrentIndex();
                    if ((index == -1) ||
                            ! AudioItem.areSame(playlistInUse.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The resume point is carried over whether or not the index was remapped.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences under listIndex,
     * or 0 when no row is fully visible (NO_POSITION); refreshList scrolls back to it. commit
     * writes synchronously, so the value is stored before the caller continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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

    /**
     * Reads the repeat mode from the preferences file named after SoundBoardActivity, defaulting
     * to OFF when nothing is stored; the playlist, the service and OFF are consulted in that order
     * only when no preferences object comes back. valueOf throws if the stored name matches no
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode everywhere it is kept, the service, this playlist and the preferences
     * read by getRepeatMode, then shows the toast text if any; the options-menu entries pass null,
     * so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            setToastText(toast);
        }
    }

    /**
     * One Toast reused for mode messages, so a quick series of changes updates the text of a
     * single toast.
     */
    private Toast toast = null;

    private void setToastText(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL on every call; callers use the value to seed the shuffle mode of new
     * playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Yields soundboard_event.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230802_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was found, so the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int index) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * The parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request 50 is the return from the write-settings screen. The result code is not used; access
     * is checked again with canWriteSettings, and when granted with a choice pending the flow
     * continues with the storage check, otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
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
     * Transport buttons. Play hands this playlist to the service and sends its play action with
     * the playlist's current index, while pause and stop only forward their action. Prev and next
     * go to the service when it is playing this playlist, otherwise they move the playlist's own
     * cursor and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) { return; }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // setPlaylist comes before the play intent so the service starts from this list
                // even if it held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio230802");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Example: with the service on this playlist, prev sends the service's previous
            // action; with the service idle or on another list, playlist.previous() moves the
            // local index and notifyDataSetChanged redraws the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * Builds the list, restores saved state and starts getting a playlist. If the manager is not
     * already loading, an expandable playlist is requested from its JSON file with a one-day
     * maximum age; otherwise the playlist is built at once from the four arrays and shown. If the
     * manager is mid-load, for example after recreation, no second request is made: the result
     * arrives later through PlaylistManagerReceiver, and the spinner is restored while an
     * expansion runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio230802_activity_title);

        // The view must exist here: playTrack, the receivers and onContextItemSelected dereference
        // recyclerView without checking.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to AppNames' default index when no source was chosen.
        if (sourceId == -1) {
            sourceId = AppNames.getDefaultIndex(this);
        }

        boolean showInfo = false;

        // Every key read here is written by onSaveInstanceState and must match its spelling
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was running when the old instance went away;
            // showInfo then forces a zero-age playlist load below.
            showInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored error text is shown again at once.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Avoids starting a second load while the manager is still loading, for example when the
        // activity is recreated mid-load.
        if ( ! Audio230802_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230802_track_types,
                    R.array.Audio230802_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long UN_DAY = 24L * 60L * 60L * 1000L;
                long maxAgeMillis = UN_DAY;
                // With the info dialog showing or a fetch pending, the maximum age becomes 0.
                if (showingTrackInfo || showInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable playlists come straight from the four parallel arrays with the
                // same id the expansion path uses; refreshList then attaches them to the adapter
                // and serves any autoplay request if the service is already bound.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio230802/playlist_589630_617121_230802";
                pe = pe.withResources(this,
                        R.array.Audio230802_track_files,
                        R.array.Audio230802_track_titles,
                        R.array.Audio230802_track_descriptions,
                        R.array.Audio230802_track_types);
                pe.source = Playlist.PlaylistSource.MANUAL;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio230802_track_types,
                                R.array.Audio230802_track_files);
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is still
            // running.
            if (Audio230802_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner placed into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Baseline for onPause's rotation check.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists
     * refreshItem is null, so the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshProgress() {
        boolean waiting = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Collapses the action view if present and also cancels any deferred request, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches the playlist to the list, creating the PlaylistAdapter on first use with this
     * activity as click and context-menu listener, or swapping its playlist later, then scrolls to
     * the saved row. If the service is bound it also serves pending autoplay, starting the track
     * only when the service is stopped, or paused on another playlist, so playback already under
     * way is not interrupted. autoPlayIndex is cleared even when nothing was started.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio230802));
        }
        else {
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListPosition; 0 when it was never saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so playingThis is true and
                // the condition is false; the request is dropped rather than replacing the paused
                // track.
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrack(0);
                }
            }
            else {
                // No autoplay request, so nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist's current index, resolves the row through the adapter, and when both the
     * item and the service exist gives the service this playlist and sends the play action with
     * the index. Without a service reference nothing plays. If audioBound is false while the
     * reference exists, as after onStop unbinds, the same play intent is used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so without an adapter
        // nothing plays.
        AudioItem item = ((adapter != null) ? ((PlaylistAdapter) adapter).getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Forces showStatusText to look the title view up again.
                titleView = null;
                if ( ! audioBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Builds share text: the title followed by whichever of album, artist and year exist,
     * comma-separated in parentheses, then the uri if the item is shareable; without a title the
     * uri alone is used. Example: title Roar with album Arena and no artist or year gives "Roar
     * (Arena)". The result is wrapped in the listening_to string, so even a null item yields that
     * string with an empty argument.
     */
    private String formatItemText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                itemText = title;
                if (haveAlbum || haveArtist || haveYear) {
                    itemText += " (";
                    if (haveAlbum) {
                        itemText += album;
                        if (haveArtist) {
                            itemText += ", " + artist;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        itemText += artist;
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }

                if (item.isShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else {
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a stale row, are ignored;
     * otherwise the row plays and an analytics event is logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) { return; }

        playTrack(position);
        final String eventName = getAnalyticsEventName();
        final String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio230802");
    }

    /**
     * The menu item id carries the list position and the group id the action, which
     * onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
     * entry also needs a phone radio, and an invalid position or missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (! playlist.isValidIndex(position))) { return; }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the entry chosen from a row menu: the item id is the position and the group id the
     * action. Groups 1 to 3 pass the write-settings gate and then the storage gate before the
     * sound is set; the other groups share, play, manage cached downloads, pause, stop, rewind or
     * show track info. A case whose preconditions fail breaks out and still returns true, so the
     * event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // -1 marks an entry without a position, which the base class handles.
        if (position == -1) { return super.onContextItemSelected(item); }

        switch (item.getGroupId()) {
            case 1:
                if (canSetRingtone) {
                    // With write-settings access the storage check follows at once; without it the
                    // settings screen is opened first and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(DEFAULT_RINGTONE_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(DEFAULT_RINGTONE_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(DEFAULT_NOTIFICATION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(DEFAULT_NOTIFICATION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(DEFAULT_ALARM_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(DEFAULT_ALARM_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (canShare) {
                    // Share text comes from formatItemText, with the app-name text as fallback
                    // when it is empty.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = formatItemText(audioItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, AppNames.getName(this, sourceId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download then play: the play intent for AudioService is wrapped in a PendingIntent
            // that the cache side receives with the download. It carries the index, player type,
            // playlist id, manager prefix, title and a second PendingIntent that reloads this
            // playlist from its JSON file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // play intents for different rows differ only in extras, which
                        // PendingIntent matching ignores, so a shared code would make them the
                        // same PendingIntent.
                        final int requestCode = RequestCodes.next();
                        // Refers to the same Playlist object, not a copy.
                        Playlist playlistClone = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlistClone != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlistClone.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio230802_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio230802_PlaylistManager.createLoadIntent(this, "Audio230802_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent actionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (actionIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, actionIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        final String eventName = getAnalyticsEventName();
                        final String activityName = getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio230802");
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the case breaks without acting.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row, like a tap on it.
            case 14:
                // fall through
            case 15:
                playTrack(position);
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio230802");
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; on any other row nothing is sent.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playbackStarted =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (playbackStarted) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playbackStarted =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (playbackStarted) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Rewind: the current track is seeked to 0 and its saved progress reset; for another
            // row only the saved progress is reset, which needs the cache service. Rows are
            // redrawn when something changed.
            case 18:
                // play from start
                if ((audioService != null) && (playlist != null)) {
                    boolean playbackStarted =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    boolean changed2 = false;
                    if (playbackStarted) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed2 = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed2 = true;
                    }
                    if (changed2) {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            ((PlaylistAdapter) adapter2).notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            // Track info: showing the progress dialog triggers onPrepareDialog, which starts the
            // fetch for trackInfoItem. Returns true even without a playlist or item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Supplies the layout to the base class's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Fills the track info fields for a stream item from its stream status.
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 streamStatus) {
        // The comparison with TrackInfo2.empty() is by reference, matching the instance callers
        // pass when nothing was fetched.
        String streamInfo;
        if ((streamStatus != null) && (streamStatus != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            // Example: item title Radio and song title Song give Radio, two line breaks, then
            // Song; an empty song title leaves the item title alone.
            trackTitle = (streamStatus.getSongTitle().length() > 0) ?
                    (item.title + newLine + newLine + streamStatus.getSongTitle()) :
                    item.title;
            // A status of 0 reads as offline and any other value as online; current and unique
            // listeners, peak, maximum and bitrate then follow, one per line.
            streamInfo = getString(streamStatus.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            streamInfo +=
                    newLine + getString(R.string.metadata_current_listeners,
                            streamStatus.currentListeners, streamStatus.uniqueListeners);
            streamInfo += newLine + getString(R.string.metadata_peak_listeners, streamStatus.peakListeners);
            streamInfo += newLine + getString(R.string.metadata_max_listeners, streamStatus.maxListeners);
            streamInfo += newLine + getString(R.string.metadata_bitrate, streamStatus.bitrate);
        }
        else {
            trackTitle = item.title;
            streamInfo = "";
        }
        // The stream summary goes into trackShoutcast; artist, album and year are emptied so
        // onPrepareDialog hides their sections.
        trackShoutcast = streamInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a stream fetch. Clearing trackInfoTask and trackInfoItem turns the progress dialog's
     * cancel listener into a plain dismiss, and the dialog work is posted to the handler so it
     * runs on the main thread whichever thread delivers the callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 androidTrackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillStreamTrackInfo(item, androidTrackInfo);
                    infoScrollY = 0; // start at the top
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState, then writes it to the title view if
     * one is found.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in infoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll, and both its OK button and its
     * cancel clear showingTrackInfo. The progress dialog is indeterminate; cancelling it cancels
     * the running fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
            case PROGRESS_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every display of a managed dialog, including the redisplay after recreation. For
     * the info dialog it fills each section from the track* fields, hiding heading, line and text
     * with GONE when the value is empty. For the progress dialog it starts the fetch for
     * trackInfoItem, so a trackInfoItem restored in onCreate resumes its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = (trackTitle != null) && (trackTitle.length() > 0) ?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }

                    View artistH = infoView.findViewById(R.id.artist_heading);
                    View artistL = infoView.findViewById(R.id.artist_line);
                    TextView artistV = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistH != null) {
                            artistH.setVisibility(View.VISIBLE);
                        }
                        if (artistL != null) {
                            artistL.setVisibility(View.VISIBLE);
                        }
                        if (artistV != null) {
                            artistV.setText(trackArtist);
                            artistV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistH != null) {
                            artistH.setVisibility(View.GONE);
                        }
                        if (artistL != null) {
                            artistL.setVisibility(View.GONE);
                        }
                        if (artistV != null) {
                            artistV.setVisibility(View.GONE);
                        }
                    }
                    View albumH = infoView.findViewById(R.id.album_heading);
                    View albumL = infoView.findViewById(R.id.album_line);
                    TextView albumV = (TextView) infoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumH != null) {
                            albumH.setVisibility(View.VISIBLE);
                        }
                        if (albumL != null) {
                            albumL.setVisibility(View.VISIBLE);
                        }
                        if (albumV != null) {
                            albumV.setText(trackAlbum);
                            albumV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumH != null) {
                            albumH.setVisibility(View.GONE);
                        }
                        if (albumL != null) {
                            albumL.setVisibility(View.GONE);
                        }
                        if (albumV != null) {
                            albumV.setVisibility(View.GONE);
                        }
                    }
                    View yearH = infoView.findViewById(R.id.year_heading);
                    View yearL = infoView.findViewById(R.id.year_line);
                    TextView yearV = (TextView) infoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearH != null) {
                            yearH.setVisibility(View.VISIBLE);
                        }
                        if (yearL != null) {
                            yearL.setVisibility(View.VISIBLE);
                        }
                        if (yearV != null) {
                            yearV.setText(trackYear);
                            yearV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearH != null) {
                            yearH.setVisibility(View.GONE);
                        }
                        if (yearL != null) {
                            yearL.setVisibility(View.GONE);
                        }
                        if (yearV != null) {
                            yearV.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastH = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastL = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastV = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastH != null) {
                            shoutcastH.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastL != null) {
                            shoutcastL.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastV != null) {
                            shoutcastV.setText(trackShoutcast);
                            shoutcastV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastH != null) {
                            shoutcastH.setVisibility(View.GONE);
                        }
                        if (shoutcastL != null) {
                            shoutcastL.setVisibility(View.GONE);
                        }
                        if (shoutcastV != null) {
                            shoutcastV.setVisibility(View.GONE);
                        }
                    }
                    View descH = infoView.findViewById(R.id.description_heading);
                    View descL = infoView.findViewById(R.id.description_line);
                    TextView descV = (TextView) infoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descH != null) {
                            descH.setVisibility(View.VISIBLE);
                        }
                        if (descL != null) {
                            descL.setVisibility(View.VISIBLE);
                        }
                        if (descV != null) {
                            descV.setText(trackDescription);
                            descV.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the dialog has been laid out;
                            // earlier the view has no measured content to scroll.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descH != null) {
                            descH.setVisibility(View.GONE);
                        }
                        if (descL != null) {
                            descL.setVisibility(View.GONE);
                        }
                        if (descV != null) {
                            descV.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams are queried with StreamInfoTask2 unless their url equals lastHtml,
                // in which case empty info is shown at once without a query.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoCallback cb2 = new TrackInfoCallback(this, item);
                        StreamInfoTask2 streamTask2 = new StreamInfoTask2(cb2);
                        trackInfoTask = streamTask2;
                        streamTask2.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    AssetInfoCallback cb = new AssetInfoCallback(this, item);
                    // Bundled assets are opened as a file descriptor, with the playlist folder
                    // prefixed when non-empty. Example: folder sounds and uri a.mp3 open
                    // sounds/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && ! "".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the fetch state is cleared and an error alert is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other non-stream items are read by StreamInfoTask but reported through
                        // the same AssetInfoCallback.
                        StreamInfoTask streamTask = new StreamInfoTask(cb);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no item to inspect, the progress dialog is replaced by the no-valid-tracks
                // alert.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * Share becomes an always-visible action only when showShareAction is set and is removed
     * otherwise. The refresh item stays only when needRefreshAction is set and is remembered in
     * refreshItem, and a deferred spinner request is replayed now that the item exists.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the repeat submenu entry matching the stored mode each time the menu is shown, with
     * OFF as the default selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedID = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        selectedID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(selectedID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and re-expands the playlist from the arrays. The repeat
     * entries apply only with a playlist and change the mode without a toast. Share prefers the
     * service's now-playing text and shareable uri while it is active, then the current playlist
     * item, then the app-name text. Stop forwards the stop action, and unhandled ids go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                if (true) {
                    saveListPosition();
                    expandPlaylist();
                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Refresh", "Audio230802");
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (true) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.shuffle_mode_off:
                if (true) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = null;
                    setRepeatMode(newMode, toastText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = null;
                    setRepeatMode(newMode, toastText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    String toastText = null;
                    setRepeatMode(newMode, toastText);
                    handled = true;
                }
                break;
            case R.id.share:
                if (true) {
                    String itemText = "";
                    if ((audioService != null) && audioService.isActive()) {
                        String currentTitle = audioService.getNowPlayingText();
                        // The now-playing text is skipped when it equals the no_track placeholder
                        // string.
                        if ((currentTitle != null) &&
                                (currentTitle.length() > 0) &&
                                ! currentTitle.equals(getString(R.string.no_track))) {
                            itemText += getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isShareable()) {
                                if (itemText.length() > 0) {
                                    itemText += " ";
                                }
                                itemText += currentItem.uri;
                            }
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        itemText += formatItemText(playlist.getCurrentItem());
                    }
                    if (itemText.length() == 0) {
                        itemText = getString(R.string.listening_to, AppNames.getName(this, sourceId));
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (true) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item) || false;
    }

    /**
     * Answer to a storage permission request. A grant sets the chosen sound for pendingPosition; a
     * denial, or an empty result array from an interrupted request, does nothing. The pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DEFAULT_RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case DEFAULT_NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case DEFAULT_ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch in progress, the dialog texts, the spinner and menu flags and the status
     * text. The info dialog's scroll is read live from its scroll view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last recorded status: EXPANDED triggers a new expansion and SAVED a reload of the
     * file with a one-day maximum age, while other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230802_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long UN_DAY = 24L * 60L * 60L * 1000L;
                long maxAgeMillis = UN_DAY;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the screen is left while playing. When the display rotation differs from
     * the one seen in onCreate the stop is skipped, so a rotation keeps playback going:
     * lastRotation 0 against current 1 keeps playing, 0 against 0 sends the stop action. The list
     * position is saved and retainingInstance cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ((audioService != null) && audioService.isPlaying()) {
            WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stops playback unless the instance is being recreated for a configuration change, cancels
     * any track info fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && ! retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user leaves by choice, for example with the Home key; playback stops unless
     * the activity is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && ! retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Binds the audio service through SoundboardService's START action with BIND_AUTO_CREATE,
     * which creates the service if needed, unless a bind is already done or pending, then
     * registers the three local receivers. Each receiver is registered only while its field is
     * null and onStop nulls them, so registrations do not pile up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds, unregisters the receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio230802_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a back press or
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null value different from lastHtml; null gives false, so an item without a
     * uri gets empty info instead of a query.
     */
    private boolean differsFromLastHtml(String html) {
        return ((html != null) && ! html.equals(lastHtml));
    }

    /**
     * False without a bound cache service or a non-empty name; otherwise asks the service for the
     * full path and checks that the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Static nested class, so it holds only what it is given: the activity and the item being
     * inspected.
     */
    private static class TrackInfoCallback implements StreamInfoTask2.DownloadListener {
        private final Audio230802 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio230802 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null result is replaced with the empty instance, which fillStreamTrackInfo recognises
         * by reference; results that arrive after the fetch was cancelled, when trackInfoItem is
         * null, are dropped.
         */
        @Override
        public void onTrackInfo(TrackInfo2 result) {
            if (result == null) {
                result = TrackInfo2.empty();
            }
            if (activity.trackInfoItem != null) {
                activity.showTrackInfo(item, result);
            }
        }

        @Override
        public void onError(String url, int errorCode) {
            // Only -3 and -1 keep the url, so that stream is not queried again.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastHtml = url;
            }
        }
    }

    /**
     * Reports asset or file metadata. It checks trackInfoItem for cancellation, clears the fetch
     * state and posts to the handler, where the fetched artist, album and year replace the item's
     * own values unless the result is null; trackShoutcast is emptied so that section stays
     * hidden.
     */
    private static class AssetInfoCallback implements TrackInfoListener {
        private final Audio230802 activity;
        private final AudioItem item;

        AssetInfoCallback(Audio230802 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            if (activity.trackInfoItem == null) {
                return;
            }
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(PROGRESS_DIALOG_ID);
                        activity.trackTitle = item.title;
                        activity.trackArtist = (result != null) ? result.artist : item.artist;
                        activity.trackAlbum = (result != null) ? result.album : item.album;
                        activity.trackYear = (result != null) ? result.year : item.year;
                        activity.trackShoutcast = "";
                        activity.trackDescription = item.description;
                        activity.infoScrollY = 0; // start at the top
                        activity.showingTrackInfo = true;
                        activity.showDialog(INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Replaces the progress dialog with an alert naming the uri that could not be opened.
     */
    private class AssetErrorRunnable implements Runnable {
        private Audio230802 activity;
        private AudioItem item;
        public AssetErrorRunnable(Audio230802 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        public void run() {
            activity.removeDialog(PROGRESS_DIALOG_ID);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this.activity);
            alertBuilder
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(this.activity.getString(R.string.error_unable_to_load_file, item.uri))
                    .create()
                    .show();
        }
    };

    /**
     * Replaces the progress dialog with an alert saying the device holds no valid tracks.
     */
    private class NoTrackRunnable implements Runnable {
        private Audio230802 activity;
        public NoTrackRunnable(Audio230802 activity) {
            this.activity = activity;
        }
        public void run() {
            activity.removeDialog(PROGRESS_DIALOG_ID);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
            alertBuilder
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(activity.getString(R.string.your_device_does_not_contain_any_valid_tracks))
                    .create()
                    .show();
        }
    };

    /**
     * Reconciles the cache service's entries with this playlist on a background thread; owner must
     * be assigned before execute. Saved entries whose file is not reachable become unsaved, and
     * downloaded but unsaved entries become saved or reset to NONE. With the audio service bound
     * it also requeues queued downloads when online, marks other PLAYING or STREAMING entries
     * STOPPED and marks the service's current item PLAYING, STREAMING or PAUSED. The Boolean
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio230802 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // comparison item for isSameAs.
                    AudioItem serviceItem = (playing ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    changes = false;
                    // The loop checks isCancelled, so onStop's cancel ends it between items.
                    for (int k = 0; (k < size) && !isCancelled(); k++) {
                        AudioItem item = owner.playlist.getItem(k);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlaying = item.isSameAs(serviceItem);
                            if (owner.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                                if (cacheItem.saved) {
                                    // Reachability needs Wi-Fi as well as the file: with wifi
                                    // false the result is false, so the saved entry is marked
                                    // unsaved even if its file exists.
                                    boolean fileReachable = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (!fileReachable) {
                                        owner.cacheService.setItemSaved(path, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileReachable = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (fileReachable) {
                                        owner.cacheService.setItemSaved(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the item the service is actually playing from this
                                    // playlist may stay PLAYING or STREAMING.
                                    boolean same = playing && isPlaying;
                                    if (!same) {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: PLAYING or STREAMING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playing && isPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.cacheService.setItemStatus(path, state);
                                    changes = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded reconciliation runs.
                    int size = owner.playlist.size();
                    changes = false;
                    for (int k = 0; (k < size) && !isCancelled(); k++) {
                        AudioItem item = owner.playlist.getItem(k);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                                if (cacheItem.saved) {
                                    boolean fileReachable = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (!fileReachable) {
                                        owner.cacheService.setItemSaved(path, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileReachable = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (fileReachable) {
                                        owner.cacheService.setItemSaved(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean changes = (Boolean)param;
            if (!isCancelled() && changes) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
