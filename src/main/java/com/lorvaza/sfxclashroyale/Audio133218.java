/*
 * Shows a list of sound tracks that the user can play through a bound audio service, set as a
 * ringtone, notification or alarm sound, share, download to a cache, or query for track details.
 * On creation the playlist is either built directly from resource arrays, or requested from the
 * playlist manager service, whose broadcasts install it, hand it to the audio service and refresh
 * the list adapter. onStart binds the audio service and registers local receivers, and onStop
 * undoes both. Setting a sound passes through write-settings and storage-permission steps, with
 * the request kept in pending fields until the result arrives. Track details are fetched by a
 * background task behind a progress dialog and then shown in a managed dialog whose text survives
 * recreation.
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
import android.graphics.Color;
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
 * Activity for one soundboard screen. It handles the transport buttons as a click listener, and it
 * receives row clicks and long-press menu creation from PlaylistAdapter through the two adapter
 * listener interfaces.
 */
public class Audio133218 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sInitialized = true;
    /**
     * Created in onCreate; it restores the saved scroll row in refreshAdapter and supplies the
     * first fully visible row in saveListIndex.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy. Binding is
     * asynchronous, so every use checks it for null first; until the connection arrives, playback
     * requests are dropped or deferred through the autoplay fields.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled only when cacheServiceConnection connects. Context-menu actions fall back to sending
     * intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it and clears
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader pendingAdPlaylist;
    /**
     * True between onServiceConnected and unbinding or disconnection; onStop unbinds only when
     * this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but has not yet connected. Together with serviceBound, it
     * stops onStart from binding a second time; onStop resets both so the next onStart binds
     * again.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    /**
     * The last error or status shown in the track title view, kept so that onSaveInstanceState can
     * carry it across recreation.
     */
    private String statusText;
    private TextView timeCurrentView;
    /**
     * Holds the requested sound kind while a permission is pending: 1 ringtone, 2 notification, 3
     * alarm, -1 for none. The same value serves as the storage-permission request code, so it must
     * match the cases in onRequestPermissionsResult.
     */
    private int pendingPermissionType = -1;
    /**
     * List row for which the pending ringtone, notification or alarm request was made, or -1 when
     * nothing is pending.
     */
    private int pendingPermissionPosition = -1;
    /**
     * These flags decide which long-press menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar button; otherwise it
     * removes the item from the menu.
     */
    private boolean shareActionVisible = false;
    /**
     * Flipped on each blink tick to alternate the visibility of the current-time view.
     */
    private boolean timeVisible = false;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Stores type and position first, because the dialog and the permission callbacks run later
     * and read them back from the fields. With storage access already granted, it maps the menu
     * type to the RingtoneManager constant and starts the work at once.
     */
    private void setRingtoneOrAlarmWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first and
            // the actual permission request is sent only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio133218.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // showConfirmDialog passes this same listener to both buttons,
                                    // so Cancel arrives here with BUTTON_NEGATIVE and clears the
                                    // pending request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly, again using the
                // sound type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps menu types to RingtoneManager constants: 1 goes to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM (4). getRingtoneTypeName throws for any
            // value outside those three.
            switch (type) {
                case 1: // ringtone
                    setRingtoneOrAlarm(position, 1);
                    break;
                case 2: // notification
                    setRingtoneOrAlarm(position, 2);
                    break;
                case 3: // alarm
                    setRingtoneOrAlarm(position, 4);
                    break;
            }
            // The request finished synchronously, so the pending state is cleared to stop
            // onActivityResult from replaying it.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Used on API 23 and later, when the app may not change system settings. After the user
     * confirms, the system write-settings screen opens with request code 50, and onActivityResult
     * then retries the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI makes the settings screen open on this
                                // application's own entry rather than on the general list.
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it accepts. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver. For example, onRestart passes 86400000 ms, which is one
     * day.
     */
    private void ensurePlaylistLoaded(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.action.LOAD", null,
                this, Audio133218_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133218_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private int lastRequestedPosition = -536870913;

    private int lastKnownPosition = -536870913;

    /**
     * The playlist this screen shows. It is null until it is built in onCreate or delivered by the
     * manager, so most callers check it for null.
     */
    private Playlist playlist;

    /**
     * When set with no explicit track index, refreshAdapter or onServiceConnected starts track 0
     * once both the playlist and the service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * -1 until onCreate resolves the default index through AppNames. The share actions use it for
     * fallback text that carries the application name.
     */
    int appLabelResId = -1;

    /**
     * Reads the repeat mode saved under the SoundBoardActivity preferences, defaulting to OFF when
     * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode constant name. The fallback chain of playlist, then service, then OFF is used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String repeatModeName = sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * The local is set to SEQUENTIAL, so the fallback chain below runs only when that local is
     * null, and the method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // shuffle mode is always sequential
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
     * Applies the mode to the service and to the current playlist, saves it to preferences with a
     * synchronous commit so later getRepeatMode calls see it, and shows the message in a toast
     * when it is non-empty. The options menu passes null and so shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps on the repeat indicator replace its text instead
            // of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected and refreshAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the audio service once it binds. It gives the service this playlist if the service
     * has none, or adopts the service's own copy when both describe the same playlist, and then
     * runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service object itself, so this cast works only
            // for a service running in the same process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // check whether there's something playing already
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this playlist with autoplay off and
                // stays idle until the user picks a track.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // if it is the same as ours, replace with ours
                    // the current song should continue playing
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Keeping the service's instance preserves its current index and playback
                        // state, and the adapter is switched to it so the highlighted row matches.
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit index wins over the generic autoplay flag; both are cleared so the
                // autoplay runs only once.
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

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it selects the shared cache file and folds this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            // selectCache must run before mergeAndDelete, so the entries from
            // Audio133218_cache.dat are merged into the shared audio_cache.dat.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio133218_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears the pending ad playlist on disconnect.
            pendingAdPlaylist = null;
        }
    };

    // toggles the visibility of the current time view
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick sets visibility from timeVisible and then inverts it. Starting with
        // timeVisible false, the ticks go hide, show, hide, and so on, which makes the time text
        // blink.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service for its position, writes it to the seek bar and time text, and posts
     * itself again after 1000 ms only while the service is playing. Once playback pauses or stops,
     * the polling ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service returns -1 when it has no position; the bar receives -1 and the
                    // label shows "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * Reacts to broadcasts from the audio service. All of them are ignored unless the service is
     * playing this activity's playlist, so another screen's playback does not move this screen's
     * seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int trackOffset = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so the adapter can update each row's play or
                // pause look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily, because onStop sets the field to null.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The extra defaults to 0 when missing, which moves the bar to the start and
                    // shows 0:00.
                    int seekPos = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrentText(TimeFormatter.format(seekPos));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title text through setStatusText,
                // which also keeps it for instance-state saving.
                String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service, and
     * unregistered in onStop.
     */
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
     * Runs on a background thread and brings cache records in line with the playlist and with what
     * the audio service is playing. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            if (playlist != null && audioCacheService != null) {
                // The flag named isConnected holds the Wi-Fi result and gates keeping files saved,
                // while allowDownloading holds general connectivity and gates queued downloads.
                boolean isConnected = NetworkState.isWifi();
                boolean allowDownloading = NetworkState.isConnected();
                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // comparison item, so isSameAs below compares each track against that empty
                    // item.
                    AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The cancellation check in the loop condition lets onStop's cancel(true) end
                    // a long playlist early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while Wi-Fi is up and its
                                    // file is still in the cache folder; otherwise it is marked
                                    // unsaved.
                                    if (!(isConnected && cachedFileExists(cacheItem.fileName))) {
                                        // auto-unpin this item, due to absence of internet or file
                                        audioCacheService.setItemSaved(fileUri, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet saved becomes saved when
                                    // its file exists on Wi-Fi; otherwise its state drops back to
                                    // NONE.
                                    if (isConnected && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(fileUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Entries still QUEUED are sent to the download queue again when
                                // the network is up, but only for cacheable tracks that are not
                                // live streams.
                                if (allowDownloading && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsCurrent || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not on is reset to STOPPED.
                                    audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service reaches continue, which leaves
                            // the change flag untouched.
                            if (playlistIsCurrent && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the saved and downloaded states are
                    // reconciled, and no play state is written.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.saved) {
                                    if (isConnected && cachedFileExists(cacheItem.fileName)) {
                                        // A saved file that is still valid needs no change, so
                                        // continue skips setting anythingChanged.
                                        continue;
                                    }
                                    audioCacheService.setItemSaved(fileUri, false);
                                } else {
                                    // Entries that are neither saved nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(fileUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService2 = audioCacheService;
            }
            return new Boolean(anythingChanged);
        }

        @Override
        protected void onCancelled() {
            ;
        }

        @Override
        protected void onPostExecute(final Object result) {
            Boolean anythingChanged = (Boolean)result;
            if (!isCancelled() && anythingChanged.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise it
     * checks the file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Toolbar colour from the palette swatch. White swatches are skipped, so the previous colour
     * is kept.
     */
    private int toolbarColor;

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one and is passed on to the service; a missing one triggers expansion from resources; an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one this screen held until now. It is true when the service
                // has no playlist or is on that one.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        // either the one we're playing, or no playlist is set
                        isPlaying = true;
                    }
                }
                // The modes are read before replacing the playlist, so the values from preferences
                // override whatever the saved file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist keeps the service on its current track. Saving then
                    // writes the playlist with the overriding modes back to the file.
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying can be true only when audioService was non-null, so this
                        // dereference follows from that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist, so we need to expand one
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, without a save here, because expandPlaylist
                // asked the manager to save after expanding.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        // either the one we're playing, or no playlist is set
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion has finished, so the refresh progress view is collapsed.
                hideRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; valueOf throws on any other
                // text. Only ERROR_EXPANDING has a visible effect, which is stopping the refresh
                // progress.
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Both callers set the playlist field to loadedPlaylist before calling, so the matches
        // test below compares the service's playlist with the freshly loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match, a playlist that is not the same one is
                // left untouched and the service keeps it.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // look for the track that is currently playing, and
                    // locate it in the loaded playlist, so we keep playing
                    // that track.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is looked up in the loaded list,
                    // first as the same item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            // if we did not find the actual play item, find one with
                            // the same source
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range is not applied, so the loaded playlist
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carrying the service's playback position over lets the resumed track continue
                // from where it was.
                loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist later. It then scrolls to the row saved by saveListIndex and runs any pending
     * autoplay. For example, with autoPlayTrackIndex 3 and the service stopped, track 3 plays and
     * the index is reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio133218));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, so the "listIndex" key here is the same one
        // saveListIndex writes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts this playlist while it is playing or paused; it only
                // starts when the service is stopped or paused on another playlist. The index is
                // consumed in either case.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !samePlaylist))) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns and autoPlayPending keeps its value.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Toast toast = null;

    /**
     * Saves the first fully visible row so refreshAdapter can scroll back to it. When no row is
     * fully visible, RecyclerView.NO_POSITION (-1) is stored as 0. onPause and the refresh action
     * call it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is found lazily and cached, because layout lookups can fail before content exists;
     * a missing view is silently skipped.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True while the track-info dialog is open. It is saved in instance state, and onCreate uses
     * it to request a playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The inflated track-info layout. onCreateDialog sets it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same as this one. The button and broadcast handlers use it to decide between commanding the
     * service and moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        } else if (playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The running details task. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it when details arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These fields hold the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored so an open
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, and a restored
     * non-null value makes onCreate ask for an immediate playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URL of the last stream whose details lookup failed with error code -1 or -3. It is volatile
     * because the task listener writes it and other code reads it.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is built by the manager service rather than directly. It decides the
     * loading path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and kept in instance state.
     */
    private boolean needRefreshAction;

    /**
     * True when html is non-null and differs from the last failed URL. For example, with
     * lastBadHtml "u1", the input "u1" gives false and the stream is not queried again, while "u2"
     * gives true.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Stores the text for instance-state saving and shows it in the track title view, looking that
     * view up again if it was cleared.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Builds the share sentence for one item and formats it into the listening_to string. For
     * example, title "Horn", artist "Ann" and album "Live" give "Horn (Ann, Live)"; a shareable
     * item then gets a space and its URI appended. Without a title, the URI alone is used, and a
     * null item formats an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives fetched details from a task listener and posts the dialog work to mainHandler, so
     * the views are changed on the thread that created the handler. It clears the task references
     * first, so a later cancel does not act on a finished task.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(PROGRESS_DIALOG) builds a fresh one and onPrepareDialog starts a
                    // new fetch.
                    removeDialog(Audio133218.PROGRESS_DIALOG);
                    String shoutcastInfo = "";

                    // TrackInfo2.empty() is compared by reference; when the lookup returns that
                    // object, only the item's own title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio133218.TRACK_INFO_DIALOG);
                    // Calls isNewBadHtml with the item's URI.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK and Cancel dialog. Both buttons go to the same click listener, so callers tell
     * them apart by the which argument; Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Ids for the legacy managed-dialog calls (showDialog, onCreateDialog, onPrepareDialog,
     * removeDialog).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Sends the item at position to SetRingtoneService once the checks pass; type must be a
     * RingtoneManager constant (1, 2 or 4). The checks, each ending with a long toast, are:
     * external storage mounted, a valid row, not a live stream, and telephony present for
     * ringtones.
     */
    private void setRingtoneOrAlarm(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName turns the type into the word shown in the message, and throws
            // for any other type.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without telephony cannot use a ringtone, but it may still set
                // notification and alarm sounds.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The playlist folder goes with the item so the service can locate the audio file.
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name for one of the three RingtoneManager types, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {

        int stringResId = 0;

        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(stringResId);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * created yet, it records that the progress should start in onCreateOptionsMenu; that flag is
     * also saved in instance state.
     */
    private void updateRefreshAction() {
        boolean startProgressLazily = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressLazily = false;
        }
        startProgressWhenReady = startProgressLazily;
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Collapses the progress view and clears the deferred request, so a later menu creation does
     * not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Makes position the current index, gives the service this playlist with autoplay off, and
     * sends the play action with the track index. If the service is not bound yet, the same intent
     * is also used to bind. recyclerView must already exist, since its adapter supplies the item.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped, so the next setStatusText looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133218");
    }

    /**
     * Dispatches the transport buttons. Play, pause and stop go to the service as intents;
     * previous and next go to the service only while it is playing this playlist, and otherwise
     * just move the local cursor and redraw. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // Play resumes from the playlist's current index, or index 0 when there is
                        // no playlist.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133218");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Works out the opposite shuffle mode and the matching message.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id names the action: 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                // A null item at a valid index gets a generic header, but the actions are still
                // offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                // groupId, itemId, order, title
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23 the
     * user's switch in system settings decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }
        return writeSettingsAllowed;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Acts on a long-press choice, taking the row from the item id and the action from the group
     * id. Every group listed in the switch returns true, even when its checks fail; only unknown
     * groups and item id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Write-settings access is checked first, then storage access inside
                        // setRingtoneOrAlarmWithPermission, so the user may see two prompts in
                        // turn.
                        if (canWriteSettings()) {
                            setRingtoneOrAlarmWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrAlarmWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrAlarmWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningToText = getListeningToText(audioItem);
                                // Falls back to a sentence naming the application when the built
                                // text is empty.
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to,
                                            AppNames.getName(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // matching details task for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isShoutCast = audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The play intent and the reload intent each get their own request
                            // code, so the system does not treat the two PendingIntents as one and
                            // overwrite their extras.
                            int playTrackPendingIntentRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // This play intent is built before the download starts; the cache
                            // service fires it to play the track once the file is ready, with the
                            // playlist id and the manager prefix identifying the list.
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio133218_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                            }
                            // The load intent is passed along too, so the playlist can be reloaded
                            // from Audio133218_playlist.json when the play intent fires.
                            Intent loadPlaylistIntent = Audio133218_PlaylistManager.createLoadIntent(this,
                                    "Audio133218_playlist.json");
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    playTrackPendingIntentRequestCode, intent, 0);

                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // goes to AudioCacheService as a DOWNLOAD intent carrying the same
                                // URI and autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio133218");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Queues a download without autoplay, either through the bound service or through
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is accepted but
                // does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133218");
                    return true;
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track, so choosing them on another row changes nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Restarting the current track seeks the service to 0 and resets its saved cache
                // progress. For any other row, only the saved progress is reset, which needs a
                // bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
                // Deletes the cached copy through the bound service, or by sending a DELETE intent
                // to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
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
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags. A refresh that started before the menu existed has its progress view expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // This makes the menu item show up as a separate button.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // show Refresh option only for playlists that can be refreshed
        if (needRefreshAction) {
            // The item is kept so updateRefreshAction and hideRefreshAction can expand and
            // collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Puts the check mark in the repeat submenu on the entry matching the stored repeat mode,
     * which is repeat_mode_off for OFF and any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar choices. Repeat items need a playlist and otherwise go to the
     * superclass; the shuffle items go to the superclass. Refresh saves the scroll row and expands
     * the playlist from resources again. Share builds its text from the service's now-playing data
     * while the service is active, and otherwise from the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // resourceId is not a constant
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133218");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppNames.getName(this, appLabelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that builds the activity, so
     * posted dialog work runs there.
     */
    private Handler mainHandler = new Handler();

    /**
     * The manager saves whatever playlist is set as its current one, so setCurrentPlaylist must
     * come before startService. The result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.action.SAVE", null,
                this, Audio133218_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133218_playlist.json");
        Audio133218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays (files, titles, descriptions
     * and types). A shell carrying only the id, source, modes and class name is set as the
     * manager's current playlist first; the manager fills in the tracks, saves the file and
     * broadcasts PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio133218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the one used in onCreate for the directly built playlist.
        expander.id = "Audio133218/playlist_589630_617121_133218";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio133218_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133218_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133218_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133218_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133218_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133218_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Loads the banner into contentAdLayout once the base class signals that delayed ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback only for a real destroy, not when the activity is being recreated with a
     * retained instance. It then cancels any running details task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Rotation read in onCreate, or -1 before then. onPause compares it with the current rotation.
     */
    private int displayRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when the rotation still equals the one seen at creation, so leaving the
        // screen silences it. Example: created at rotation 0 and turned to rotation 1, onPause
        // sees 1 against 0 and playback continues through the recreation.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // If the display rotated, don't stop, else stop.
                Display display = ((WindowManager)
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int orientation = display.getRotation();
                    if (displayRotation == orientation) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListIndex();

        // Cleared here so that a later destroy which is not a configuration change stops playback
        // again.
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If access is now granted, the stored
        // request is replayed, which moves on to the storage-permission check; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    setRingtoneOrAlarmWithPermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed in setRingtoneOrAlarmWithPermission, and
     * each maps to its RingtoneManager value (1, 2, 4). The pending fields are cleared after every
     * result, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * On return to the screen with an expandable playlist, ads are refreshed and the manager's
     * recorded status is checked. EXPANDED starts a new expansion, and SAVED loads the saved file
     * when it is at most one day (86400000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio133218_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                ensurePlaylistLoaded(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The parent screen class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * White swatches are ignored, so the toolbar colour is only replaced by a non-white value.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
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
     * Builds the two managed dialogs. The track-info dialog inflates its layout once and keeps it
     * in trackInfoView for onPrepareDialog; OK or cancel clears showingTrackInfo. The progress
     * dialog's cancel stops the running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                final View trackInfoLayout = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = trackInfoLayout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo =  false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog makes the next showDialog(PROGRESS_DIALOG) build a new
                            // dialog and prepare it again, which starts a new fetch.
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the track-info dialog it fills the title and turns each of the
     * artist, album, year, stream and description sections on or off; each section is shown only
     * when its text is non-empty. For the progress dialog it starts the details fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            View view = trackInfoView;
            if (showingTrackInfo && view != null) {
                TextView textView = (TextView)view.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    if (text != null && text.length() > 0) {
                    } else {
                        // An empty or null title is shown as the track_has_no_title string.
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View sectionHeading = view.findViewById(R.id.artist_heading);
                View sectionLine = view.findViewById(R.id.artist_line);
                TextView sectionText = (TextView)view.findViewById(R.id.artist_text);
                String text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(text);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }


                sectionHeading = view.findViewById(R.id.album_heading);
                sectionLine = view.findViewById(R.id.album_line);
                sectionText = (TextView)view.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(text);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = view.findViewById(R.id.year_heading);
                sectionLine = view.findViewById(R.id.year_line);
                sectionText = (TextView)view.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(text);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = view.findViewById(R.id.shoutcast_heading);
                sectionLine = view.findViewById(R.id.shoutcast_line);
                sectionText = (TextView)view.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(text);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = view.findViewById(R.id.description_heading);
                sectionLine = view.findViewById(R.id.description_line);
                sectionText = (TextView)view.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(text);
                        sectionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState; showTrackInfo sets the offset to 0 for fresh
                        // results.
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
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
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Chooses the lookup. A live stream uses StreamInfoTask2 unless its URI is the last
            // one that failed, in which case empty details are shown at once. Other items use an
            // asset reader or a stream reader, both reporting through
            // Audio133218TrackInfoListener.
            AudioItem getTrackInfo = gettingTrackInfoItem;
            if (getTrackInfo != null) {
                boolean isStream = getTrackInfo.type.isLiveStream();
                if (isStream) {
                    if (isNewBadHtml(getTrackInfo.uri)) {
                        gettingTrackInfoItem = getTrackInfo;
                        final AudioItem audioItem = getTrackInfo;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Error codes -1 and -3 record the URL, so isNewBadHtml stops
                                // further lookups of the same stream.
                                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(getTrackInfo.uri);
                    } else {
                        showTrackInfo(getTrackInfo, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = getTrackInfo;
                    final AudioItem audioItem = getTrackInfo;
                    TrackInfoListener listener = new Audio133218TrackInfoListener(this, audioItem);
                    if (getTrackInfo.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String audioUri = getTrackInfo.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the item URI. For
                            // example, folder "sfx" and URI "a.mp3" give "sfx/a.mp3", and an empty
                            // or missing folder gives "a.mp3".
                            if (path == null || "".equals(path)) {
                                path = audioUri;
                            } else {
                                path = path + "/" + audioUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null) {
                                final AudioItem audioItem2 = getTrackInfo;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(audioItem2, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(getTrackInfo.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a later message, after
                // it has been shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // remove the progress dialog if track is null
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133218_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change, so that onDestroy and onUserLeaveHint leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The key "LastBad7Html" has to
     * match the key read in onCreate, and the scroll offset is saved only while the track-info
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere applies
        // once the user returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service, so we can interact with it later.
        if (!serviceBound && !serviceStartRequested) {
            // Binding with BIND_AUTO_CREATE creates SoundboardService when needed; the audio
            // reference arrives later in audioServiceConnection.
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered through LocalBroadcastManager, so only broadcasts sent
        // inside this process reach them. broadcastManager is set in onCreate, which runs before
        // onStart.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio133218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels cache syncing, unbinds and resets both bind flags so the next onStart binds again,
     * unregisters the receivers, drops cached views and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio133218_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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
     * Pressing Home or switching apps stops playback, unless a configuration change is retaining
     * the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, seek bar, time, title and ad
        // container views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, and reads the autoplay index
     * from the launching intent. It then chooses how to get the playlist. An expandable playlist
     * is requested from the manager; any other is built directly from the resource arrays. If the
     * manager is already loading, only the refresh flags and progress are restored. The display
     * rotation is recorded last, for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio133218_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppNames.getDefaultIndex(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // These values were written by onSaveInstanceState; a restored fetch item makes
            // getTrackInfo true, which forces a fresh playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                getTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is off; only the explicit index from the intent can start playback
        // by itself.
        autoPlayPending = false;

        if (!Audio133218_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio133218_track_types,
                    R.array.Audio133218_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero age is requested while details are shown or being fetched; otherwise 1000
                // * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                long expiration = (this.showingTrackInfo || getTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                ensurePlaylistLoaded(expiration);
            } else {
                // For a playlist that cannot be expanded, tracks come straight from the four
                // resource arrays with the same id as expandPlaylist, and the list shows at once
                // with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio133218/playlist_589630_617121_133218";
                expander = expander.withResources(this, R.array.Audio133218_track_files,
                        R.array.Audio133218_track_titles, R.array.Audio133218_track_descriptions,
                        R.array.Audio133218_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The playlist is already being loaded. A fresh start works out whether it is
            // expandable, and a restored start keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio133218_track_types,
                        R.array.Audio133218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion is in progress, so the refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio133218_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // This is the rotation the activity was created in; onPause stops playback only when
            // the rotation is unchanged.
            this.displayRotation = display.getRotation();
        }
    }
}
