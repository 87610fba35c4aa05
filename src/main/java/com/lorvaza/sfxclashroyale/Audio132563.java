/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * offers per-row actions for ringtone, notification or alarm sounds, sharing, caching and track
 * info. Playback commands go out as intents started on the service, and the service's local
 * broadcasts come back to update the rows, seek bar and status text. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by a playlist manager service, whose
 * broadcasts replace the playlist field and hand it to the audio service. onStart binds and
 * registers receivers and onStop undoes both, so those callbacks arrive only between the two.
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
 * Receives row taps and row context-menu requests from the list adapter, which refreshPlaylistView
 * creates with this activity as both listeners.
 */
public class Audio132563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Set when the framework asks to retain state for a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running. onPause resets it, and during a rotation onPause
     * runs before the retain callback, so the flag is true again by the time onDestroy reads it.
     */
    private boolean retainingInstance;
    /**
     * Decides whether the refresh item stays in the options menu; set only when the playlist needs
     * expansion, and carried across recreation in the saved bundle.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, track 0 is played once the service connects or the list is refreshed, unless an
     * auto-play index takes priority; each use clears it.
     */
    private boolean startPlaybackOnConnect;
    /**
     * Remembers a refresh-indicator request made before the refresh menu item exists;
     * onCreateOptionsMenu starts the indicator when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most playback paths
     * check it for null and do nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen. It can be swapped for the service's own instance when both
     * describe the same playlist, or for the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent extra AutoPlayTrack, with -1 meaning none. Consumed by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Together with bindingService this keeps onStart and playTrack from binding twice; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    private boolean cacheBound;
    /**
     * True when the track resources must be expanded by the playlist manager instead of built
     * directly; it drives the load, save and refresh steps across the lifecycle.
     */
    private boolean playlistExpandable;
    private PlaylistLoader pendingPlaylistTask;

    private TextView trackTitleView;
    /**
     * The running track-info fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched behind the progress dialog; saved across recreation so its
     * presence can be detected in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last status or error text shown in the title view, kept so onSaveInstanceState can restore
     * it.
     */
    private String statusText;
    /**
     * These text fields feed the track-info dialog; onPrepareDialog reads them and shows each
     * section only when its string is non-empty.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * URL of the last live stream whose info fetch failed with error -1 or -3; isNewHtml compares
     * against it so that stream is not fetched again. Volatile so a write made on another thread
     * is visible to readers on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded at creation, or -1 if no display was found; onPause stops playback
     * only when the rotation is still the same.
     */
    private int startRotation = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Overwritten in onStart from the stored player preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by setRepeatMode, so repeated mode changes replace its text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Refresh action item of the current options menu, or null before the menu exists or when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Constructed with the activity on the main thread, so runnables posted to it from task
     * callbacks run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * These four flags gate which entries the row context menu offers and whether a selected entry
     * is acted on; sharing starts disabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * grant, -1 when nothing waits. They survive the write-settings screen and the permission
     * dialog, and are reset to -1 once the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean showShareAction = false;
    /**
     * Index into the app name list used as share-text fallback; onCreate sets the default index
     * while it is still -1.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Visibility to apply on the next blink tick; flipped after every tick.
     */
    private boolean labelBlinkVisible = false;
    private static boolean initialized = true;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;

    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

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
        return getString(R.string.Audio132563_activity_title);
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in parentheses
     * joined by commas, then the URI if the item is shareable, all formatted into the listening_to
     * string. For title Boom with only album Hits and year Y present, the body is 'Boom (Hits,
     * Y)'. An empty title falls back to the bare URI, and the URI is appended only in the titled
     * branch; a null item or empty URI gives an empty body.
     */
    private String describeItem(AudioItem item) {
        String description;

        description = "";
        if (item != null) {
            String title;

            title = item.title;
            if (title != null && title.length() > 0) {
                String artist;
                String album;
                String year;
                boolean a1 = false;
                boolean a2 = false;
                boolean a3 = false;

                artist = item.artist;
                album = item.album;
                year = item.year;

                if (artist != null && artist.length() > 0) {
                    a1 = true;
                }
                if (album != null && album.length() > 0) {
                    a2 = true;
                }
                if (year != null && year.length() > 0) {
                    a3 = true;
                }

                // The first present field is written bare and each later one gets a leading comma,
                // so a missing artist leaves no stray comma.
                if (a1 || a2 || a3) {
                    title += " (";
                    if (a1) {
                        title += artist;
                        if (a2) {
                            title += ", " + album;
                        }
                        if (a3) {
                            title += ", " + year;
                        }
                    } else if (a2) {
                        title += album;
                        if (a3) {
                            title += ", " + year;
                        }
                    } else if (a3) {
                        title += year;
                    }
                    title += ")";
                }
                // A space separates the URI only when text already precedes it.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                final String uri;

                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The body is wrapped even when empty, so callers always receive the formatted string.
        description = getString(R.string.listening_to, description);

        return description;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On connect, takes the service from the binder and reconciles playlists: an empty or missing
     * service playlist receives this one, while a service already holding the same playlist
     * donates its instance so the rows show the service's current index. A different playlist in
     * the service is left alone. A pending auto-play index then wins over startPlaybackOnConnect,
     * and both are cleared after use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // serviceRef.get() can yield null; the reconciliation below is skipped then, although
            // serviceBound is still set.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current;

                current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter;
                        // The adapter is repointed so rows reflect the adopted instance's state.
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnConnect = false;
                } else if (startPlaybackOnConnect) {
                    playTrack(0);
                    startPlaybackOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, selects the shared cache file, then passes the activity-specific
     * cache file name to mergeAndDelete, in that order. On disconnect the bound flag and pending
     * playlist task are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b;

            b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio132563_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Stores the text before touching the view so it can be saved even if the view is missing; the
     * view is looked up lazily, and the lookup repeats after playTrack or onStop clears it.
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
     * Moves the local playlist cursor to the index, then, if the adapter has an item there and the
     * service exists, hands the playlist to the service and starts it with the play action and
     * index. The cursor moves even when nothing plays. Binding with the same intent follows only
     * when no binding exists, letting the connection callback pick up the service.
     */
    private void playTrack(int index) {
        Intent intent;
        AudioItem item = null;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, Audio132563.this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has phone capability; each
     * failure shows its own toast. Only when every check passes is SetRingtoneService started with
     * the item, playlist folder and type. ringtoneType must be 1, 2 or 4, since typeLabel throws
     * for anything else.
     */
    private void setRingtoneOfType(int itemId, int ringtoneType) {
        String externalStorageState;
        Playlist playlist;

        externalStorageState = Environment.getExternalStorageState();
        playlist = this.playlist;

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio132563.this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is a ringtone and is refused on a device without telephony, while
                        // notification and alarm sounds pass.
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(Audio132563.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent;

                            intent = new Intent(Audio132563.this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio132563.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio132563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio132563.this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. Stores the request so later
     * callbacks can finish it, then either requests storage write permission, showing a rationale
     * dialog first when the platform asks for one, or, if already granted, maps request 1, 2, 3 to
     * ringtone type 1, 2, 4 and applies it at once. The request type doubles as the permission
     * request code, which onRequestPermissionsResult decodes.
     */
    private void setAsTypeWithPermission(int requestType, int itemId) {
        int permState;

        pendingRequestCode = requestType;
        pendingItemId = itemId;
        permState = ContextCompat.checkSelfPermission(Audio132563.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio132563.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which still equals requestType
                                        // here unless another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio132563.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio132563.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Example: an alarm request (3) becomes setRingtoneOfType(itemId, 4).
            switch (requestType) {
                case 1:
                    setRingtoneOfType(itemId, 1);
                    break;
                case 2:
                    setRingtoneOfType(itemId, 2);
                    break;
                case 3:
                    setRingtoneOfType(itemId, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the age limit travels as
     * MAX_AGE_MILLISECS, and callers pass 86400000, which is 24 hours in milliseconds, or 0. The
     * outcome arrives through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent;

        intent = new Intent("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.LOAD", null,
                Audio132563.this, Audio132563_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio132563_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completion path for live-stream info. It can be called from the fetch task's listener, so
     * the dialog work is posted to the UI handler. It clears the task and pending item at once,
     * then removes the progress dialog, fills the track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        Handler handler;

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        handler = uiHandler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String description;

                    removeDialog(3);

                    description = System.getProperty("line.separator");
                    // Identity comparison with the empty marker; the null or empty case shows only
                    // the item title and no stream details.
                    if (info != null && info != TrackInfo2.empty()) {
                        String title = info.getSongTitle();
                        // A non-empty stream song title follows the item title after a blank line,
                        // e.g. Boom, separator, separator, then the song title.
                        if (title.length() > 0) {
                            title = item.title + description + description + title;
                        } else {
                            title = item.title;
                        }
                        trackTitle = title;

                        // Stream details are joined one per line: status, current and unique
                        // listeners, peak, maximum and bitrate. Status 0 selects the offline text
                        // and any other value the online text.
                        description = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                description +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                description +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                description +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                description +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        description = "";
                    }
                    trackShoutcast = description;
                    // Artist, album and year are blanked so sections left from a previous track
                    // are hidden, and the dialog scroll restarts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * First step of setting a sound when the app cannot modify system settings: stores the
     * request, asks for confirmation, and on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up. The negative button, any
     * other button and cancelling all clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, int itemId) {
        pendingRequestCode = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settings;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(settings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking the platform.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(Audio132563.this);
        }

        return canWrite;
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(Audio132563.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously. A null or empty
     * message shows no toast, as with the options-menu callers.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        final SharedPreferences preferences;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio132563.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Row tap: negative indices are ignored, otherwise the track plays and a Play analytics event
     * is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132563");
    }

    /**
     * Adds one entry per enabled action, using the action as group id and the row index as item id
     * so onContextItemSelected can recover both. The ringtone entry also requires phone
     * capability, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem;

            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. The three set-sound
     * actions go to the storage-permission step when settings can be written, otherwise to the
     * settings request. Group 6 opens the track-info flow; unknown groups and an item id of -1 go
     * to the superclass. Listed groups return true even when their action does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;

        itemId = item.getItemId();

        if (itemId != -1) {
            int groupId;

            groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            String description;
                            Intent share;

                            // share stays null when the playlist or item is missing, and only a
                            // built intent is started.
                            share = null;

                            if (playlist != null) {
                                AudioItem selectedItem;

                                selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    description = describeItem(selectedItem);
                                    // An empty description falls back to the listening_to text
                                    // with the app name.
                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to,
                                                AppNames.getName(Audio132563.this, appNameId));
                                    }

                                    share = new Intent(android.content.Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(android.content.Intent.EXTRA_TEXT, description);
                                } else {
                                    Toast.makeText(Audio132563.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio132563.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            final AudioItem audioItem;

                            audioItem = playlist.getItem(itemId);
                            // Cache-and-play runs only for cacheable items that are not live
                            // streams.
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                int requestCode;
                                Playlist currentPlaylist;
                                String title;
                                Intent playIntent;
                                PendingIntent playPi;
                                Intent loadIntent;

                                // Separate request codes keep the play and load PendingIntents
                                // distinct, since PendingIntents that differ only in their extras
                                // are treated as the same one.
                                requestCode = RequestCodes.next();
                                currentPlaylist = this.playlist;
                                title = audioItem.title;

                                playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                        null, Audio132563.this, AudioService.class);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio132563_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                }

                                // A PendingIntent for loading this activity's saved playlist file
                                // rides along as an extra of the play intent.
                                loadIntent = Audio132563_PlaylistManager.createLoadIntent(Audio132563.this,
                                        "Audio132563_playlist.json");
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio132563.this,
                                                RequestCodes.next(), loadIntent, 0));

                                playPi = PendingIntent.getService(Audio132563.this, requestCode,
                                        playIntent, 0);
                                // Without a play PendingIntent nothing is downloaded; the event
                                // still counts as handled after the toast.
                                if (playPi == null) {
                                    Toast.makeText(Audio132563.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent carrying FROM_URI, AUTOPLAY true and the
                                // play PendingIntent starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPi);
                                } else {
                                    final Context context;
                                    Intent downloadIntent;

                                    context = getApplicationContext();
                                    downloadIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                            context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                            playPi);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio132563");
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                final Context context;

                                // Queues a download without autoplay, directly or through an
                                // intent with AUTOPLAY false when the cache service is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent;

                                    context = getApplicationContext();
                                    downloadIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                            context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent route for
                        // it.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Deletion uses the bound cache service, or a DELETE intent with
                                // the track URI when it is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    final Context context;
                                    Intent deleteIntent;

                                    context = getApplicationContext();
                                    deleteIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                            context, AudioCacheService.class);
                                    deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    case 14:
                    // Both groups simply play the row's track and log a Play event.
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio132563");
                        break;
                    case 16:
                        // Pause is sent only when the service holds this playlist and the row is
                        // its current track; other rows are ignored.
                        if (audioService != null && playlist != null) {
                            boolean paused;
                            Intent pauseIntent;

                            paused = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                paused = true;
                            }
                            if (paused) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        Audio132563.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17:
                        // Same guard as pause: only the current track of this playlist can be
                        // stopped from its row.
                        if (audioService != null && playlist != null) {
                            boolean stop;
                            Intent stopIntent;

                            stop = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                stop = true;
                            }
                            if (stop) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                stopIntent = new Intent(audioService.getStopAction(), null,
                                        Audio132563.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    case 18:
                        // Start over: on the current track of this playlist the service seeks to 0
                        // and cached progress resets; on any other row only cached progress
                        // resets, which needs the cache service. The rows redraw whenever either
                        // happened.
                        if (audioService != null && playlist != null) {
                            boolean startOver;

                            startOver = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                startOver = true;
                            }
                            if (startOver) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                startOver = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                startOver = true;
                            }
                            if (startOver) {
                                RecyclerView.Adapter adapter;

                                adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selectedItem;

                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Transport controls. Play hands the local playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go to the service when it is playing this
     * playlist; otherwise they only move the local cursor and redraw rows. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id;

            id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    intent = new Intent(audioService.getPlayAction(), null,
                            Audio132563.this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            (playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0));
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio132563");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;

                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio132563.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio132563.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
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
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request from requestWriteSettingsPermission. If access is now
        // granted and a request is pending, the flow moves on to the storage-permission step;
        // otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setAsTypeWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the list, restores track-info and status state, reads the auto-play index, then
     * chooses how to get a playlist. If the manager is idle, an expandable playlist is loaded from
     * its saved file, while a plain one is built from the resource arrays and shown at once. If
     * the manager is busy, only the flags and refresh indicator are set and its broadcast delivers
     * the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean justSaved;
        Intent intent;
        Display display;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio132563.this);

        setToolbarTitle(R.string.Audio132563_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio132563.this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(Audio132563.this);
        }

        justSaved = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a track-info fetch was running when state was saved.
            justSaved = (pendingTrackInfoItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the restored text back into the title view.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnConnect = false;

        if (!Audio132563_PlaylistManager.isLoadingOrExpanding(Audio132563.this)) {
            playlistExpandable = Playlist.isExpandable(Audio132563.this,
                    R.array.Audio132563_track_types, R.array.Audio132563_track_files);
            if (playlistExpandable) {
                long maxAge;

                needRefreshAction = true;

                // 86400000 ms is 24 hours; the limit drops to 0 when track info was showing or
                // being fetched.
                maxAge = 86400000L;
                if (showingTrackInfo || justSaved) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                final Context context;
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander resourceExpander;

                context = Audio132563.this;

                expander = new Playlist.PlaylistExpander(context);
                // Same id string as expandPlaylist uses, so playlists built either way carry one
                // identity.
                expander.id = "Audio132563/playlist_589630_617121_132563";
                resourceExpander = expander.withResources(context, R.array.Audio132563_track_files,
                        R.array.Audio132563_track_titles,
                        R.array.Audio132563_track_descriptions,
                        R.array.Audio132563_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // With saved state these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio132563.this,
                        R.array.Audio132563_track_types,
                        R.array.Audio132563_track_files);
            }
            if (Audio132563_PlaylistManager.isExpanding(Audio132563.this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio132563.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Stops playback only when not retaining for a configuration change and the service is
     * playing, and cancels any track-info task before dropping the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio132563.this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists are rechecked: an EXPANDED status triggers a new expansion and
     * returns, a SAVED status reloads from file with the 24-hour limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();
            status = Audio132563_PlaylistManager.readStatus(Audio132563.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Refreshes the player type, binds to SoundboardService with the START action unless a bind is
     * active or pending, and registers three local receivers. Each receiver is created only while
     * its field is null, and onStop unregisters and nulls them, so each start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio132563.this);

        if (!serviceBound && !bindingService) {
            Intent intent;

            bindingService = true;
            intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    Audio132563.this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int accent) {
        // -1 is treated as no colour and keeps the previous value.
        if (bg != -1) {
            toolbarColor = bg;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds, unregisters receivers and drops cached views so they are looked up
     * again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio132563_PlaylistManager.isSavingOrExpanding(Audio132563.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingService = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate reads its presence as a fetch in
        // progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it shows, so onPrepareDialog can
        // scroll back to it.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Share is removed unless enabled; refresh stays only when needRefreshAction is set, and a
        // deferred indicator request starts once the item exists.
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode;

        // Checks the submenu entry for the stored repeat mode, with OFF's entry as default when no
        // other mode matches.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int id;

                id = R.id.repeat_mode_off;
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

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left unconsumed fall through to the superclass, whose result is returned. Repeat
     * entries need a playlist and are passed on without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        consumed = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistView can restore it after
                // expansion.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio132563");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text prefers the service's now-playing text while it is active, skipping the
            // no_track placeholder, and appends the current item's URI if shareable. Without an
            // active service it describes the playlist's current item; empty text falls back to
            // the app name.
            case R.id.share: {
                String text;

                text = "";
                if (audioService != null && audioService.isActive()) {
                    String s;
                    AudioItem audioItem;

                    s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 &&
                            !s.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, s);
                        text = s;
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNames.getName(Audio132563.this, appNameId));
                }

                final Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Audio132563.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                consumed = false;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or another app stops playback unless a configuration change is
        // retaining the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent;

            intent = new Intent(audioService.getStopAction(), null,
                    Audio132563.this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stops playback when the rotation matches the one recorded at creation: created at 0 and
     * paused at 0 stops, while paused at 1 after a turn keeps playing. Then saves the list scroll
     * row and resets the retain flag for the next configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display;

            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int currentRotation;

                currentRotation = display.getRotation();
                if (startRotation == currentRotation) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            Audio132563.this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under listIndex in activity-private preferences; -1,
     * meaning no row is fully visible, is stored as 0. refreshPlaylistView scrolls back to it.
     */
    private void savePlaylistPosition() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences;

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(Audio132563.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles playback broadcasts only while the service holds this playlist. State changes redraw
     * all rows, position changes move the seek bar and elapsed time, and errors carrying a message
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar. After onStop it is null, and it is looked up
                // again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition;

                    // A missing position defaults to 0 and is shown as elapsed time through
                    // TimeFormatter.
                    seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and scroll
     * saving; OK or cancel clear showingTrackInfo so saved state no longer reports it as open.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio132563.this).inflate(R.layout.audio_track_info, null);

                AlertDialog trackInfoDialog;

                trackInfoDialog = new AlertDialog.Builder(Audio132563.this)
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
                        }).create();

                return trackInfoDialog;
            case 3:
                final ProgressDialog dialog = new ProgressDialog(Audio132563.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, cleared and its dialog removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title, using
     * track_has_no_title when empty, and toggles heading, divider line and text of each section
     * together. For dialog 3 it starts the fetch for the pending item or, without one, posts
     * removal of the dialog with an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        TextView textView;
        View separator;
        View heading;

        separator = null;
        heading = null;

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;

                        title = trackTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the text is laid out, restoring
                            // the saved offset.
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item;

                item = pendingTrackInfoItem;
                if (item != null) {
                    final AudioItem requestedItem = item;

                    // Live streams use the stream-info task unless the URI matches the last failed
                    // one, in which case the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            StreamInfoTask2 streamTask;

                            pendingTrackInfoItem = item;
                            streamTask = new StreamInfoTask2(
                                    new StreamInfoTask2.DownloadListener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo2 info) {
                                            showTrackInfo(requestedItem, info);
                                        }

                                        @Override
                                        public void onError(String url, int errorCode) {
                                            // Only errors -1 and -3 mark the URL as bad; other
                                            // errors leave it eligible for another fetch.
                                            if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                                        }
                                    });
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        TrackInfoListener listener;

                        pendingTrackInfoItem = item;
                        // Non-live result: fills artist, album and year from the info, or blanks
                        // when info is null, clears stream details and shows dialog 2.
                        listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackTitle = requestedItem.title;
                                trackArtist = info != null ? info.artist : "";
                                trackAlbum = info != null ? info.album : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = requestedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task;

                            task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFilePath;
                                String assetFolder;
                                AssetFileDescriptor afd;

                                assetFilePath = item.uri;
                                // Asset paths get the playlist folder prefix when one is set:
                                // folder sounds and URI boom.mp3 give sounds/boom.mp3.
                                assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilePath = assetFolder + "/" + assetFilePath;
                                }
                                afd = Audio132563.this.getAssets().openFd(assetFilePath);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio132563.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                        } else {
                            StreamInfoTask task;

                            task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio132563.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the stored repeat and shuffle modes, hand it to the service and redraw; LOADED also
     * saves it and EXPANDED stops the refresh indicator. NOT_LOADED falls back to expanding from
     * resources, and an ERROR with ERROR_EXPANDING status stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                boolean locked = false;

                if (audioService != null) {
                    Playlist temp;

                    temp = audioService.getPlaylist();
                    // locked is decided before the playlist field is replaced, so it compares the
                    // service with the old list: true when the service had none or the same one.
                    if (temp == null || temp.isSamePlaylist(playlist)) {
                        locked = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio132563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    savePlaylist();
                    // When locked the new list is assigned to the service again, including the
                    // case where attachPlaylistToService returned without handing it over.
                    if (locked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                boolean locked = false;

                if (audioService != null) {
                    Playlist temp;

                    temp = audioService.getPlaylist();
                    if (temp == null || temp.isSamePlaylist(playlist)) {
                        locked = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio132563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    if (locked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;

                statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;

                    // valueOf requires the extra to name a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service has a list that does not match the playlist field, which callers have
        // just set to the new list, the two must share identity or nothing is handed over. The
        // service's current index is kept when that slot still holds the playing item; otherwise
        // the playing item is searched in the new list by item, then by URI. Unless that early
        // return happens, the playback position is copied whenever the service had a list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList;

            serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    int index;

                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service sits at index 3 but slot 3 now holds another sound; the
                    // playing item is then found by search, say at 5, and 5 becomes current.
                    index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        final AudioItem serviceItem;

                        serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Polls the service once a second while it plays, posting itself on the seek bar; it stops
     * rescheduling when playback stops or when the service or seek bar is gone. A position of -1
     * shows 0:00.
     */
    Runnable progressUpdater;

    {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                int position2;

                if (audioService != null && seekBar != null) {
                    position2 = audioService.getCurrentPosition();
                    if (position2 != -1) {
                        seekBar.setProgress(position2);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position2));
                        }
                    } else {
                        seekBar.setProgress(position2);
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

    /**
     * Each tick applies the current flag to the elapsed-time label, then flips it, so the label
     * alternates between visible and invisible. Ticks before the label has been looked up do
     * nothing.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((labelBlinkVisible)
                        ? TextView.VISIBLE
                        : TextView.INVISIBLE);
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * True for a non-null URI that differs from the last failed one; null gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Request codes 1, 2, 3 from setAsTypeWithPermission map to ringtone types 1, 2, 4 for the
     * stored item, applied only when the first result is a grant. The pending pair is cleared
     * afterwards on grant and denial alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Yields soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Reads the persisted mode, defaulting to OFF's name when none is stored. The stored string
     * must name a RepeatMode constant, which setRepeatMode ensures by storing name(); the playlist
     * and service fallbacks apply only if preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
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
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL as initialised; the fallback chain consults the playlist, then the
     * service, only for a null start value.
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
     * Registers a skeleton playlist with the manager, carrying the fixed id, source, modes and
     * this class name, then asks the manager to expand the track resource arrays into it and save
     * the result to the JSON file. The PLAYLIST_EXPANDED broadcast returns the built list, and the
     * refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.EXPAND", null,
                Audio132563.this.getApplicationContext(), Audio132563_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(Audio132563.this);
        expander.id = "Audio132563/playlist_589630_617121_132563";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio132563_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio132563_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio132563_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio132563_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio132563_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132563_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, restores the saved
     * scroll row, then handles pending auto-play. The auto-play index is cleared whether or not it
     * played; without auto-play or a start request the method returns early.
     */
    private void refreshPlaylistView() {
        int index;
        Playlist serviceList;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio132563.this,
                    Audio132563.this, Audio132563.this,
                    playlist, R.layout.audio_list_row_audio132563));
        } else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;

        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean locked = false;
                serviceList = audioService.getPlaylist();
                locked = playlist.isSamePlaylist(serviceList);
                // Autoplay starts only if the service is stopped, or is paused on a
                // different playlist. A service that is paused or playing on this playlist is not
                // restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !locked)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (startPlaybackOnConnect) {
                    boolean locked = false;
                    serviceList = audioService.getPlaylist();
                    locked = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !locked)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            startPlaybackOnConnect = false;
        }
    }

    /**
     * Expands the refresh action item when it exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean delay = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only with both a service and a playlist, and when the service holds the same playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The save intent carries only the file name, so the playlist is placed in the manager's
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.SAVE", null,
                Audio132563.this, Audio132563_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio132563_playlist.json");
        Audio132563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Any phone type other than NONE counts as phone capable, and a missing telephony manager is
     * treated as capable too.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm;

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Reconciles the cache record of each playlist track in the background and reports whether any
     * record changed; onPostExecute redraws only for an uncancelled run that changed something.
     * The activity field must be set before execution, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio132563 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean synced;

            synced = (Boolean) result;
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected Object doInBackground(Object[] p1) {
            boolean change;
            Playlist playlist;

            change = false;
            playlist = activity.playlist;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                boolean online, wifi;

                // The file-existence checks below run only on Wi-Fi; otherwise saved stays false.
                wifi = NetworkState.isWifi();
                online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    Playlist current;
                    boolean isTrackActive;
                    AudioItem currentAudioItem;

                    current = activity.audioService.getPlaylist();
                    isTrackActive = activity.playlist.isSamePlaylist(current);
                    currentAudioItem = AudioItem.empty();
                    if (isTrackActive) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentItem;
                            String uri;

                            uri = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem;
                                CacheItem.CacheState state;

                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record whose file cannot be confirmed is unmarked. A
                                // DOWNLOADED record becomes saved if its file exists and NONE
                                // otherwise, and counts as a change either way.
                                if (cacheItem.saved) {
                                    boolean saved;

                                    saved = false;
                                    if (wifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            saved = (new File(activity.audioCacheService.
                                                    getFilePath(cacheItem.fileName)).exists());
                                        }
                                    }
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved;

                                    saved = false;
                                    if (wifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            saved = (new File(activity.audioCacheService.
                                                    getFilePath(cacheItem.fileName)).exists());
                                        }
                                    }
                                    if (saved) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                state = cacheItem.state;
                                // QUEUED records are queued again when online; PLAYING or
                                // STREAMING records become STOPPED unless they belong to the
                                // service's current track of this playlist.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isTrackActive || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (isTrackActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;

                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, newState);
                                    change = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and DOWNLOADED reconciliation runs.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri;

                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean saved;

                                    saved = false;
                                    if (wifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            saved = (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        }
                                    }
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved;

                                    saved = false;
                                    if (wifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            saved = (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        }
                                    }
                                    if (saved) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(change);
        }
    }
}
