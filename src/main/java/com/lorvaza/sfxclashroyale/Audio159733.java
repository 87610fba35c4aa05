/*
 * Shows a list of sound tracks, plays them through a bound audio service, and offers per-track
 * actions from a context menu. The playlist comes from one of two places: it is built straight
 * from resource arrays, or, when it is expandable, a playlist manager service loads, expands or
 * saves it as a JSON file and reports back through local broadcasts. PlaylistManagerReceiver
 * installs each new playlist, syncs it into the service and refills the adapter. Playback commands
 * go out as start-service intents, and AudioServiceReceiver carries playback state back into the
 * list and seek bar. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters them.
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
 * The activity passes itself to the PlaylistAdapter as click listener and context-menu listener,
 * so row taps arrive in onItemClick and row long-presses arrive in onCreateItemContextMenu.
 */
public class Audio159733 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. It stays null until the
     * first connection, so every use checks it first.
     */
    private AudioService service;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When cacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (id 2). setTrackInfo fills these fields, or onCreate restores
     * them after recreation, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is saved with the instance state, and a
     * non-null value on restore makes onCreate treat track info as being shown.
     */
    AudioItem pendingItem;
    /**
     * The background task running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream url whose station lookup ended with error code -3 or -1. shouldFetchStationHtml
     * refuses that url. The field is volatile because it is written from a task callback and read
     * elsewhere, and it is persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays describe a playlist the manager must expand. Only then do
     * load, save, refresh and restart handling apply.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next updateAdapter or service connection plays track 0, unless autoPlayTrack
     * asks for a specific track.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint read it so a configuration change does not stop playback.
     */
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view marks a running expansion. It is null when the
     * menu is not built or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed. onCreateOptionsMenu replays it
     * once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoad;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int swatchColor;
    /**
     * Last status line, such as a playback error message. It is saved with the instance state so
     * the track title view shows it again after recreation.
     */
    private String statusText;
    /**
     * -1 until onCreate takes the default index from AppNames. It picks the app name used in share
     * text when no track text is available.
     */
    int appId = -1;
    /**
     * Pending ringtone request: the type is the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the index is the track. The value -1 in both means nothing is pending, and each
     * dialog or result path resets them to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindingService = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Which visibility the blink timer applies next; it flips on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity, the main thread. The task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * the service connection or by updateAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it reconciles the service's playlist with the
     * one shown here, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef. If get() yields null, service
            // stays null and the playlist handover below is skipped.
            Audio159733.this.service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio159733.this.serviceBound = true;
            if (Audio159733.this.playlist != null && Audio159733.this.service != null) {
                Playlist current = Audio159733.this.service.getPlaylist();
                // Three outcomes. The service holds a non-empty playlist that is the same list:
                // the screen adopts the service's instance so it shows the live current index. It
                // holds a different non-empty list: that list is left alone. It holds nothing:
                // this screen's playlist is handed over.
                if (current != null && current.size() != 0) {
                    if (Audio159733.this.playlist.isSamePlaylist(current)) {
                        Audio159733.this.playlist = current;
                        Audio159733.this.service.playerType = 1;
                        Audio159733.this.service.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio159733.this.recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio159733.this.service.setPlaylist(Audio159733.this.playlist);
                    Audio159733.this.service.playerType = 1;
                    Audio159733.this.service.setAutoPlay(false);
                }
                // A specific auto-play track wins over the generic auto-play of track 0. Both
                // flags are cleared so playback starts only once per launch.
                if (Audio159733.this.autoPlayTrack >= 0) {
                    Audio159733.this.playTrack(Audio159733.this.autoPlayTrack);
                    Audio159733.this.autoPlayTrack = -1;
                    Audio159733.this.autoPlayPending = false;
                    return;
                }
                if (Audio159733.this.autoPlayPending) {
                    Audio159733.this.playTrack(0);
                    Audio159733.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            Audio159733.this.serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect it selects the shared "audio_cache.dat" store first and
     * then merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio159733.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio159733.this.cacheBound = true;
            Audio159733.this.cacheService.selectCache("audio_cache.dat");
            Audio159733.this.cacheService.mergeAndDelete("Audio159733_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio159733.this.cacheBound = false;
            // A disconnected cache service invalidates any pending load.
            Audio159733.this.pendingLoad = null;
        }
    };
    // Toggles the visibility of the current time label on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio159733.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so
                // the layout does not jump while it blinks.
                if (Audio159733.this.timeVisible) {
                    view = Audio159733.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio159733.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio159733.this.timeVisible = !Audio159733.this.timeVisible;
            }
        }
    });
    // Updates the seek bar and time label once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio159733.this.service != null) {
                if (Audio159733.this.seekBar != null) {
                    int position = Audio159733.this.service.getCurrentPosition();
                    if (position != -1) {
                        Audio159733.this.seekBar.setProgress(position);
                        Audio159733.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Audio159733.this.seekBar.setProgress(position);
                        Audio159733.this.setTimeText("0:00");
                    }
                    if (Audio159733.this.service.isPlaying()) {
                        Audio159733.this.seekBar.postDelayed(Audio159733.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence. Title "Boom" with artist "A" and year "2" gives "Boom (A, 2)".
     * With only album "X" it gives "Boom (X)". With only a year it gives "Boom (2)". A remote item
     * then adds a space and its uri. An empty title falls back to the uri alone, and a null item
     * or empty uri leaves the text empty. The result is always wrapped in the listening_to string.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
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
                // Remote items carry their address in the share text. The space is added only when
                // the title is non-empty, which is always true on this branch.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of a ringtone request, after write-settings access is confirmed. It checks
     * external storage write permission. Without it, it either asks directly or shows a rationale
     * dialog first, using the type as the permission request code so that
     * onRequestPermissionsResult can resume. With permission it sets the sound at once.
     */
    private void requestSetRingtone(int type, int index) {
        this.permissionRequestType = type;
        this.permissionRequestIndex = index;
        // A result other than PERMISSION_GRANTED means storage writes are not allowed yet.
        // When the platform says a rationale should be shown, the request goes through an
        // explanation dialog first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is the dialog button: -2 (negative) drops the request, and -1
                        // (positive) asks for the permission. The request fields stay set on that
                        // path so the result callback still has the track index.
                        switch (which) {
                            case -2:
                                Audio159733.this.permissionRequestType = -1;
                                Audio159733.this.permissionRequestIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio159733.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio159733.this.permissionRequestType);
                                return;
                            default:
                                Audio159733.this.permissionRequestType = -1;
                                Audio159733.this.permissionRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio159733.this.permissionRequestType = -1;
                        Audio159733.this.permissionRequestIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the platform prompt is shown directly. The stored type and
            // index stay until onRequestPermissionsResult reads them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the menu type to the ringtone type code that setRingtone and getRingtoneTypeName
        // use: 1 stays 1, 2 stays 2, and 3 becomes 4 (alarm). Any other type does nothing, but the
        // request is cleared either way.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; the second starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.action.LOAD", null, this,
                Audio159733_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159733_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a fetch result. With song title "Song" for an item titled
     * "Radio", the title becomes "Radio", two line separators, then "Song". A non-zero status
     * selects the online text and zero the offline text, followed by listener counts and bitrate,
     * one per line.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcast;
        // The result is compared by reference with TrackInfo2.empty(), so only that exact object,
        // or null, takes the title-only path with no station text.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are reset to empty so values from an earlier dialog never show.
        // onPrepareDialog then hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for finished track-info fetches. The pending fields are cleared first so a later
     * save does not restore a finished fetch. The dialog work is posted to the handler so it runs
     * on the main thread: remove the progress dialog, fill the fields, reset the scroll, and show
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio159733.this.removeDialog(3);
                    Audio159733.this.setTrackInfo(audioItem, trackInfo);
                    Audio159733.this.trackInfoScrollY = 0;
                    Audio159733.this.showingTrackInfo = true;
                    Audio159733.this.showDialog(2);
                    Audio159733.this.shouldFetchStationHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under "REPEAT_MODE" in the same preferences file that getRepeatMode reads. commit writes
     * synchronously. The single Toast is reused, so quick repeated taps replace its text instead
     * of queueing toasts. A null or empty message shows nothing, as the options menu calls do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True only when the cache service is present, the name is non-empty, and the path the cache
     * service resolves for it exists on disk.
     */
    private boolean fileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null url or for the url last recorded in lastBadHtml, so a station that already
     * failed is not queried again.
     */
    private boolean shouldFetchStationHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of a ringtone request when the app may not change system settings. A positive
     * answer opens the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes with requestSetRingtone.
     */
    private void requestWriteSettings(int type, int index) {
        this.permissionRequestType = type;
        this.permissionRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio159733.this.permissionRequestType = -1;
                        Audio159733.this.permissionRequestIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio159733.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio159733.this.permissionRequestType = -1;
                        Audio159733.this.permissionRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio159733.this.permissionRequestType = -1;
                Audio159733.this.permissionRequestIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. When the
     * service's list does not match this.playlist (which callers have already set to newPlaylist),
     * it continues only if the two are the same playlist. It then finds the service's current item
     * in newPlaylist, by its stored index, by item, or by uri, and makes that the current index.
     * The playback position is copied over before the swap.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.service != null && newPlaylist != null) {
            Playlist current = this.service.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    // A service that is busy with a different playlist keeps it; nothing is
                    // replaced.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri, and -1 results when it is absent.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whether or not the lists matched, so the new playlist resumes at the
                // service's position.
                newPlaylist.playbackPosition = this.service.getPlaybackPosition();
            }
            this.service.setPlaylist(newPlaylist);
            this.service.playerType = 1;
        }
    }

    /**
     * Stores the text so it survives recreation. The view is looked up lazily, because playTrack
     * and onStop null the cached reference.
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
     * Selects the track locally and then, only when the adapter has an item at that index and the
     * service is connected, hands the playlist to the service and starts the play action with the
     * track index. If the service is not bound it binds again with BIND_AUTO_CREATE (flag 1).
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.playerType = 1;
            this.service.setAutoPlay(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for a ringtone (type 1) a phone radio. The first that fails shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and it
     * reports through the broadcasts registered in onStart.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the ringtone type codes 1, 2 and 4 and returns their display name. Any other
     * value throws IllegalArgumentException; the callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "soundboard_event", the lowercased literal followed by a suffix.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays. An empty playlist
     * carrying the id, modes and class name is placed with the manager before the EXPAND intent is
     * sent, and the manager is asked to save the result. The refresh progress stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio159733_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio159733/playlist_589630_617121_159733";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio159733_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio159733_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio159733_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio159733_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio159733_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159733_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved under "listIndex" and performs any pending auto-play. && binds tighter than
     * ||, so playback starts when the service is stopped, or when it is paused on a different
     * playlist. A service playing, or paused on this same list, is left untouched.
     */
    private void updateAdapter() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio159733));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.service != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it never
                // fires again later.
                this.autoPlayTrack = -1;
            } else {
                // With nothing to auto-play, the method ends here and autoPlayPending is not
                // touched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Reads the saved mode name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name. The playlist, the service and finally OFF are
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                0);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.service != null) {
                return this.service.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL on every call: the local starts non-null, so the fallback branch is never
     * entered.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.service != null) {
                return this.service.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row in this activity's private preferences under "listIndex",
     * which updateAdapter reads back. When no row is fully visible the position is -1, and 0 is
     * stored instead.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the label up lazily, because the view may not have been found yet when the first
     * position arrives.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True when the service's playlist is the same list shown here. The playback receiver and the
     * prev/next buttons use it to decide whether to talk to the service or only move the local
     * index.
     */
    private boolean isServicePlayingPlaylist() {
        return this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs the user-granted write-settings permission. Earlier
     * versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without a phone radio, where a ringtone
     * is refused. A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
     * the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Also clears any remembered request, so a later menu build does not start the progress again.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The current playlist is placed with the manager before the SAVE intent is sent; the manager
     * broadcasts PLAYLIST_SAVED when done.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.action.SAVE", null, this,
                Audio159733_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio159733_playlist.json");
        Audio159733_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, so a row without a valid position never starts playback.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio159733");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio159733_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * access was granted and a request is still pending, the flow continues with the
     * storage-permission step; otherwise the pending request is dropped. Every result is still
     * passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.permissionRequestIndex != -1) {
                    requestSetRingtone(this.permissionRequestType, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player controls. Play hands the playlist to the service and starts at the current
     * index, or at 0 without a playlist. Pause and stop are forwarded as service actions. Prev and
     * next go to the service only when it is playing this list; otherwise they move the local
     * index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.playerType = 1;
                    Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio159733");
                }
            } else if (id == R.id.pause) {
                if (this.service != null) {
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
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
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then one track, then all tracks, then OFF again, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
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
     * The item id is the track index and the group id is the action. Group 6 opens the track-info
     * flow. Groups 1 to 3 set a system sound, groups 1 to 4 are this screen's own entries, and 11
     * to 19 are cache and player actions. A labelled break out of the outer switch returns true
     * without analytics. A plain break inside the inner switch falls through to the analytics
     * call.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean refresh = false;
                groups:
                switch (groupId) {
                    // Ringtone, notification and alarm share one order: write-settings access
                    // first, then external storage permission, then setRingtone.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the track's text through a plain-text SEND intent. An empty text
                    // falls back to the app name, and a missing playlist or item shows an error
                    // toast instead.
                    case 4:
                        if (this.shareEnabled) {
                            int errorResId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, this.appId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    errorResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorResId = R.string.error_no_playlist;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            // Downloads a cacheable, non-live track and plays it once it is ready.
                            // The play intent carries the track, the playlist id, the manager's
                            // action prefix, the title, and a PendingIntent that starts a playlist
                            // load. That play intent is itself wrapped in a PendingIntent handed
                            // to the cache download.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent takes its own code from
                                        // RequestCodes.next(). The platform treats PendingIntents
                                        // with equal request codes and matching intents as one and
                                        // the same.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio159733_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio159733_PlaylistManager.createLoadIntent(this,
                                                "Audio159733_playlist.json");
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service downloads directly. Otherwise
                                            // AudioCacheService is started with a DOWNLOAD intent
                                            // that carries the same auto-play PendingIntent.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a cacheable, non-live track for download without auto-play,
                            // through the bound cache service or a DOWNLOAD intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it the item is
                            // left as it is.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the track and then log the play event.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only when the service is playing this playlist
                            // and the chosen track is its current one, so a long-press on another
                            // row cannot pause unrelated playback.
                            case 16:
                                if (this.service != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.service.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.service.playerType = 1;
                                    this.service.setAutoPlay(false);
                                    serviceIntent = new Intent(this.service.getPauseAction(), null, this,
                                            this.service.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.service != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.service.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.service.playerType = 1;
                                    this.service.setAutoPlay(false);
                                    serviceIntent = new Intent(this.service.getStopAction(), null, this,
                                            this.service.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            // Rewinds the track. If it is the service's current track, the player
                            // seeks to 0. The cached progress for its uri is reset whenever the
                            // cache service exists. The rows are redrawn only when something
                            // changed.
                            case 18:
                                if (this.service != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.service.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.service.playerType = 1;
                                        this.service.setAutoPlay(false);
                                        this.service.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        refresh = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        refresh = true;
                                    }
                                    if (refresh) {
                                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file for the track, through the bound cache
                            // service or a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio159733");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores saved dialog and menu state, and reads any auto-play request. It
     * then chooses how the playlist arrives. If the manager is idle, an expandable playlist is
     * loaded from its JSON file and any other one is built from the resource arrays at once. If
     * the manager is already busy, the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio159733_activity_title);
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A fetch that was still pending at save time counts as restoring track info, which
            // changes the load age chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio159733_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio159733_track_types,
                    R.array.Audio159733_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While the track-info dialog is shown or being restored,
                // 0 is passed as the maximum age instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, so the list fills without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio159733/playlist_589630_617121_159733";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio159733_track_files,
                        R.array.Audio159733_track_titles, R.array.Audio159733_track_descriptions,
                        R.array.Audio159733_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                this.playlist = withTracks.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The manager is busy, so the playlist is not requested again. On a fresh start
                // the expandability flags are computed here because no saved state supplies them.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio159733_track_types, R.array.Audio159733_track_files);
            }
            if (Audio159733_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stored for onPause, which stops playback only when the rotation is unchanged.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 is the indeterminate progress shown during a
     * fetch. The inflated info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio159733.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio159733.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption allowed and
                // removes the dialog. The next showDialog(3) then builds a new one, whose
                // preparation starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio159733.this.pendingTask != null) {
                            Audio159733.this.pendingTask.cancel(true);
                            Audio159733.this.pendingTask = null;
                            Audio159733.this.pendingItem = null;
                            Audio159733.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh entry is kept only when needRefreshAction is set, and a progress request made
     * earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, then
     * cancels any running fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.service != null && !this.configChanging && this.service.isPlaying()) {
            startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    /**
     * Unhandled items, including both shuffle entries and the repeat entries when there is no
     * playlist, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so updateAdapter returns to the same
            // row once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio159733");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With an active service, the share text is the now-playing text (unless it is the
            // no_track placeholder) followed by a remote item's uri. Otherwise it uses the
            // playlist's current item. If nothing is found it names the app.
            case R.id.share: {
                String text = "";
                if (this.service != null && this.service.isActive()) {
                    String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, this.appId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stops playback when the screen is paused at the same rotation it was created with. A
     * rotation recreates the activity with a different rotation, so playback continues through it.
     * configChanging is reset here so that a later onRetainCustomNonConfigurationInstance call
     * alone decides whether a recreation is under way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.service != null && this.service.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            }
        }
        saveScrollPosition();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the stored fields. Dialog 3 starts the fetch that fits the pending
     * item: a station lookup for live streams, a descriptor read for bundled assets, and a stream
     * read for anything else. Each fetch ends in showTrackInfo, or in a posted toast on failure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) is VISIBLE with its
            // text when the value is non-empty and GONE otherwise. setTrackInfo always leaves
            // artist, album and year empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when the description is shown.
                        // It is posted to the scroll view rather than applied during dialog
                        // preparation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio159733.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description branch ends preparation here, after scheduling the
                        // scroll.
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams get a station lookup unless this url already failed. A
                    // known-bad url opens the dialog at once with empty info.
                    if (shouldFetchStationHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask2.DownloadListener stationReceiver = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                Audio159733.this.showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 stationTask = new StreamInfoTask2(stationReceiver);
                        this.pendingTask = stationTask;
                        stationTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                // Non-stream items report through a TrackInfoListener bound to this activity and
                // item.
                this.pendingItem = audioItem;
                TrackInfoListener trackInfoReceiver = new Audio159733TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoReceiver);
                    this.pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder: folder "sounds" and
                        // uri "a.mp3" give "sounds/a.mp3". A null or empty folder leaves the uri
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor. The catch then clears the pending state and posts
                        // the failure toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio159733.this.removeDialog(3);
                                    Toast.makeText(Audio159733.this, R.string.unable_to_get_information_about_track,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoReceiver);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A null pendingItem can occur, for example after recreation without a saved item.
            // Then the progress dialog is removed and a toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio159733.this.removeDialog(3);
                        Toast.makeText(Audio159733.this, R.string.unable_to_get_information_about_track,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode. OFF, and any mode not listed,
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type stored by requestSetRingtone: 1, 2 and 3 map to ringtone
     * codes 1, 2 and 4, using the saved track index. grantResults is checked before index 0. Other
     * codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last recorded status decides what happens on return.
     * EXPANDED leads to a new expansion, SAVED to a load with a one-day maximum age, and any other
     * status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio159733_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * The platform calls this after onStop and before onDestroy during a configuration change.
     * Setting the flag here lets onDestroy skip the stop.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The dialog scroll offset is read from the
     * live view only while the info dialog is shown; otherwise the earlier value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type and binds the soundboard service, asking it to create itself, unless a
     * bind is already made or under way. Each receiver is registered with the local broadcast
     * manager only when its field is null. onStop unregisters and nulls them, so every start
     * registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels cache reconciliation, unbinds, unregisters all three receivers, and drops cached
     * views so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio159733_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A colour of -1 is ignored, so the last valid swatch colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.swatchColor = color;
        }
    }

    /**
     * Called when the user leaves the screen, for example with Home. Playback stops unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.service != null && !this.configChanging && this.service.isPlaying()) {
            startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the shown one, keep the
     * current repeat and shuffle modes, are synced into the service and fill the adapter. A failed
     * load starts an expansion, and an expansion result or expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the previously shown playlist.
            boolean serviceUsesPlaylist = false;
            if (loaded) {
                if (Audio159733.this.service != null && (Audio159733.this.service.getPlaylist() == null
                        || Audio159733.this.service.getPlaylist().isSamePlaylist(Audio159733.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio159733.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio159733.this.getShuffleMode();
                // The manager hands the result over through its static current playlist. A null
                // result leaves the screen unchanged.
                Playlist loadedPlaylist = Audio159733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio159733.this.playlist = loadedPlaylist;
                    Audio159733.this.playlist.repeatMode = repeatMode;
                    Audio159733.this.playlist.shuffleMode = shuffleMode;
                    Audio159733.this.syncServicePlaylist(Audio159733.this.playlist);
                    Audio159733.this.updateAdapter();
                    // A loaded playlist is saved again right away; an expanded one is not saved
                    // here.
                    Audio159733.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio159733.this.service.setPlaylist(Audio159733.this.playlist);
                        Audio159733.this.service.playerType = 1;
                    }
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio159733.this.expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio159733.this.service != null && (Audio159733.this.service.getPlaylist() == null
                        || Audio159733.this.service.getPlaylist().isSamePlaylist(Audio159733.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio159733.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio159733.this.getShuffleMode();
                Playlist expandedPlaylist = Audio159733_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio159733.this.playlist = expandedPlaylist;
                    Audio159733.this.playlist.repeatMode = repeatMode;
                    Audio159733.this.playlist.shuffleMode = shuffleMode;
                    Audio159733.this.syncServicePlaylist(Audio159733.this.playlist);
                    Audio159733.this.updateAdapter();
                    if (serviceUsesPlaylist) {
                        Audio159733.this.service.setPlaylist(Audio159733.this.playlist);
                        Audio159733.this.service.playerType = 1;
                    }
                }
                Audio159733.this.stopRefreshProgress();
                return;
            }
            // The condition holds only for the ERROR action; PLAYLIST_SAVED needs no handling.
            // PlaylistStatus.valueOf throws IllegalArgumentException on an unknown status string.
            if (!"com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio159733.this.stopRefreshProgress();
                            return;
                        default:
                            return;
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

    /**
     * Ignores every broadcast while the service plays a different playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio159733.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio159733.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is looked up lazily because onStop clears the reference. A missing
            // position extra counts as 0.
            if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio159733.this.seekBar == null) {
                    Audio159733.this.seekBar = (SeekBar) Audio159733.this.findViewById(R.id.seekbar);
                }
                if (Audio159733.this.seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio159733.this.seekBar.setProgress(position);
                    Audio159733.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Reduces to the ERROR action: TRACK_CHANGED is excluded and needs no handling here.
            if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio159733.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread and reads the activity's fields directly. The loops test
         * isCancelled on each item, so the cancel in onStop ends them early. The returned Boolean
         * tells onPostExecute whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Audio159733.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Audio159733.this.cacheService != null) {
                // The file checks below require this flag. While it is false, saved items are
                // marked unsaved and downloaded items are reset to NONE.
                boolean storageAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (Audio159733.this.service != null) {
                    boolean isServicePlaylist = Audio159733.this.playlist.isSamePlaylist(Audio159733.this.service.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? Audio159733.this.service.getCurrentItem()
                            : AudioItem.empty();
                    int size = Audio159733.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Audio159733.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (Audio159733.this.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = Audio159733.this.cacheService.getCacheItem(uri);
                                // A saved item whose file is gone loses its saved mark. A
                                // downloaded but unsaved item is marked saved if its file exists,
                                // and reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && Audio159733.this.fileExists(cacheItem.fileName))) {
                                        Audio159733.this.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Audio159733.this.fileExists(cacheItem.fileName)) {
                                        Audio159733.this.cacheService.setItemSaved(uri, true);
                                    } else {
                                        Audio159733.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, items left QUEUED are queued again if cacheable
                                // and not live. PLAYING or STREAMING marks on items the service is
                                // not playing become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        Audio159733.this.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    Audio159733.this.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (isServicePlaylist && isCurrentItem) {
                                AudioCacheService cache;
                                CacheItem.CacheState newState;
                                if (Audio159733.this.service.isPlaying()) {
                                    if (Audio159733.this.service.isStreaming()) {
                                        cache = Audio159733.this.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = Audio159733.this.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Audio159733.this.service.isPaused()) {
                                        // A service that is neither playing nor paused leaves the
                                        // current item's state as it is.
                                        continue;
                                    }
                                    cache = Audio159733.this.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service no player states are touched; only saved and downloaded
                    // entries are checked against the files on disk.
                    int size = Audio159733.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Audio159733.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (Audio159733.this.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = Audio159733.this.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && Audio159733.this.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    Audio159733.this.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Audio159733.this.fileExists(cacheItem.fileName)) {
                                        Audio159733.this.cacheService.setItemSaved(uri, true);
                                    } else {
                                        Audio159733.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Audio159733.this.playlist != null) {
                AudioCacheService cache = Audio159733.this.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The list is redrawn only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && changed && Audio159733.this.recycler != null) {
                RecyclerView.Adapter adapter = Audio159733.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
