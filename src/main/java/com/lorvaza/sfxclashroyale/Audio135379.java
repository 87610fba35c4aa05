/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service
 * and manages their cached copies through a cache service. The playlist comes from one of two
 * places. Fixed resource arrays are built in place, and an expandable list is loaded or expanded
 * by the playlist manager service, which answers with local broadcasts. Taps, buttons and
 * context-menu entries become intents to the playback, cache or ringtone services. Fields such as
 * playlist, audioService and the pending permission pair carry state between callbacks. onStart
 * binds the playback service and registers receivers, and onStop saves the playlist, unbinds and
 * unregisters them.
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

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.lorvaza.sfxclashroyale.Playlist.AdvanceReason;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistSource;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;
import com.lorvaza.sfxclashroyale.PlaylistAdapter.ContextMenuListener;
import com.lorvaza.sfxclashroyale.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. refreshList passes this activity three times into the PlaylistAdapter
 * constructor for those roles.
 */
public class Audio135379 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    private static boolean enabled = true;
    /**
     * -1 means not yet chosen. onCreate replaces it with AppNames.getDefaultIndex, and the share
     * paths use it to build fallback text when no track label is available.
     */
    int appNameId = -1;
    /**
     * pendingPermissionType holds the menu group of the requested sound type (1 ringtone, 2
     * notification, 3 alarm) across permission dialogs and settings screens, with -1 for none. It
     * is also the request code given to requestPermissions, so onRequestPermissionsResult can
     * switch on it.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index waiting for a permission decision, -1 for none. It is cleared together with
     * pendingPermissionType whenever a flow ends or is declined.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and reused afterwards, so repeated taps change the text of
     * one toast instead of creating a new toast each time.
     */
    private Toast toast = null;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;
    private PlaylistLoader playlistSource;
    private Playlist playlist;
    /**
     * boundToService is set by the connection callback and cleared by onStop or a disconnect.
     * serviceStartRequested stops onStart from issuing a second bind while an earlier bind is
     * still pending. onStop resets both.
     */
    private boolean boundToService = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // When the playback service connects, the service object is read from the binder's
        // serviceRef. If the service has no playlist or an empty one, it is given this screen's
        // list. If it already holds this same playlist, the activity adopts the service's
        // instance. If it holds a different playlist, that list is left alone. After that, any
        // pending auto-play is started once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundToService = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Adopting the service's instance makes the adapter draw from the same
                    // Playlist object the service advances, so its current index shows in the list
                    // without copying.
                    playlist = activePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index from the launching intent takes precedence over
                // a generic play-from-start request. Both are cleared here so that refreshList
                // does not start playback a second time.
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

        // Only the flag is cleared. audioService keeps its old reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            boundToService = false;
        }
    };
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareAllowed and shareActionVisible start false and are
     * not assigned anywhere else in this class.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;
    /**
     * On connection, the cache service first selects the shared cache file name and is then asked
     * to merge and delete this activity's own cache file name. On disconnect the loader reference
     * is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio135379_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistSource = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshProgressPending records that progress was requested before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * The track info dialog state is kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can write it to the bundle, letting the dialog reappear with the same
     * content after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the item whose info is being fetched, and currentTask is the running fetch.
     * The progress dialog's cancel listener uses currentTask to stop the work.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Holds the stream URL whose last info lookup reported an error. isTitleChanged compares
     * against it so that a failing URL is not fetched again. It is volatile because the error
     * callback writes it while the UI reads it.
     */
    volatile String lastBadHtml;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Toggled by each run of blinkTask. It starts false, so the first run hides the time label,
     * the second shows it, and so on.
     */
    private boolean titleBlinkVisible = false;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity. Posts through it therefore run there,
     * whatever thread a track info listener is called on.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each run flips the time label's visibility. Trace: the flag is false, so the label is set
     * INVISIBLE and the flag becomes true. The next run sets it VISIBLE. Nothing happens while the
     * label has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate. onPause compares against it to tell leaving the
     * screen apart from a rotation.
     */
    private int rotationAtStart = -1;

    /**
     * Track index from the launching intent, or -1. It is consumed once, either by the service
     * connection callback or by refreshList, whichever first finds both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Reads the service position and shows it on the seek bar and time label. A position of -1
     * shows "0:00" and the seek bar gets -1. It reposts itself every 1000 ms only while the
     * service reports playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from an item: the title, then album, artist and year in parentheses,
     * joined with ", " in that order. A remote item also gets its URI after a space. Example:
     * title "T", no album, artist "A", year "99" gives "T (A, 99)". With no title the URI alone is
     * used, and nothing is appended for remote items. The result is formatted through the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                trackLabel = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The opening parenthesis is added only when at least one of album, artist or year
                // is non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel = new StringBuilder().append(trackLabel).append(" (").toString();
                    if (hasAlbum) {
                        trackLabel = new StringBuilder().append(trackLabel).append(album).toString();
                        if (hasArtist) {
                            trackLabel = new StringBuilder().append(trackLabel).append(", ").append(artist).toString();
                        }
                        if (hasYear) {
                            trackLabel = new StringBuilder().append(trackLabel).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        trackLabel = new StringBuilder().append(trackLabel).append(artist).toString();
                        if (hasYear) {
                            trackLabel = new StringBuilder().append(trackLabel).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        trackLabel = new StringBuilder().append(trackLabel).append(year).toString();
                    }
                    trackLabel = new StringBuilder().append(trackLabel).append(")").toString();
                }
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = new StringBuilder().append(trackLabel).append(" ").toString();
                    }
                    trackLabel = new StringBuilder().append(trackLabel).append(item.uri).toString();
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Lowercases the literal and appends the suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase().concat("_event");
    }

    /**
     * Entry point for setting a sound once write-settings access is known. It records the request,
     * then checks storage write permission. Without it, the method either shows a rationale dialog
     * or asks the system directly, with the sound group as the request code, and the flow resumes
     * in onRequestPermissionsResult. With it, the sound is set at once and the pending pair is
     * cleared.
     */
    private void startRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            String writeExternalStorage = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative button. Only
                        // positive keeps the pending pair, because onRequestPermissionsResult
                        // later needs pendingTrackIndex.
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio135379.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system dialog is shown directly. The pending pair
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Menu groups 1, 2 and 3 become the type codes 1, 2 and 4 that setAsRingtone and
        // getRingtoneTypeName accept. Passing 3 straight through would make getRingtoneTypeName
        // throw.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.action.LOAD", null, this, Audio135379_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135379_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a live stream lookup finishes or has to be skipped. The pending item and task
     * are cleared at once, then the dialog work is posted to the handler. The posted code closes
     * the progress dialog, fills the track fields from the stream info and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingItem = null;
        currentTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // null, or the very instance returned by TrackInfo2.empty() (identity
                    // comparison), means no stream info. The dialog then shows just the item title
                    // with an empty stream section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune". An empty song title leaves only "Radio".
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline (any nonzero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastText = new StringBuilder()
                                .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio135379.this.isTitleChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then persists it under
     * REPEAT_MODE. getRepeatMode reads that same key, so the stored value is what later reads
     * return. The toast appears only for a non-empty message, which the options-menu paths avoid
     * by passing null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so an immediate
        // getRepeatMode sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0 && messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, okListener).setNegativeButton(17039360, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from the last URL whose stream lookup failed.
     * onPrepareDialog uses it to skip a network fetch that just failed and shows empty info
     * instead.
     */
    private boolean isTitleChanged(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    // True when the cache service knows the file and it exists on disk.
    private boolean cachedFileExists(String path) {
        // A null or empty path returns false before the service's path lookup is called.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new list is simply handed over. Otherwise the
        // current track is carried across. When the service's list matches this activity's
        // previous list, no index is copied. When it is a different playlist altogether, the
        // method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the item the
                    // service is playing. If not, the item is searched in the new list, first as
                    // an item and then by URI. Example: the service is on index 3, but that item
                    // now sits at 5 in the reloaded list, so indexOf yields 5.
                    int position = activePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(activePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback position is copied whenever the service had a playlist, including
                // the matching case where the index is left unchanged.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The message is stored as well as shown so that onSaveInstanceState can keep it. The title
     * view is looked up again after playTrack or onStop set the cached reference to null.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Used when the app cannot yet write system settings. The positive button opens the system
     * write-settings screen for this package with request code 50. onActivityResult then rechecks
     * the permission and resumes with the stored pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves the playlist's current index, then resolves the item through the adapter, so the index
     * must be valid for the adapter as well. Nothing is sent without a bound service, but the
     * index change remains. The PLAY intent goes through startService so playback outlives the
     * binding. The same intent is used to bind when not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            if (!this.boundToService) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, 1);
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted, live streams are refused, and the ringtone type (1) also requires a
     * phone radio. The item, playlist folder and type code go to the service as extras.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellularSupport() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the type codes 1, 2 and 4 and throws for anything else, including the menu
     * group 3. Callers must convert group 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it afterwards. The expander only supplies id, modes and class name here, because the
     * tracks come from the array extras. The refresh progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio135379_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio135379/playlist_589630_617121_135379";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist is handed to the manager through its static setter before the intent is
        // sent, so the service finds it when it handles EXPAND.
        Audio135379_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135379_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135379_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135379_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135379_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135379_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It restores the scroll position saved by saveListIndex and then handles
     * pending auto-play. Auto-play runs only when the service is stopped, or paused on another
     * playlist, so a paused track of this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio135379));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Mode 0 is Context.MODE_PRIVATE. The "listIndex" key is the one saveListIndex writes,
            // with 0 meaning the top of the list.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist activePlaylist;
                // Trace: autoPlayTrack is 2 and the service is paused on this same list. sameList
                // is true and isStopped is false, so nothing plays, but autoPlayTrack is still
                // reset to -1 and the request is dropped.
                if (autoPlayTrack >= 0) {
                    activePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(activePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    activePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(activePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default name. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. It never returns null,
     * so the fallback to the playlist, the service or OFF runs only when the preferences object is
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The result is SEQUENTIAL because the variable is assigned before the null test.
     * expandPlaylist, onCreate and the playlist receiver therefore all receive SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it. The layout manager
     * returns -1 when no row is fully visible, for example when the list is empty, and that is
     * stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service currently holds a playlist that isSamePlaylist matches with
     * this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the check passes. From API 23 the
     * user's choice in system settings decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE. A device that returns no manager is
     * treated as having a radio.
     */
    private boolean hasCellularSupport() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the item does not exist yet,
     * the request is remembered in refreshProgressPending and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean z = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            z = false;
        }
        refreshProgressPending = z;
    }

    /**
     * Also clears any deferred request, so a menu built later does not show progress that already
     * ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the service to
     * SAVE it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.action.SAVE", null, this, Audio135379_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135379_playlist.json");
        Audio135379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. A valid tap starts playback of that row and logs a Play
     * analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio135379");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularSupport()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio135379_activity_title);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the flow resumes, and the storage permission
     * check comes next. If access was denied, the request is dropped. The superclass always gets
     * the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionType == -1 || pendingTrackIndex == -1)) {
                    startRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands the list to the service and plays the playlist's
     * current index, or 0 when there is no playlist. Pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio135379");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves the track. Otherwise only the local
                // current index moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item id is the row position and the group id is the action. An id of -1 is not a
     * row and goes to the superclass. Actions that end in break, because they are disabled or
     * failed, still reach the final return true and consume the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need write-settings access, via requestWriteSettingsPermission,
            // and then storage write permission, via startRingtoneWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Shares the item's label as plain text. An empty label falls back to listening_to
            // with the app name.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String trackLabel = buildTrackLabel(item);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, new Object[]{AppNames.getName(this, appNameId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackLabel);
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
            // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then starts
            // the info lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable, non-live item and has the cache service start playback
            // afterwards through a PendingIntent for a PLAY intent. The play intent carries the
            // track index, playlist id, manager action prefix, title and a PendingIntent for the
            // manager's load intent. A separate request code from RequestCodes.next() keeps the
            // two PendingIntents distinct.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        Intent playIntent;
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String itemTitle = item.title;
                        playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135379_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio135379_PlaylistManager.createLoadIntent(this, "Audio135379_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // With the cache service bound it is called directly. Otherwise it is
                            // started with a DOWNLOAD intent that carries the same URI, auto-play
                            // flag and play PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playIntentPending);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio135379");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Queues a cacheable, non-live item for download without playing it. The service is
            // called directly when bound, otherwise started with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service. There is no intent fallback here, unlike
            // groups 12 and 19.
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Groups 14 and 15 behave the same way: play the row and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio135379");
                return true;
            // Pause (16) and stop (17) act only when the row is the current item of the playlist
            // the service is playing. Other rows are consumed without effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActiveItem) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActiveItem) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                return true;
            // Restarts a row from zero. For the active row the service seeks to 0 and the cached
            // progress is reset. For other rows only the cached progress is reset, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService == null || playlist == null) {
                    return true;
                }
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
                if (!changed) {
                    return true;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                }
                return true;
            // Deletes the cached file for the row's URI, directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list views, restores the track info state from the bundle and reads the
     * auto-play index from the launching intent. It then obtains a playlist, unless the manager is
     * already busy loading. Receivers are registered later, in onStart, so a load result arrives
     * after this method returns.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio135379_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // These bundle keys must match those written in onSaveInstanceState. A restored
        // pendingItem means an info lookup was in progress, and that shortens the playlist age
        // limit below.
        if (bundle != null) {
            boolean z;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                z = true;
            } else {
                z = false;
            }
            gettingTrackInfo = z;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // An expandable playlist is loaded from the saved JSON file. A fixed one is built
        // synchronously from the resource arrays and shown at once through refreshList.
        if (!Audio135379_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio135379_track_types, R.array.Audio135379_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // A visible or pending track info dialog forces an age limit of 0. Otherwise a
                // saved playlist up to 86400000 ms (24 hours) old is requested.
                long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio135379/playlist_589630_617121_135379";
                expander = expander.withResources(this, R.array.Audio135379_track_files, R.array.Audio135379_track_titles, R.array.Audio135379_track_descriptions, R.array.Audio135379_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the refresh flags. After recreation they come from the
            // bundle. A running expansion shows the refresh progress again.
            if (bundle == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio135379_track_types, R.array.Audio135379_track_files);
                this.playlistExpandable = needRefreshAction;
            }
            if (Audio135379_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is what onPause compares with to tell a rotation apart from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotationAtStart = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its child views. Both closing paths clear
     * showingTrackInfo so the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the progress shown during a lookup. Cancelling it stops the running task
            // and removes the dialog, so the managed dialog is built again next time instead of
            // being reused. Without a current task, cancelling changes none of this state.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and trims it. The share item is forced into the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) only when shareActionVisible is set, and removed otherwise.
     * The refresh item is kept only for expandable playlists, and progress requested earlier is
     * started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is destroyed for good. A configuration change sets
     * retainingInstance first, so playback continues then. Any running lookup is cancelled.
     */
    @Override
    protected void onDestroy() {
        if (!(audioService == null || retainingInstance || !audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options actions that are handled here return true. Anything unhandled, including repeat
     * choices when there is no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshList can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135379");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Shares what is playing. With an active service it uses the now-playing text, unless
            // that is empty or equals the no_track string, plus the URI of a remote item.
            // Otherwise it builds a label for the playlist's current item. Empty text falls back
            // to the app name.
            case R.id.share: {
                String title = "";
                if (audioService == null || !audioService.isActive()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = audioService.getNowPlayingText();
                    if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{AppNames.getName(this, appNameId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Stops playback when the screen is left without rotating. Trace: after a rotation, the old
     * activity's rotationAtStart differs from the display's new rotation, so playback continues.
     * Pressing Home keeps the rotation, so playback stops. The list position is saved, and
     * retainingInstance is reset for the next cycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (rotationAtStart == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) is hidden with its heading and
        // divider (View.GONE) when its text is empty, and shown (View.VISIBLE) otherwise.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view from
            // onCreateDialog exists. An empty title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackTitle);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out its text,
                    // letting the offset saved in onSaveInstanceState take effect.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Starts the lookup for the item stored by the context menu. A null item just posts
            // removal of the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's listener stats are fetched with StreamInfoTask2 unless this URL
                // failed last time, in which case empty info is shown at once. onError records the
                // URL for that check.
                if (item.type.isLiveStream()) {
                    if (isTitleChanged(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener trackInfoListener = new StreamInfoTask2.DownloadListener() {
                            public final void onError(String url, int errorCode) {
                                lastBadHtml = url;
                            }

                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-stream items get tag info such as album, artist and year. A null info leaves
                // those fields null, and onPrepareDialog hides the matching sections. The listener
                // swaps the progress dialog for the info dialog.
                pendingItem = item;
                TrackInfoListener trackTagsListener = new TrackInfoListener() {
                    public final void onTrackInfo(TrackInfo info) {
                        String album = info != null ? info.album : null, artist = info != null ? info.artist : null,
                                year = info != null ? info.year : null;
                        trackTitle = item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        removeDialog(3);
                        pendingItem = null;
                        currentTask = null;
                        showDialog(2);
                    }
                };
                // An asset item is opened from the app's assets, under the playlist folder when
                // one is set. Example: folder "sfx" and URI "a.mp3" open "sfx/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(trackTagsListener);
                    currentTask = task2;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by URI with
                // StreamInfoTask.
                StreamInfoTask task3 = new StreamInfoTask(trackTagsListener);
                currentTask = task3;
                task3.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode. OFF and any unlisted mode
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups passed by startRingtoneWithPermission. Group 3
     * maps to type 4 as elsewhere. A denial does nothing beyond clearing the pending pair, which
     * is cleared on every path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and reloads the list
     * according to the manager's stored status. EXPANDED expands again, SAVED loads a copy up to
     * 24 hours old, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio135379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Called on a configuration change before onDestroy. The flag tells onDestroy and
     * onUserLeaveHint not to stop playback. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live
     * scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with BIND_AUTO_CREATE (1) unless a bind is already done or
     * pending. Registers the three local receivers. Each receiver is created only when its field
     * is null, and onStop unregisters them and sets the fields back to null, so each start pairs
     * with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!boundToService && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent service = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(service, playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds the player, unregisters the receivers and drops cached
     * views. Refresh progress is stopped too, and onCreate shows it again if an expansion is still
     * running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio135379_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (boundToService) {
            unbindService(playerConnection);
            boundToService = false;
            serviceStartRequested = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * The user leaving the screen, for example with Home, stops playback unless a configuration
     * change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (!(audioService == null || retainingInstance || !audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
     * manager's current playlist, apply the stored modes, sync it into the service and redraw.
     * Only a loaded list is saved again, because expansion was already asked to save.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                // This is evaluated before the playlist field is replaced, so it compares the
                // service's list with the previous list. An idle service, or one on this list,
                // then gets the new playlist.
                boolean playIfEmpty = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio135379_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playIfEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                boolean playIfEmpty = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio135379_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playIfEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion is finished whether or not a playlist was published, so progress stops
                // either way.
                stopRefreshProgress();
            } else if (!"com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress. PlaylistStatus.valueOf throws
                // if the status extra is not a known name.
                if ("com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatus = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                    if (playlistStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                        switch (status) {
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(intent.getAction());
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's playlist. A state
     * change redraws the rows, a position change updates the seek bar and time label, and an error
     * message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                    intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time label are looked up lazily, because onStop sets the
                    // seekBar reference to null.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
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

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether any
     * entry changed. The audio field must be assigned before execute, since doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio135379 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = audio.playlist;
            boolean changed = false;
            if (playlist != null && audio.audioCacheService != null) {
                boolean mobile = NetworkState.isWifi();
                boolean wifi = NetworkState.isConnected();
                if (audio.audioService != null) {
                    boolean isPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() stands in as the
                    // current item for the isSameAs tests below.
                    AudioItem currentItem = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                // A saved entry stays saved only while mobile is true and its file
                                // exists. A DOWNLOADED entry becomes saved under the same test,
                                // otherwise its state is reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(mobile && audio.cachedFileExists(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (mobile && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again when wifi is true. PLAYING or
                                // STREAMING entries that are not the current item of the active
                                // list are marked STOPPED.
                                if (wifi && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    audio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the entry unchanged.
                            if (isPlaying && isCurrentItem) {
                                CacheState playState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        playState = CacheState.STREAMING;
                                    } else {
                                        playState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheState.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the saved and downloaded
                    // reconciliation runs. Play states are left as they are.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (mobile && audio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mobile && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // Reports false whenever no entry was changed, including when there is no playlist or
            // no cache service, so onPostExecute skips the redraw.
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when work finished without cancellation and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
