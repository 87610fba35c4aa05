/*
 * Runs a soundboard screen. It lists a playlist of audio tracks, plays them through a bound audio
 * service, and lets the user set a track as the device ringtone, notification sound or alarm
 * sound. In onCreate the playlist is either built straight from resource arrays or requested from
 * a playlist manager service. That service later broadcasts the loaded or expanded playlist to
 * PlaylistManagerReceiver, which stores it, hands it to the audio service and redraws the list.
 * The audio service is bound in onStart and unbound in onStop, and the local broadcast receivers
 * are registered and unregistered in the same pair of callbacks. Setting a device sound passes
 * through a write-settings check and a storage-permission check, which park the choice in
 * pendingSoundType and pendingTrackIndex until a result arrives.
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
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener that the PlaylistAdapter created in refreshPlaylistView calls back into. Most actions
 * either change the local Playlist or send an action intent to the audio service through
 * startService.
 */
public class Audio141655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    // for parent checking
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // audio service
    private AudioService audioService;

    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service connection
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection while the cache service is bound. When it is null, the
     * download, cancel and delete context actions either start the cache service with an explicit
     * intent or do nothing, depending on the action.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created and registered in onStart only when null, then unregistered and set back to null in
     * onStop. Registration therefore always happens exactly once per start/stop pair. The same
     * pattern applies to the other two receiver fields.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The app-local broadcast bus, obtained in onCreate. onStart and onStop use it to register and
     * unregister the three receivers. Every broadcast the activity listens to arrives through it,
     * not through the system-wide broadcast mechanism.
     */
    private LocalBroadcastManager broadcastManager;

    // cache state refresh task
    private CacheStateTask cacheStateTask;

    // get track info task, save and restore state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * live from the view, onCreate restores it, and onPrepareDialog reapplies it after layout. A
     * freshly fetched track resets it to 0 so each new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These track info strings hold the content of dialog 2. In onPrepareDialog a null or empty
     * value hides that section's heading, divider line and text entirely, rather than showing an
     * empty field. The title is the only one with a fallback string.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable so that a recreated activity knows a fetch was in progress. It is cleared when
     * the fetch delivers, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask loadTask;
    /**
     * Uri of a live stream whose info query failed with error code -3 or -1.
     * isDifferentFromLastHtml compares against it, so that same stream is then shown with empty
     * info instead of being queried again. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // other state
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once either the service connects or refreshPlaylistView runs,
     * whichever comes first. Both places clear it afterwards so the auto-play happens at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared in onPause. onUserLeaveHint and onDestroy leave playback
     * running while it is set.
     */
    private boolean retainingInstance;

    // recycler view and layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu checks it and starts the animation once refreshMenuItem is available. It
     * survives recreation through the instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu. It is true when the playlist is
     * expandable, because only then can a refresh re-expand it through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;

    // Playlist
    private Playlist playlist;

    // playlist loader
    private PlaylistLoader serviceHelper;

    // views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last toolbar swatch color. onToolbarSwatchReady ignores a value of -1 and keeps the previous
     * color.
     */
    private int toolbarColor;

    // status text
    private String statusText;

    /**
     * -1 means no app name has been chosen yet. onCreate replaces it with AppNames' default index,
     * which the share texts use when nothing more specific is available.
     */
    int appNameId = -1;

    // Track which sound type and track index were pending for permission requests
    private int pendingSoundType = -1;
    /**
     * Together with pendingSoundType, remembers the choice while a permission dialog or the system
     * settings screen is open. Both are reset to -1 whenever the flow finishes or is abandoned.
     * onActivityResult resumes only when both are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart with the value stored by PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single reused toast, so that tapping the repeat indicator repeatedly replaces the text in
     * place instead of queueing one toast per tap.
     */
    private Toast toast = null;
    private int statusTextColor = -536870913;
    private int trackTitleColor = -536870913;

    // audio service connection state
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    // context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    /**
     * Visibility applied on the next blinker tick. It starts false, so the first tick hides the
     * time view, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field on the thread that constructs the activity. Task callbacks post to it so
     * that dialog and view changes run on that thread's looper.
     */
    private final Handler handler = new Handler();

    // for automatic playback after screen rotation
    private int displayRotation = -1;
    /**
     * autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra, and -1 means no request.
     * displayRotation is captured in onCreate. onPause compares the current rotation against it to
     * tell a rotation apart from the user leaving the screen.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The reference is stored before
            // any reconciliation so that playTrack, called below, finds the service present.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // get service playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciles the two playlists. If the service already holds this same list, the
                // activity adopts the service's object so both share the current index and
                // position. If the service holds nothing or an empty list, the activity's list is
                // pushed to it. A different, non-empty service playlist is left untouched in both
                // places.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // service has the current playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist; send service the list from the activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the start intent takes precedence over the generic
                // autoPlayPending request. Returning here prevents track 0 from being played
                // straight after the requested track.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first. It then merges this screen's own older cache
            // file into it and deletes that file, so progress and download state recorded there
            // carry over.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio141655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Also drops serviceHelper, so nothing keeps using the loader once the cache service
            // has gone.
            serviceHelper = null;
        }
    };

    // blinks the current time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs only while both the service and the seek bar exist. onStop nulls seekBar, which
            // makes any queued run return immediately.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The seek bar still receives
                // -1, but the label shows "0:00" instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(positionString);
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // auto-update position every second, if needed
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms only while the service reports it is playing.
                    // The first run after playback stops or pauses is therefore the last one, and
                    // something else must post it again to restart the updates.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for a single item. It starts with the title and adds a parenthesised
     * list of the non-empty artist and album fields, joined by ", ". The uri is appended after a
     * space when the item is shareable. For example, title "Hog", artist and album empty, not
     * shareable gives "Hog", which is then wrapped by the listening_to string. An item with no
     * title falls back to its uri, or to "" if the uri is empty too. A null item also yields "",
     * wrapped the same way.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String performer, album, composer;

        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                performer = item.artist;
                album = item.album;
                composer = item.artist;
                boolean nonEmptyPerformer = performer != null && performer.length() > 0;
                boolean nonEmptyAlbum = album != null && album.length() > 0;
                boolean nonEmptyComposer = composer != null && composer.length() > 0;
                if (nonEmptyPerformer || nonEmptyAlbum || nonEmptyComposer) {
                    nowPlayingText += " (";
                    if (nonEmptyPerformer) {
                        nowPlayingText += performer;
                        if (nonEmptyAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (nonEmptyComposer) {
                            nowPlayingText += ", " + composer;
                        }
                    } else if (nonEmptyAlbum) {
                        nowPlayingText += album;
                        if (nonEmptyComposer) {
                            nowPlayingText += ", " + composer;
                        }
                    } else if (nonEmptyComposer) {
                        nowPlayingText += composer;
                    }
                    nowPlayingText += ")";
                }
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, only the uri is used, and no artist or album details are added in
                // this branch.
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141655_activity_title);
    }

    /**
     * Stores the pending pair first so the permission dialog callbacks and
     * onRequestPermissionsResult can read it later. If storage permission is missing, the method
     * shows a rationale dialog when Android asks for one and otherwise requests the permission
     * directly, returning in both cases. Only when the permission is already granted does it set
     * the sound at once and clear the pair. soundType doubles as the permission request code: 1 is
     * ringtone, 2 is notification, 3 is alarm. Any other value sets nothing but still clears the
     * pair.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // If permission was previously denied, show a dialog explaining what we are doing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes pendingSoundType as the request code so the
                                        // result handler knows which of the three sounds to set
                                        // once permission is granted.
                                        ActivityCompat.requestPermissions(Audio141655.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing through any button other than OK
                                        // abandons the request. Otherwise a later onActivityResult
                                        // could pick up a stale pair.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            // Otherwise, we can request it directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }

        // Otherwise, we already have permission, set the sound.
        switch (soundType) {
            case 1:
                setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, treating it as stale when
     * older than expirationMillis. onCreate passes 0 while the track info dialog is involved and
     * 24 hours (86,400,000 ms) otherwise. The answer comes back as a PLAYLIST_LOADED broadcast, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent loadPlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.LOAD",
                null, this, Audio141655_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141655_playlist.json");
        loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Receives live stream info from StreamInfoTask2. It clears loadTask and pendingItem straight
     * away, then posts the dialog swap to the handler so that removing dialog 3 and showing dialog
     * 2 happen on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Stream details are added only when info is neither null nor the very
                    // instance returned by TrackInfo2.empty(), since this is a reference
                    // comparison. For example, a song title of "Live Song" makes the title the
                    // item title, two line separators, then "Live Song". An empty song title
                    // leaves just the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the local playlist. It then persists the enum name
     * under REPEAT_MODE in the shared preferences file that getRepeatMode reads, using commit so
     * the write finishes before returning. A toast appears only for non-empty text, so menu
     * selections, which pass null, stay silent, while the repeat indicator button passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog goes to the cancel listener instead, so callers must reset their
     * pending state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * A null uri is never treated as different. While lastBadHtml is null, any non-null uri counts
     * as different and will be queried.
     */
    private boolean isDifferentFromLastHtml(String playlist_url) {
        return playlist_url != null && !playlist_url.equals(lastBadHtml);
    }

    /**
     * Keeps the text in a field so onSaveInstanceState can store it and onCreate can put it back.
     * The title view is looked up lazily because playTrack and onStop null it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions grant the
     * write-settings permission at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Opens the system screen where the user grants this package permission to change system
     * settings, using request code 50. onActivityResult checks again on return and, if granted,
     * continues with setSoundWithPermission using the parked pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only when both the service and the new list exist. If the service holds a playlist
        // that does not match the activity's list but is the same playlist in identity, the method
        // finds where the service's current item sits in the new list. It first keeps the
        // service's own index if that index still points at the item the service is playing.
        // Otherwise it searches the new list by item, then by uri. For example, with the service
        // on item 4 and a track inserted before it in the new list, indexOf returns 5. The
        // playback position is carried over before the list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playlist that is a different playlist altogether is left
                        // alone. Returning here keeps the activity from replacing whatever the
                        // service is playing.
                        return;
                    }
                    int selectedTrackIndex = servicePlaylist.getCurrentIndex();
                    if (selectedTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            selectedTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (selectedTrackIndex == -1) {
                                selectedTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }
                    // Applies the index only when it is valid in the new list, so an index of -1
                    // or a track missing from the new list keeps the new list's own current index.
                    if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                        newPlaylist.setCurrentIndex(selectedTrackIndex);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the track as current in the local list first, so the selection holds even if playback
     * cannot start. The method returns early when the adapter has no item at that index or the
     * service is not connected. Otherwise it pushes the playlist to the service and sends the play
     * action with the track index through startService, which keeps the service running
     * independently of the binding. It binds with that same intent if not already bound.
     */
    private void playTrack(int trackIndex) {
        // Save the playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track, if possible
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        // Set the service playlist to the current playlist
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;

        // Set the service mode to don't autoplay
        audioService.setAutoPlay(false);

        // Request the service to play the track
        Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        startServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
        startService(startServiceIntent);

        // Make sure we're bound to the service
        trackTitleView = null;
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs a series of guards, each showing a toast and returning: external storage not mounted,
     * no playlist, invalid index, live stream, or a ringtone requested on a device without phone
     * hardware. Only an item that passes all of them is sent, with the playlist folder and the
     * RingtoneManager type, to SetRingtoneService. SetRingtoneReceiver receives the outcome as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setDeviceSound(int trackIndex, final int soundType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and every caller in this class passes one of those three
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the app's resource arrays through the playlist manager. An
     * expander carrying the playlist id, modes and class name is stored as the manager's current
     * playlist before the intent goes out. The intent carries only resource ids, a filename and
     * the save flag, so the manager reads everything else from that stored object. The refresh
     * animation started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        // create the playlist expand intent
        Intent expandPlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio141655_PlaylistManager.class);

        // set up playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the expander built in onCreate, so a list produced by either route
        // is given the same id.
        expander.id = "Audio141655/" + "playlist_589630_617121_141655";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio141655_PlaylistManager.setCurrentPlaylist(expander.build());

        // add resource IDs for raw resource files
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio141655_track_files);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio141655_track_titles);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio141655_track_descriptions);
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio141655_track_types);

        // set the filename and save after expanding flag
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141655_playlist.json");
        expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service and the animation
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, passing the activity as its three listeners, and
     * afterwards just swaps the playlist into the existing adapter. It scrolls to the listIndex
     * saved by saveListPosition, defaulting to 0. A pending auto-play runs only if the service is
     * stopped, or paused on a different playlist. This avoids interrupting a service that is
     * playing, or paused on, this same list. The auto-play flags are cleared whether or not a
     * track was started.
     */
    private void refreshPlaylistView() {

        // handle when there is no recycler view
        if (recyclerView == null) {
            return;
        }

        // Refresh the adapter with the new playlist and scroll to the scroll position
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141655));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play the current track if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the saved mode name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * if the stored name does not match a constant. The fallback to the playlist's or service's
     * mode is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // Fall back to the current playlist mode if there was no saved setting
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

    /**
     * Returns SEQUENTIAL, the value it is initialised with. This is what the expanders, the
     * playlist manager receivers and the shuffle indicator get.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // Try current playlist mode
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

    /**
     * Records the first completely visible row so the list can come back to it later. RecyclerView
     * reports -1 when no row is completely visible, for example in an empty list, and that is
     * stored as 0. The value goes to activity-private preferences under listIndex, which
     * refreshPlaylistView reads. onPause and the refresh action both call this method.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences savedScrollPrefs = getPreferences(MODE_PRIVATE);
            if (savedScrollPrefs != null) {
                SharedPreferences.Editor editor = savedScrollPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as if a phone were present. Only a phone type of
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices, returns false. That result hides the ringtone
     * context item and blocks setting a ringtone in setDeviceSound.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * If the options menu has not been created yet, the request is remembered in refreshPending so
     * that onCreateOptionsMenu can start the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when there is no menu item, so a stopped refresh is not restarted
     * when the menu is created later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Puts the playlist into the manager's static slot before starting the service, because the
     * save intent itself carries only the filename.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.SAVE",
                null, this, Audio141655_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio141655_playlist.json");
        Audio141655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // called when an item is clicked in the list.
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // log the event
        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141655");
    }

    // context menu support
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneHardware()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent sendIntent = null;
                switch (groupId) {
                    // Downloads the track and plays it once the download finishes. It builds a
                    // PLAY intent for AudioService carrying the track index, player type, playlist
                    // id, manager action prefix, title, and a pending intent that lets the service
                    // reload the saved playlist. Each pending intent gets a fresh code from
                    // RequestCodes.next(), because PendingIntents with equal request codes and
                    // equal intents are treated as the same one and would collapse into each
                    // other.
                    case 11: {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            break;
                        }
                        if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Request the download with an intent that plays the track when done
                        Intent intent;
                        PendingIntent autoPlay;
                        int pendingCacheRequestCode = RequestCodes.next();
                        Playlist savedPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (savedPlaylist != null) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio141655_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Audio141655_PlaylistManager.createLoadIntent(this,
                                "Audio141655_playlist.json");
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistLoadIntent, 0));
                        autoPlay = PendingIntent.getService(this, pendingCacheRequestCode, intent, 0);
                        // If the pending intent cannot be created, a toast is shown and no
                        // download is requested.
                        if (autoPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Prefers the bound cache service. Otherwise it starts the cache service
                        // with a DOWNLOAD intent that carries the uri, the autoplay flag and the
                        // pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlay);
                        } else {
                            intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(intent);
                        }

                        // log the event
                        getSoundboardEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio141655");
                        return true;
                    }
                    // Queues a download without playing it. Items that are not cacheable, and live
                    // streams, are skipped in the same way as for download-and-play.
                    case 12: {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            break;
                        }
                        if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        // cache the file
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                    // Cancelling needs the bound cache service. With no binding there is no intent
                    // fallback, and the case simply breaks.
                    case 13: {
                        if (playlist == null || audioCacheService == null) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancel a file cache request
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the track and log a Play event.
                    case 14:
                    case 15: {
                        // play
                        playTrack(itemId);

                        // log the event
                        getSoundboardEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio141655");
                        return true;
                    }
                    // Pauses only when this item is the current track of the same playlist the
                    // service holds. Otherwise it breaks and nothing is sent.
                    case 16: {
                        boolean playlistPlaying = false;

                        if (audioService != null && playlist != null) {
                            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        }
                        if (playlistPlaying) {
                            // this is the track playing in the service; pause it
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            sendIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(sendIntent);
                            return true;
                        }
                        break;
                    }
                    // Stops under the same condition as the pause case: this must be the service's
                    // current track in this playlist.
                    case 17: {
                        boolean playlistPlaying = false;

                        if (audioService != null && playlist != null) {
                            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        }
                        if (playlistPlaying) {
                            // this is the track playing in the service; stop it
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            sendIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(sendIntent);
                            return true;
                        }
                        break;
                    }
                    // Resets a track's saved position. For the track the service currently holds,
                    // it also seeks the service to 0. Otherwise it clears only the cached
                    // progress, which requires the cache service. It returns true only once the
                    // adapter has been told to redraw.
                    case 18: {
                        boolean updatePlaylist = false;

                        if (audioService != null && playlist != null) {
                            // Clear a track's saved position
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                // this is the track in the service; reset its position too
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(itemId), 0);
                                }
                                updatePlaylist = true;
                            } else if (audioCacheService != null) {
                                // clear position for this file in the cache
                                audioCacheService.setItemProgress(
                                        playlist.getUri(itemId), 0);
                                updatePlaylist = true;
                            }

                            // Update the view if needed
                            if (updatePlaylist) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound cache service if present, or
                    // otherwise through a DELETE intent to the cache service.
                    case 19: {
                        // delete
                        if (playlist == null) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            break;
                        }

                        if (audioCacheService != null) {
                            // delete the file in the cache
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }

                    // Groups 3, 2 and 1 set the alarm, notification and ringtone sound. The
                    // write-settings permission is checked first. Only when it is granted does the
                    // flow go on to the storage-permission step, which then sets the sound.
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    // Shares the item's now-playing text as plain text. A missing item or playlist
                    // shows an error toast, and because no send intent is created, the case breaks
                    // to the final return true.
                    case 4: {
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // track info
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views before restoring state, because setStatusText needs the title view and
        // refreshPlaylistView needs the recycler. State is then restored, the auto-play index is
        // read from the start intent, and the playlist is obtained. If the manager is idle, an
        // expandable playlist is loaded through the manager and a non-expandable one is built
        // directly from resources. If the manager is busy, the activity waits for its broadcast.
        final Bundle savedState = savedInstanceState;

        super.onCreate(savedInstanceState);

        // get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up GUI
        setToolbarTitle(R.string.Audio141655_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet set.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean showingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState. A non-null
        // GettingTrackInfo item means a fetch was under way when the activity was destroyed.
        if (savedState != null) {
            trackInfoShowing = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // get the intent
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // see if the playlist manager is loading or expanding
        if (!Audio141655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141655_track_types, R.array.Audio141655_track_files);
            if (playlistExpandable) {
                // request the playlist manager to load it
                needRefresh = true;
                long ttl = 0;
                // A freshly started screen accepts a saved playlist up to 24 × 60 × 60 × 1000 =
                // 86,400,000 ms old. When the track info dialog was showing or being fetched, the
                // age limit of 0 is passed instead.
                if (!trackInfoShowing && !showingTrackInfo) {
                    ttl = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(ttl);
            } else {
                // the playlist is not expandable, create it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141655/" + "playlist_589630_617121_141655";
                expander = expander.withResources(this, R.array.Audio141655_track_files, R.array.Audio141655_track_titles, R.array.Audio141655_track_descriptions, R.array.Audio141655_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // the playlist manager is loading or expanding
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141655_track_types, R.array.Audio141655_track_files);
                needRefresh = playlistExpandable;
            }
            // animate the refresh item if the playlist manager is expanding
            if (Audio141655_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad manager
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the starting display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                int trackInfoScrollY = scrollview.getScrollY();
                this.trackInfoScrollY = trackInfoScrollY;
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset the pending actions if the user returned from the write settings screen
        // without granting permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // restore playback mode
        playbackMode = PodcastPreferences.getPlayerType(this);

        // start and bind to the service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver for messages from audio service
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding
        if (playlistExpandable && !Audio141655_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel cache state task
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone set receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release views
        trackTitleView = null;
        seekBar = null;

        // stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop the service unless the screen is rotating
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    // we are not on rotation; stop the service
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Save the list position
        saveListPosition();

        // clear the retaining instance flag
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // we are not on rotation; stop the service
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // show the share action in the action bar, if desired
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share action
            menu.removeItem(R.id.share);
        }

        // remove or show the refresh action
        if (needRefresh) {

            // set the item if needed
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            // remove the action item and clear refresh item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // repeat mode
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatModeMenuItem;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Prefers the active service's now-playing text, unless it is the no_track
            // placeholder, and appends the current item's uri when that item is shareable. Without
            // an active service it uses the playlist's current item. If neither yields text, it
            // uses the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isActive()) {

                    // use audio service now playing text
                    String broadcastText = audioService.getNowPlayingText();
                    if (broadcastText != null && broadcastText.length() > 0 &&
                            !broadcastText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, broadcastText);
                    }

                    AudioItem broadcastMetadata = audioService.getCurrentItem();
                    if (broadcastMetadata != null && broadcastMetadata.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += broadcastMetadata.uri;
                    }
                }

                // handle playlist items
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(
                            playlist.getCurrentItem());
                }

                // if nothing else is available, just use the app name
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                // share the intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Saves the scroll position before expanding, so refreshPlaylistView can return to the
            // same row when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // log the event
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio141655");
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return alertDialog;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        if (dialogType == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackTitle == null || trackTitle.length() <= 0) ?
                            getString(R.string.track_has_no_title) : trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogType == 3) {
            // A final local copy, so the callbacks below keep this item even after the field is
            // cleared or replaced.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // A live stream is queried with StreamInfoTask2 unless its uri equals lastBadHtml.
                // In that case the dialog opens at once with the empty TrackInfo2, so a stream
                // already known to fail is not queried again.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(pendingItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        loadTask = task;
                        task.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = pendingItem;
                // This callback serves both the asset path and the uri path. A null trackInfo
                // still opens the dialog, with empty artist, album and year.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A file's own tags fill artist, album and year (empty when unreadable).
                        removeDialog(3);
                        loadTask = null;
                        Audio141655.this.pendingItem = null;
                        trackTitle = pendingItem.title;
                        trackArtist = trackInfo != null ? trackInfo.artist : "";
                        trackAlbum = trackInfo != null ? trackInfo.album : "";
                        trackYear = trackInfo != null ? trackInfo.year : "";
                        trackShoutcast = "";
                        trackDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(2);
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    loadTask = assetInfoTask;
                    try {
                        String filename = pendingItem.uri;
                        // Asset paths are made relative to the playlist folder when one is set.
                        // For example, folder "sounds" and uri "hog.mp3" open "sounds/hog.mp3",
                        // while an empty folder opens "hog.mp3" as it is.
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path)) {
                            filename = path + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    setStatusText(pendingItem.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by StreamInfoTask
                // from their uri.
                StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                loadTask = fileInfoTask;
                fileInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Dialog 3 shown with no pending item, as can happen after recreation, is removed and
            // the no_track status is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        setStatusText(getString(R.string.no_track));
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // stop the service
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ad manager handler
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent;

        // Handle button clicks
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(startServiceIntent);

                // log the event
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio141655");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // Get updated playlist, if there is one
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio141655_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is playing a different playlist, so one screen's
     * updates never touch another screen's list. STATE_CHANGED redraws the rows, POSITION_CHANGED
     * moves the seek bar and time label, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts while the service plays this playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // Update the active track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the position
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(positionString);
                    }
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Replaces the playlist with the one the manager loaded or expanded, reapplies the
            // saved repeat and shuffle modes, syncs it into the service, redraws the list and, for
            // a load, saves it again. PLAYLIST_NOT_LOADED falls back to expanding from resources.
            // Of the error statuses, only ERROR_EXPANDING stops the refresh animation. valueOf
            // throws if the status extra does not name a PlaylistStatus constant.
            if ("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service if it has none or plays the current one
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // get the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist loadedPlaylist = Audio141655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new playlist to the service if it has none or plays the current one
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // get the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist expandedPlaylist = Audio141655_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    // class for cache item state refresh task
    final class CacheStateTask extends AsyncTask<Object, Void, Object> {
        Audio141655 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                // storageReady is taken from NetworkState.isWifi(). When it is false, every
                // file-presence check fails, so saved items are marked unsaved and downloaded
                // items are reset to NONE.
                boolean storageReady = NetworkState.isWifi();
                boolean networkReady = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // When the service holds a different playlist, the now-playing item is the
                    // empty item instead of the service's current one.
                    boolean isSoundboardSaved = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // get the now playing item if the service is playing this playlist
                    AudioItem nowPlayingMetadata =
                            isSoundboardSaved ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // check the cache state for each item in the playlist
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        // handle an existing cache item
                        String uri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingMetadata);
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                            // if an item is saved, make sure its file still exists
                            if (cacheItem.saved) {
                                boolean isFilePresent = storageReady && owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!isFilePresent) {
                                    owner.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // if we downloaded the item, mark it saved if its file exists
                                boolean isFilePresent = storageReady && owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (isFilePresent) {
                                    owner.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // request queued downloads, and mark items no longer playing as stopped
                            CacheItem.CacheState prevState = cacheItem.state;
                            if (networkReady && prevState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((prevState == CacheItem.CacheState.PLAYING || prevState == CacheItem.CacheState.STREAMING)
                                    && (!isSoundboardSaved || !isNowPlaying)) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // check if we need to mark the now playing item
                        if (isSoundboardSaved && isNowPlaying) {

                            // mark the now playing item as playing or paused
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setItemStatus(uri,
                                        owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // the service isn't connected; just check the saved and downloaded items
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean isFilePresent = storageReady && owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (isFilePresent) {
                                    continue;
                                }
                                owner.audioCacheService.setItemSaved(uri, false);
                            } else {

                                // if we downloaded the item, mark it saved if its file exists
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = storageReady && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (isFilePresent) {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always the Boolean built by doInBackground. The adapter redraw is
            // skipped when the task was cancelled or nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
