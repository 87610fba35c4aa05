/*
 * Shows a soundboard playlist as a scrolling list and routes taps and context-menu choices into
 * intents for a bound playback service, a cache service and a ringtone-setting service. The
 * playlist is either built straight from resource arrays in onCreate or fetched from a
 * playlist-manager service. The manager reports back through local broadcasts, and
 * PlaylistManagerReceiver then swaps the playlist field, syncs it into the service and redraws the
 * list. The playlist, audioService and the pendingPermissionRequest/pendingItemIndex pair are
 * shared across callbacks; the pair carries a ringtone request through confirmation dialogs, the
 * system write-settings screen and runtime permission results. onStart binds the service and
 * registers receivers, and onStop undoes both, so audioService stays null until the connection
 * callback runs.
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
 * Acts as its own click listener and as both PlaylistAdapter listeners, which is why refreshList
 * passes this three times when it creates the adapter.
 */
public class Audio137460 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means no name has been chosen yet. onCreate replaces it with
     * AppNames.getDefaultIndex, and the share paths use it for fallback text when no track text
     * can be built.
     */
    int appNameIndex = -1;
    /**
     * Set by audioConnection once the bind completes and cleared in onDestroy. Until then it is
     * null, so every caller checks it before sending service intents.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoader playlistLoader;
    private boolean cacheBound;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog. The String fields below hold
     * the text shown in it and are written to the saved state, so the dialog can be rebuilt after
     * the activity is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog (id 3) is fetching info for this item. It is saved as a
     * parcelable, so onCreate knows a fetch was in flight and onPrepareDialog(3) can start it
     * again.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against by isNewHtml; a live-stream item whose URI equals this value skips the
     * network fetch and shows empty info. It is volatile because it may be read and written from
     * different threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * selects the load path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset at the end of onPause. While it is
     * true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once it finds the item.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the
     * expandable-playlist paths in onCreate.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the text in the track title view and is saved across recreation, so error messages
     * survive a rotation.
     */
    private String statusText;
    // Intent parameters
    private int autoPlayTrackIndex;
    // Views
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Playlist playlist;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Holds 1 (ringtone), 2 (notification) or 3 (alarm), or -1 when no request is pending. The
     * same value doubles as the runtime permission request code that onRequestPermissionsResult
     * switches on.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index of the item the pending request applies to, or -1. It is cleared together
     * with pendingPermissionRequest on every path that ends the request.
     */
    private int pendingItemIndex;
    private PlayerType preferredPlayerType;
    /**
     * Created once and reused, so a new repeat-mode message replaces the text of the previous
     * toast instead of stacking a second one.
     */
    private Toast toast;
    private int sentinelWidth;
    private int sentinelHeight;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect. onStop
     * unbinds only when it is set.
     */
    private boolean serviceBound;
    /**
     * Prevents a second bindService while one is already outstanding. onStart and playTrack set it
     * before binding, and onStop clears it after unbinding.
     */
    private boolean serviceBindRequested;
    /**
     * These menu switches are fixed in the constructor: ringtone, notification and alarm entries
     * are on, and the share entry and share action are off.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    /**
     * Reposts itself every 1000 ms through the seek bar only while the service reports it is
     * playing. Once playback stops, it must be posted again to resume updates.
     */
    private Runnable positionUpdater;
    private AudioCacheService audioCacheService;
    /**
     * Recorded in onCreate. onPause compares it with the current rotation to tell a rotation from
     * other pauses.
     */
    private int displayRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets the -1 defaults that mean none or not yet known, then builds the two service
     * connections and the two runnables. These are inner classes, so they read and write this
     * activity's fields directly.
     */
    public Audio137460() {
        this.appNameIndex = -1;
        this.autoPlayTrackIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
        this.preferredPlayerType = PlayerType.STREAM;
        this.toast = null;
        this.sentinelWidth = -536870913;
        this.sentinelHeight = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = false;
        this.shareActionEnabled = false;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef is dereferenced; get()
                // can yield null, which the check below handles by doing nothing.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist serviceData = audioService.getPlaylist();
                    // If the service has no playlist, this one is handed over. If it holds the
                    // same playlist, the service's instance is adopted so the list shows the
                    // service's current index and state. A different non-empty playlist in the
                    // service is left alone.
                    if (serviceData == null || serviceData.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Set to 1, the same value this class sends as the player-type extra in
                        // every play intent it builds.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceData)) {
                        playlist = serviceData;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceData);
                        }
                    }
                    // An explicit autoplay index wins over playFirstOnConnect. Both are cleared
                    // afterwards so a later reconnect does not start the track again. If the
                    // playlist is still null here, refreshList handles autoplay once the playlist
                    // arrives.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        playFirstOnConnect = false;
                        return;
                    } else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                        return;
                    } else {
                        return;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference, and
                // serviceBindRequested stays as it was.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // selectCache runs before mergeAndDelete, so the shared cache file is already
                // selected when this activity's own cache file name is passed in.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio137460_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                playlistLoader = null;
            }
        };
        // Alternates the elapsed-time text between VISIBLE and INVISIBLE. INVISIBLE keeps
        // its layout space, so neighbouring views do not shift while it blinks.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int i;
                    TextView textView = timeCurrentView;
                    if (blinkOn) {
                        i = 0;
                    } else {
                        i = 4;
                    }
                    textView.setVisibility(i);
                    blinkOn = !blinkOn;
                }
            }
        });
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none to report; the bar still receives
                // the value and the time text shows 0:00. Any other position is formatted by
                // TimeFormatter into the elapsed-time view.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The view is looked up lazily because the field stays null until the
                        // first update finds it in the layout.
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
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds share text of the form "title (artist, album, year)" and wraps it in the listening_to
     * string. For example, title Boom with artist A and album B gives "Boom (A, B)", and album B
     * alone gives "Boom (B)". With no title the URI is used instead, and with neither the wrapped
     * text is empty.
     */
    private String getListeningText(AudioItem audioItem) {
        String item = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String str;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            item = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (artist == null || artist.length() <= 0) {
                hasArtist = false;
            } else {
                hasArtist = true;
            }
            if (album == null || album.length() <= 0) {
                hasAlbum = false;
            } else {
                hasAlbum = true;
            }
            if (year == null || year.length() <= 0) {
                hasYear = false;
            } else {
                hasYear = true;
            }
            // The parentheses appear only when at least one part is present. Parts keep the order
            // artist, album, year and are separated by ", ", so a missing artist never leaves a
            // leading comma.
            if (hasArtist || hasAlbum || hasYear) {
                item = item + " (";
                if (hasArtist) {
                    item = item + artist;
                    if (hasAlbum) {
                        item = item + ", " + album;
                    }
                    if (hasYear) {
                        item = item + ", " + year;
                    }
                } else if (!hasAlbum) {
                    if (hasYear) {
                        item = item + year;
                    }
                } else {
                    item = item + album;
                    if (hasYear) {
                        item = item + ", " + year;
                    }
                }
                item = item + ")";
            }
            // Shareable items also get their URI appended after a space, so a receiving app gets a
            // link as well as the title.
            if (audioItem.isShareable()) {
                if (item.length() > 0) {
                    str = item + " ";
                } else {
                    str = item;
                }
                item = str + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            item = audioItem.uri;
        }
        return getString(R.string.listening_to, item);
    }

    /**
     * Stores the request first so a dialog or permission callback can resume it. With storage
     * permission granted it applies the sound at once and clears the request. Otherwise it shows a
     * rationale dialog or asks directly, using the type as the request code so
     * onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
     */
    private void saveWithPermission(int type, int itemId) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Types 1 to 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
            // any other type applies nothing but still clears the pending request.
            switch (type) {
                case 1:
                    applySound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. showConfirmDialog attaches this
                        // listener to both buttons, so Cancel lands in the default branch and
                        // drops the request.
                        case -1:
                            ActivityCompat.requestPermissions(Audio137460.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            return;
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillisecs along with
     * the file name. onCreate passes 0 when a track-info fetch was in flight, and 86400000 (24 ×
     * 60 × 60 × 1000, one day) otherwise. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expansion.
     */
    private void requestLoadPlaylist(long maxAgeMillisecs) {
        Intent intentLoad = new Intent("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.action.LOAD", null, this, Audio137460_PlaylistManager.class);
        intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137460_playlist.json");
        intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intentLoad);
    }

    /**
     * The fetch callbacks call this with the result. It clears the task fields at once, so the
     * progress dialog's cancel listener no longer finds a task to cancel. The dialog swap is
     * posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference and treated like null: only the
                    // item title is shown, and the server-status section stays empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, title Boom with song title Live becomes Boom, a blank
                            // line, then Live, using the platform line separator.
                            trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status selects the online label. Listener counts and bitrate
                        // are formatted into one block, one value per line.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Reset so a freshly shown dialog starts at the top; a nonzero offset only
                    // comes from a saved state restored in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removing dialog 3 before showing dialog 2 replaces the progress spinner with
                    // the result. onPrepareDialog(2) then fills the view from the fields set
                    // above.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, if present, and persists it. A non-empty
     * message is shown in the reused toast; the options menu passes null to stay silent.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Stored under REPEAT_MODE as the enum name, in the same preferences file getRepeatMode
        // reads with valueOf. commit writes synchronously, so the value is on disk before the
        // toast appears.
        SharedPreferences myPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (myPreferences != null) {
            SharedPreferences.Editor myEditor = myPreferences.edit();
            if (myEditor != null) {
                myEditor.putString("REPEAT_MODE", repeatMode.name());
                myEditor.commit();
            }
        }
        if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener is given to OK and Cancel, so it must tell them apart by
     * whichButton. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null URL and for the URL stored as lastBadHtml; any other URL counts as
     * new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On API 23 and later, write-settings access is granted on a system settings screen rather
     * than in a runtime dialog. OK opens that screen for this package with request code 50, and
     * onActivityResult resumes the request from there. Cancel (-2), other buttons and dismissal
     * clear the pending pair.
     */
    private void requestWriteSettings(int type, int itemId) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Keeps the text in a field so it survives recreation, then shows it if the title view can be
     * found. The view is looked up again whenever the cached reference has been cleared.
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
     * Sets the playlist index first, so the list reflects the selection even without a service. A
     * play intent is sent only when the adapter has an item at that index and the service is
     * bound. Requires recyclerView, which onCreate sets.
     */
    private void playTrack(int trackIndex) {
        Intent intent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            // startService keeps playback alive independent of this binding; the bind below runs
            // only when no binding exists yet.
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that there is a
     * valid item, and that the item is not a live stream; ringtones also require telephony. Each
     * failure shows its own long toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void applySound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The case values match RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4), which are the only values applySound receives. Anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it asks the
     * cache service for the full path and checks the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Registers an empty playlist shell with this list's id, modes and class name as the manager's
     * current playlist. The EXPAND intent then carries the four resource-array ids so the service
     * can fill the shell and save it to the JSON file. Refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void startExpandPlaylist() {
        Intent intentManager = new Intent("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137460_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137460/playlist_589630_617121_137460";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio137460_PlaylistManager.setCurrentPlaylist(expander.build());
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137460_track_files);
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137460_track_titles);
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137460_track_descriptions);
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137460_track_types);
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137460_playlist.json");
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentManager);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the position saved by saveListIndex. Finally it consumes any pending autoplay
     * request if the service is bound.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio137460);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences myPreferences = getPreferences(Context.MODE_PRIVATE);
            if (myPreferences != null) {
                int listIndex = myPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean playlistMatches;
                // For example, with autoPlayTrackIndex 3 and the service paused on this same
                // playlist, nothing plays, but the index is still reset to -1, so it never fires
                // later.
                if (this.autoPlayTrackIndex >= 0) {
                    playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !playlistMatches), since && binds
                    // tighter than ||.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (this.playFirstOnConnect) {
                    playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF. valueOf never returns null, so the playlist/service/OFF
     * fallbacks run only when the preferences object is null; a stored text that is not an enum
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences myPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (myPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(myPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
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
     * Saves the first fully visible row under listIndex in this activity's private preferences.
     * When no row is fully visible the finder returns -1 and 0 is saved instead. Nothing is
     * written if the layout manager is missing.
     */
    private void saveListIndex() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            int listIndex2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex2 != -1) {
                listIndex = listIndex2;
            }
            SharedPreferences myPreferences = getPreferences(Context.MODE_PRIVATE);
            if (myPreferences != null) {
                SharedPreferences.Editor myEditor = myPreferences.edit();
                if (myEditor != null) {
                    myEditor.putInt("listIndex", listIndex);
                    myEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. Prev/next and the service broadcast receiver use it to decide whether the
     * service owns the current position.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 the write-settings permission comes from the manifest, so no check is made and
     * the result is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without telephony. A missing
     * TelephonyManager is treated as a phone, so the ringtone entry stays available.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, it only sets the pending flag, which onCreateOptionsMenu acts on.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
            return;
        }
        this.refreshProgressPending = true;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Publishes this.playlist as the manager's current playlist before sending SAVE, because the
     * intent itself carries only the file name.
     */
    private void saveSoundboardPlaylist() {
        Intent intentManager = new Intent("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.action.SAVE", null, this, Audio137460_PlaylistManager.class);
        intentManager.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137460_playlist.json");
        Audio137460_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intentManager);
    }

    // Hands the new playlist to the service, carrying over the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare runs before the comparisons. When the service's playlist already
        // matches this.playlist, only the playback position is carried over. When it is neither
        // matching nor the same playlist as newPlaylist, nothing is handed over at all.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // service's current item; otherwise the new playlist is searched, first by
                    // item and then by URI. For example, a track playing at index 4 that moved to
                    // index 2 gets 2, and an unfound track gets -1, which the validity check
                    // ignores.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 for no position, are ignored; a real row plays and logs a
        // Soundboard/Play analytics event.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137460");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
        // share) and the playlist index as its item id; onContextItemSelected decodes both.
        // Nothing is added for an invalid index, and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137460_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. A request resumes only when both
        // pending values are set, and saveWithPermission may still ask for storage permission. If
        // write access was not granted the request is dropped. super runs for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || pendingItemIndex == -1)) {
                    saveWithPermission(this.pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent controlIntent;
            final int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index (0 without a playlist), with player type 1.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    int currentIndex;
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    controlIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    controlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
                    controlIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(controlIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio137460");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the position itself; otherwise
                // only the local index moves and the list is redrawn, so the next play starts from
                // there.
                if (isCurrentPlaylistPlaying()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index and the group id selects the action. An item id of -1
        // goes straight to super.
        int menuId = item.getItemId();
        if (menuId != -1) {
            AudioItem audioItem;
            Intent service;
            int requestCodeDownload = item.getGroupId();
            // Group 6 records the item and shows the progress dialog. onPrepareDialog(3) then
            // starts the fetch, so the order of these two steps matters.
            if (requestCodeDownload == 6) {
                // Track info
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (requestCodeDownload) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Ringtone-type actions first need write-settings access, granted through
                        // the system screen when missing, and then storage permission inside
                        // saveWithPermission.
                        if (canWriteSettings()) {
                            saveWithPermission(1, menuId);
                        } else {
                            requestWriteSettings(1, menuId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, menuId);
                        } else {
                            requestWriteSettings(2, menuId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, menuId);
                        } else {
                            requestWriteSettings(3, menuId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem2 = this.playlist.getItem(menuId);
                            if (audioItem2 != null) {
                                String newPath = getListeningText(audioItem2);
                                // Falls back to a listening_to text naming the app when the item
                                // gives no text; the chooser is opened only when an intent was
                                // built.
                                if (newPath.length() == 0) {
                                    newPath = getString(R.string.listening_to, AppNames.getName(this, this.appNameIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", newPath);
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
                default:
                    switch (requestCodeDownload) {
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(menuId);
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // Wraps a play intent and a playlist load intent in
                                    // PendingIntents for the cache service to fire after the
                                    // download. Each gets its own code from RequestCodes.next():
                                    // with flags 0, a PendingIntent that matches an existing one
                                    // is reused with the old extras.
                                    int requestCodePlay = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", menuId);
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137460_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio137460_PlaylistManager.createLoadIntent(this, "Audio137460_playlist.json");
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCodePlay, playIntent, 0);
                                    if (pendingPlay != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise a DOWNLOAD intent with autoplay and
                                        // the pending play intent starts it. Either way the break
                                        // leads to the analytics event below.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                            break;
                                        }
                                        Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(serviceIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(menuId);
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // Queues a download without autoplay, directly when the cache
                                    // service is bound and through a DOWNLOAD intent otherwise;
                                    // live streams and local items are skipped.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(audioItem.uri);
                                        return true;
                                    }
                                    service = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                    startService(service);
                                    return true;
                                }
                            }
                            return true;
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                audioItem = this.playlist.getItem(menuId);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(menuId);
                            break;
                        case 16:
                            // Pause (16) and stop (17) act only when the chosen row is the
                            // service's current item in this same playlist; any other row just
                            // consumes the selection.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(service);
                                return true;
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(service);
                                return true;
                            }
                            return true;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean newItemSelected = false;
                                // For the current item, seeks to 0 and resets stored progress. For
                                // other items only the stored progress is reset, which needs the
                                // cache service. The list is redrawn only when something changed.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(menuId), 0);
                                    }
                                    newItemSelected = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(menuId), 0);
                                    newItemSelected = true;
                                }
                                if (newItemSelected) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(menuId);
                                if (audioItem != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                                        return true;
                                    }
                                    service = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    startService(service);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Reached only through a break in the inner switch, which happens in cases 11,
                    // 14 and 15, so only play-type actions log the event. A break from the outer
                    // cases 1 to 4 skips it and returns true below.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio137460");
                    return true;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field and only records that a track-info fetch was in flight
        // before recreation; it forces the fresh playlist load below.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137460_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameIndex == -1) {
            this.appNameIndex = AppNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the key written in onSaveInstanceState, or the value comes
            // back null or 0.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Pushes the restored text into the title view right away, since the view was
                // recreated empty.
                setStatusText(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // If the manager is already loading or expanding, no new request is made, and the list
        // waits for that broadcast. A fresh start only recomputes expandability, and an expansion
        // in progress gets its progress indicator back.
        if (!Audio137460_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137460_track_types, R.array.Audio137460_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || showingTrackInfo) {
                    // A maximum age of 0 is passed when track info was showing or being fetched,
                    // and one day otherwise.
                    requestLoadPlaylist(0);
                } else {
                    requestLoadPlaylist(86400000);
                }
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with saved repeat and shuffle modes, so the list is filled without the manager
                // service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio137460/playlist_589630_617121_137460";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio137460_track_files, R.array.Audio137460_track_titles, R.array.Audio137460_track_descriptions, R.array.Audio137460_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value, so the refresh action
                // appears exactly when the playlist is expandable.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137460_track_types, R.array.Audio137460_track_files);
            }
            if (Audio137460_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept for onPause, which compares it with the rotation at pause time.
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
        // fetched. OK or cancel on dialog 2 clears showingTrackInfo, so a later state save does
        // not reopen it.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and forgets the item.
                        // removeDialog discards the dialog so the next showDialog(3) builds a
                        // fresh one. If the task has already finished, showTrackInfo has cleared
                        // it and nothing happens here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the share icon in the toolbar.
                // When sharing is off the item is removed entirely.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // The refresh item is kept for expandable playlists, and progress requested before the
            // menu existed starts now. Otherwise the item is removed and the field cleared so
            // startRefreshProgress only records a pending request.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                startRefreshProgress();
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

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is really finishing. A retained configuration change
        // skips the stop so the service keeps playing. A track-info task still running is
        // cancelled so it does not call back into this instance.
        if (!(this.audioService == null || this.retainedForConfig || !this.audioService.isPlaying())) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Unhandled ids, including the two shuffle choices, fall through to super; everything else
        // reports itself as handled.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshList can restore it
                // when the expanded playlist arrives.
                saveListIndex();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio137460");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply without a toast and only when a playlist exists; without
                // one, the menu event goes to super.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode2, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode3 = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode3, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // The share text comes from the service's current track when it has one, skipping
                // the no_track placeholder title; shareable items add their URI. Otherwise the
                // playlist's current item is used, and the app name is the last fallback.
                String cachedDescription = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        cachedDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (cachedDescription.length() > 0) {
                            cachedDescription = cachedDescription + " ";
                        }
                        cachedDescription = cachedDescription + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    cachedDescription = getListeningText(this.playlist.getCurrentItem());
                }
                if (cachedDescription.length() == 0) {
                    cachedDescription = getString(R.string.listening_to, AppNames.getName(this, this.appNameIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", cachedDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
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

    @Override
    protected void onPause() {
        super.onPause();
        // Playing audio is stopped only when the display rotation equals the one recorded in
        // onCreate. A different rotation is taken as a configuration change under way, and
        // playback continues. The scroll position is saved on every pause.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (this.displayRotation == currentRotation) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListIndex();
        // Cleared after the checks, so a retain flag set for one configuration change does not
        // protect playback later.
        this.retainedForConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, server, description) is hidden with GONE
     * when its text is null or empty. Text is set only on visible sections. The saved scroll
     * offset is applied after layout via post, and only when the description section is shown. For
     * dialog 3 the fetch starts here, with the task chosen by item kind: live stream, asset or
     * other URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView v;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                int visibility;
                v = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        v.setText(getString(R.string.track_has_no_title));
                    } else {
                        v.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (separator != null) {
                    separator.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.VISIBLE) {
                        text.setText(this.trackInfoArtist);
                    }
                    text.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (separator != null) {
                    separator.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.VISIBLE) {
                        text.setText(this.trackInfoAlbum);
                    }
                    text.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (separator != null) {
                    separator.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.VISIBLE) {
                        text.setText(this.trackInfoYear);
                    }
                    text.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (separator != null) {
                    separator.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.VISIBLE) {
                        text.setText(this.trackInfoShoutcast);
                    }
                    text.setVisibility(visibility);
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                separator = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (separator != null) {
                    separator.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.VISIBLE) {
                        text.setText(this.trackInfoDescription);
                    }
                    text.setVisibility(visibility);
                    if (visibility == View.VISIBLE) {
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the dialog's layout pass;
                                    // scrolling before layout would have no content height to move
                                    // through.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams, the network fetch runs only for a URI that is not
                    // lastBadHtml; otherwise empty info is shown at once through showTrackInfo.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        DownloadCallback liveCallback = new DownloadCallback(this, item);
                        StreamInfoTask2 liveTask = new StreamInfoTask2(liveCallback);
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                Audio137460TrackInfoCallback callback = new Audio137460TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // Asset items are opened relative to the playlist folder when it is set.
                        // For example, folder sounds and URI boom.mp3 open sounds/boom.mp3.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and item are cleared and a reset
                        // runnable is posted for the item, so the spinner does not stay up
                        // forever.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio137460ResetTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by StreamInfoTask from
                // their URI, with the same callback used for assets.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, for example after the fetch was cancelled, an error toast is
            // posted instead.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Checks the submenu entry matching the saved repeat mode. The starting value
                // makes off the default if the mode matches no case.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones saveWithPermission used. A denial, or a result with no grant
        // entries, drops the request silently. The pending pair is cleared for every code,
        // including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status triggers a fresh expansion and SAVED
        // a reload with a one-day maximum age; other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio137460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestLoadPlaylist(86400000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change, so onDestroy and onUserLeaveHint
        // leave playback running.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The in-flight item is written only when present, since onCreate treats its presence as a
        // signal to restart the fetch.
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start, so a player type changed elsewhere applies on return.
        this.preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds through the SoundboardService START action. audioConnection then stores the
        // service from the binder and applies the playlist.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // three, so every start registers each receiver exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter mediaStateFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            mediaStateFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaStateFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            mediaStateFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            mediaStateFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            mediaStateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, mediaStateFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter mediaStateFilter2 = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            mediaStateFilter2.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            mediaStateFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, mediaStateFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistMediaStateFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMediaStateFilter.addAction("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMediaStateFilter.addAction("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMediaStateFilter.addAction("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMediaStateFilter.addAction("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.ERROR");
            playlistMediaStateFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistMediaStateFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding, so a running
        // operation is not overlapped by a second write.
        if (this.playlistExpandable && !Audio137460_PlaylistManager.isSavingOrExpanding(this)) {
            saveSoundboardPlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only if bound, then clears both bind flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again later; stopping refresh progress also
        // clears any pending request.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // A swatch color of -1 is ignored, so the previous toolbar color stays.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves for another app. Playback stops unless a configuration
        // change is retaining this instance.
        if (!(this.audioService == null || this.retainedForConfig || !this.audioService.isPlaying())) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's fields directly; callers must keep the owner alive while the task
         * runs and cancel it in onStop.
         */
        Audio137460 owner;

        private CacheSyncTask(Audio137460 owner) {
            this.owner = owner;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                AudioItem audioItem;
                // Network state is sampled once, before the loop, so every item in one pass is
                // judged against the same Wi-Fi and connectivity values.
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    boolean playlistMatches;
                    AudioItem serviceItem;
                    playlistMatches = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    if (playlistMatches) {
                        serviceItem = this.owner.audioService.getCurrentItem();
                    } else {
                        // With another playlist in the service, an empty item stands in, so no row
                        // here counts as the service's current item.
                        serviceItem = AudioItem.empty();
                    }
                    int size = this.owner.playlist.size();
                    changed = false;
                    // The cancel check in the loop condition lets onStop end a long pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemMatches = audioItem.isSameAs(serviceItem);
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A saved item stays saved only on Wi-Fi with its file present. A
                                // DOWNLOADED item becomes saved under the same test and otherwise
                                // drops to NONE. For example, a downloaded item whose file was
                                // deleted is reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(isWifi && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued once online, but only for remote
                                // non-live items. A PLAYING or STREAMING mark on any row the
                                // service is not playing is turned into STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !itemMatches)) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // row's state untouched here.
                            if (playlistMatches && itemMatches) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the saved and downloaded reconciliation runs;
                    // the continue statements skip rows that need no change, so changed marks only
                    // real updates.
                    int size2 = this.owner.playlist.size();
                    changed = false;
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        audioItem = this.owner.playlist.getItem(i2);
                        if (audioItem != null) {
                            String uri2 = audioItem.uri;
                            if (this.owner.audioCacheService.hasItem(uri2)) {
                                CacheItem cacheItem2 = this.owner.audioCacheService.getCacheItem(uri2);
                                if (cacheItem2.saved) {
                                    if (isWifi && this.owner.cachedFileExists(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemSaved(uri2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && this.owner.cachedFileExists(cacheItem2.fileName)) {
                                        this.owner.audioCacheService.setItemSaved(uri2, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                // A playlist without a cache service reports no change, and a null playlist also
                // ends with changed still false.
                return new Boolean(false);
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // soundboard's playback never moves this screen's seek bar.
            if (isCurrentPlaylistPlaying()) {
                RecyclerView.Adapter adapter;
                // A state change redraws the whole list, since the playing and paused marks live
                // in the rows.
                if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                    intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // A missing position extra counts as 0, so the bar and time reset rather
                        // than keep a stale value.
                        int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playWhenFinished;
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds this one. After replacement the comparison would be made
                // against the new playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playWhenFinished = true;
                } else {
                    playWhenFinished = false;
                }
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result as a static current playlist. The saved repeat
                // and shuffle modes are reapplied because the loaded copy carries its own values.
                Playlist loadedPlaylist = Audio137460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back at once; an expanded one is not saved here,
                    // because startExpandPlaylist already asked the manager to save after
                    // expanding.
                    saveSoundboardPlaylist();
                    if (playWhenFinished) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                startExpandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playWhenFinished2;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playWhenFinished2 = true;
                } else {
                    playWhenFinished2 = false;
                }
                Playlist.RepeatMode repeatMode3 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist loadedPlaylist2 = Audio137460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    playlist = loadedPlaylist2;
                    playlist.repeatMode = repeatMode3;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playWhenFinished2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, stopping the refresh progress that startExpandPlaylist began.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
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
}
