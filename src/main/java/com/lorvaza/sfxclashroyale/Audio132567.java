/*
 * Runs a soundboard screen: it shows a playlist of tracks in a RecyclerView, plays them through a
 * bound audio service, and offers context actions to set a track as ringtone, notification or
 * alarm sound, share it, or manage its cached download. The playlist is either built from resource
 * arrays or loaded and expanded by a separate playlist manager service. Results come back as local
 * broadcasts and replace the shared playlist field, which is then synced into the service. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them. The
 * ringtone path goes through a write-settings check, then a storage permission check, before
 * SetRingtoneService is started.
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

public class Audio132567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set when the audio connection delivers its binder and cleared in onDestroy, so nearly every
     * use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference so a later pass
     * starts fresh.
     */
    private Audio132567_CacheSyncTask cacheSyncTask;
    private View titleView;
    /**
     * Scroll offset of the track info dialog's ScrollView; it is read back from the live view on
     * save and applied again after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled either by fillStreamTrackInfo or by the TrackInfoListener
     * in onPrepareDialog, read when dialog 2 is prepared, and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; showTrackInfo and the
     * listener clear it when the fetch ends, and onSaveInstanceState keeps it so a recreated
     * screen resumes the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the screen can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL the stream info listener last reported with error code -1 or -3; isNewFailure compares
     * against it so the same URL is not fetched again, and the value survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; this decides between
     * loading through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by the non-configuration-instance callback and cleared in onPause; while it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so that
     * onCreateOptionsMenu can start it.
     */
    private boolean progressActionPending;
    /**
     * Decides whether the refresh menu item is kept when the menu is inflated.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it is saved so a recreated screen
     * can show the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheRegistration;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * Last text given to setStatusText, kept so it can be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * -1 means no app name has been chosen yet; onCreate replaces it with the default index.
     */
    int appNameId = -1;
    /**
     * Request type of a permission flow in progress: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It also serves as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending ringtone, notification or alarm action applies to, or -1 when
     * there is none.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from the stored player type preference.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeat-mode taps replace the visible message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int unsetTrackPosition = -536870913;
    private int unsetSeekPosition = -536870913;
    /**
     * serviceBound and serviceStartRequested together stop onStart and playTrack from binding
     * twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which context menu entries are added and which selections are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, the share item is shown as an action; otherwise it is removed from the menu.
     */
    private boolean shareActionShown = false;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's Looper;
     * dialog work is posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares against it to tell a rotation from a
     * real exit.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means nothing is
     * queued to auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * Service binding callback that reconciles the screen's playlist with the one the service
     * already holds, and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the service is then reached directly
            // rather than through intents alone.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this same playlist, so its instance is adopted in
                    // place of the local one, keeping its current index and position; the adapter
                    // is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        // updateCacheStatus() returns false here, so auto-play is switched off on
                        // the service.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so the local playlist is
                    // handed over. A different non-empty playlist in the service is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // An explicit track from the intent takes precedence over the generic auto-play
                // flag. Both are cleared, and the early return skips the track-0 branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service binding callback: on connect it selects the shared cache file and merges the
     * per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected before the merge, so the merge has its target.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio132567_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The registration belongs to the lost service connection, so it is dropped.
            cacheRegistration = null;
            updateCacheStatus();
        }
    };
    /**
     * Each tick flips the elapsed-time label. titleBlinkOn starts false, so the first tick hides
     * the label, the second shows it, and so on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service, then reposts itself every 1000 ms
     * while playback continues; it stops rescheduling once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value; the label then reads 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio132567.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // No seek bar is cached, so the broader controls refresh is used instead.
                updatePlayerControls();
            }
        }
    };

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, then the URI for shareable items, all wrapped in the listening_to string. With
     * no title the URI is used alone, and a null item gives the formatted empty string.
     */
    private String nowPlayingText(AudioItem item) {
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
                // Only non-empty parts are joined with ", "; for example, title "Hit" with only
                // album "Live" gives "Hit (Live)", and with artist "A" as well it gives "Hit (A,
                // Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder().append(title).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                // Shareable items get their URI appended after a space, so the shared text carries
                // a link to the sound.
                if (item.isShareable()) {
                    StringBuilder builder = new StringBuilder();
                    if (title.length() > 0) {
                        builder.append(title).append(" ");
                    }
                    title = builder.append(item.uri).toString();
                }
                text = title;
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
     * Second step of the ringtone flow. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE, with an explanation dialog when the platform says one is due, or,
     * once the permission is held, applies the sound at once and clears the pending state.
     */
    private void applyWithStoragePermission(int requestType, int track) {
        this.pendingPermissionRequest = requestType; this.pendingPermissionTrack = track;
        // Any result other than PERMISSION_GRANTED means the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request type doubles as the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 map straight back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio132567.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio132567.this.pendingPermissionRequest); break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the flow so a stale
                                // request cannot be replayed later.
                                Audio132567.this.pendingPermissionRequest = -1; Audio132567.this.pendingPermissionTrack = -1; break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio132567.this.pendingPermissionRequest = -1; Audio132567.this.pendingPermissionTrack = -1; }
                });
            } else {
                // No explanation is due, so the system prompt is shown directly. The outcome
                // arrives in onRequestPermissionsResult, which keeps the pending values until it
                // handles them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
            return;
        }
        // Request type 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4, so the request
        // codes and the ringtone type constants differ only for the alarm.
        switch (requestType) {
            case 1: setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingPermissionRequest = -1; this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum
     * acceptable age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.action.LOAD",
                null, this, Audio132567_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132567_playlist.json");
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Fills the track info fields for a live stream. The title gains the current song when one is
     * reported, a multi-line listener and bitrate summary fills the shoutcast field, and artist,
     * album and year are cleared because streams do not supply them.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The comparison with TrackInfo2.empty() is by reference. Only the shared empty instance
        // counts as "no data".
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, item title "Radio" with song "Song" becomes "Radio", a blank line, then
            // "Song"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status picks the online text. Each count is boxed so it can go into the
            // formatted resource strings.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends an info fetch: it clears the task and item at once so a save cannot resume the fetch,
     * then on the handler it dismisses the progress dialog, fills the fields and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 instead of just hiding it, so the next
                    // showDialog(3) builds and prepares it again and starts a new fetch.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, saves it to the shared preferences
     * that getRepeatMode reads, and shows the message if one is given; a null message, as the
     * options menu passes, gives no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getRepeatMode restores it with valueOf, so renaming
                // a RepeatMode constant would make older stored values throw.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * Shows an OK/Cancel dialog where both buttons share one listener, which tells them apart by
     * the which argument: BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    // Placeholder hook; always reports false.
    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the service
     * turns the stored file name into a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * A URL counts as new unless it equals the last one recorded as bad; while nothing is
     * recorded, any non-null URL is new, and a null URL never is.
     */
    private boolean isNewFailure(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of the ringtone flow on devices that need the write-settings grant. It stores the
     * pending request, and OK opens the system screen for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, and -2 below is BUTTON_NEGATIVE.
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own toggle.
                        settingsIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio132567.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case -2:
                    default:
                        Audio132567.this.pendingPermissionRequest = -1;
                        Audio132567.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio132567.this.pendingPermissionRequest = -1;
                Audio132567.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When the service holds
     * another copy of the same playlist, the current track index is carried over, by position if
     * it still agrees with the playing item, otherwise by looking up that item or its URI; the
     * playback position is copied as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // A service playlist that matches the screen's own needs no index recovery. One
                // that is not even the same playlist is left untouched, and newPlaylist is not
                // handed over.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is searched for in the new list, first
                    // as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, such as -1, leaves the new playlist's own
                    // current index in place.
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
     * Stores the text for saving, then looks up the title view lazily, because the cached
     * reference is dropped in onStop and playTrack.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    // Placeholder hook; always reports false.
    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Selects a track and asks the service to play it. The playlist index is set even when nothing
     * can play, and the play request goes out only when the adapter has the item and the service
     * reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected;
        if (adapter != null) {
            selected = adapter.getItem(index);
        } else {
            selected = null;
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Starting the service, and not just binding it, lets playback outlive the binding
            // that onStop releases.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
            // If the binding was lost, it is renewed so the screen keeps receiving the service
            // reference.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of the ringtone flow. It checks in order that external storage is mounted, that a
     * playlist and a valid track exist, and that the track is not a live stream, then hands the
     * item, folder and type to SetRingtoneService; each failed check shows its own long toast.
     */
    private void setAsRingtoneOrSound(int track, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (currentItem != null) {
                    if (!currentItem.type.isLiveStream()) {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds still go through.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", currentItem);
                            setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Placeholder hook; always reports false.
    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Maps the RingtoneManager type constants 1, 2 and 4 to display names. Any other value throws,
     * and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case 1: nameRes = R.string.ringtone; break;
            case 2: nameRes = R.string.notification_sound; break;
            case 4: nameRes = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    // Placeholder hook; always reports false.
    private static boolean updatePlaylistTitle() {
        return false;
    }

    /**
     * Yields "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards. A descriptor carrying the id, modes and class name goes ahead through the
     * manager's static current playlist, and refresh progress runs until the PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio132567_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio132567/playlist_589630_617121_132567";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The descriptor is stored before the intent is sent, so it is already in place when the
        // manager is started.
        Audio132567_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132567_track_files);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132567_track_titles);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132567_track_descriptions);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132567_track_types);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132567_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist itself.
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, and then runs
     * any pending auto-play, either the intent's track or track 0, once both playlist and service
     * exist.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // The activity supplies the context and both listener interfaces it implements, so
                // clicks and context menus come back to onItemClick and onCreateItemContextMenu.
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio132567
                ));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Position written by saveListPosition, or 0 on the first run.
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !isSame). A service paused on this
                    // same playlist is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed even when playback was not started, so it
                    // never replays on a later refresh.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as above, applied to track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Reached by both auto-play branches; the early return above keeps it from running
                // when neither was pending.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Since the default is a valid name, the
     * result is never null when preferences exist, and the playlist or service fallbacks apply
     * only when no preferences object is returned. A stored string that is not an enum name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Always returns SEQUENTIAL, because the result starts non-null and the fallback block is
     * skipped.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row under "listIndex" for updateAdapter to restore. When no
     * row is fully visible, for example in an empty list, -1 is turned into 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lazily finds the elapsed-time label, as the cached reference can be absent after recreation.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist. It
     * decides whether prev/next go to the service and whether service broadcasts are handled.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions grant the permission at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treated as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or defers it when the menu
     * is not built yet; onCreateOptionsMenu then calls back here.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActionPending = false;
        } else {
            this.progressActionPending = true;
        }

    }

    /**
     * Also clears the deferred flag, so a menu built later does not restart progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to write
     * the JSON file; success is reported with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.action.SAVE", null, this,
                Audio132567_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132567_playlist.json");
        Audio132567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio132567");
        }
    }

    /**
     * Adds the entries that apply to the pressed row. The group id encodes the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, in step with the check in
            // setAsRingtoneOrSound.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132567_activity_title);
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

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant was given, the
     * flow moves on to the storage permission step with the stored request; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.applyWithStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        // Other request codes are passed on unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons: play, pause and stop send action intents to the service, and
     * prev and next go to the service only when it plays this playlist, otherwise moving the local
     * index and redrawing the list. The repeat indicator cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, playback is asked to start at index 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio132567");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moves only the local selection; the redraw makes the list show the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
                // becomes OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }

        }

    }

    /**
     * Decodes a context menu choice: the group id names the action and the item id is the track
     * index. Ids -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 records the item and opens progress dialog 3; onPrepareDialog for that dialog
        // starts the actual info fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    item.type.isLiveStream();
                    this.gettingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch(groupId) {
            case 1:
                if(this.ringtoneEnabled) {
                    // Write-settings is checked first, and the storage permission step follows
                    // only once that grant is held.
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    int errorRes;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            String text = nowPlayingText(item);
                            // Falls back to the app's name in the listening_to text when the item
                            // gives no text.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Group 11 downloads the item and plays it when done: the cache service
                        // fires a pending play intent that carries the track, playlist id and a
                        // pending load intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio132567_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio132567_PlaylistManager.createLoadIntent(this, "Audio132567_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as the same one and overwrite each other.
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with the same data starts it.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio132567");
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Group 12 queues a download without auto-play.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio132567");
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the playlist the service holds.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case 18:
                // Group 18 restarts a track: the current one is sought to 0 and its stored
                // progress reset, while other tracks have only their stored progress reset. The
                // list is redrawn only when something changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        // Group 19 deletes the cached file, directly through the bound service or
                        // through a DELETE intent.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play track, and then either loads the
     * playlist through the manager, builds it from resources, or waits for a load or expand the
     * manager is already running.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio132567_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if(savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys here must match the ones written in onSaveInstanceState exactly, or the
            // values come back null.
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.gettingTrackInfoItem != null) {
                // A fetch that was still running counts as restoring track info, which makes the
                // load below ask for no cache age.
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressActionPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if(!Audio132567_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132567_track_types, R.array.Audio132567_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86,400,000 ms (24 hours) on a normal start, and 0 when track info is
                // being shown or restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio132567/playlist_589630_617121_132567";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio132567_track_files, R.array.Audio132567_track_titles, R.array.Audio132567_track_descriptions, R.array.Audio132567_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.className = this.getClass().getName();
                // Playlists that do not need expanding are built right here, so the adapter can be
                // filled without waiting for a broadcast.
                this.playlist = withTracks.build();
                this.updateAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. Only a fresh start
            // recomputes expandability, since saved state already restored it.
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132567_track_types, R.array.Audio132567_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio132567_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation captured here is what onPause compares against.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 shows track info from an inflated layout kept in titleView, which onPrepareDialog
     * fills and onSaveInstanceState reads. Dialog 3 is the spinner shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.titleView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.titleView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio132567.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio132567.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and removes the dialog, so the next
                // request rebuilds it and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio132567.this.trackInfoTask != null) {
                            Audio132567.this.trackInfoTask.cancel(true);
                            Audio132567.this.trackInfoTask = null;
                            Audio132567.this.gettingTrackInfoItem = null;
                            Audio132567.this.removeDialog(3);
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
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(this.shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, and any deferred progress
        // request starts now that the item exists.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressActionPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Stops playback when the screen really goes away; during a configuration change
     * retainingInstance is true and playback continues. Any info task is cancelled.
     */
    @Override
    protected void onDestroy() {
        if(this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
        }

        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding; the repeat items
     * apply their mode without a toast and only with a playlist; share builds text from the
     * service or the local current item. Unhandled items, including the shuffle items, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio132567");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    // The service's now-playing text is skipped when it equals the no_track
                    // string, so the placeholder text is never shared.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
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
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Stops playback when the screen is left. If the rotation differs from the value captured at
     * creation, the pause is taken as a rotation and playback continues. The list position is
     * saved each time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(this.audioService != null && this.audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager)this.getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            if(display != null) {
                int rotation = display.getRotation();
                if(this.displayRotation == rotation) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }

        this.saveListPosition();
        // Cleared here so that only a retain call made after this pause marks the coming destroy
        // as a configuration change.
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, shoutcast and
     * description sections only when its value is non-empty, hiding its heading and rule
     * otherwise. For dialog 3, starts the info fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.titleView != null) {
                TextView titleText = (TextView)this.titleView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title is shown as the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View heading = this.titleView.findViewById(R.id.artist_heading);
                View line = this.titleView.findViewById(R.id.artist_line);
                TextView valueText = (TextView)this.titleView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.titleView.findViewById(R.id.album_heading);
                line = this.titleView.findViewById(R.id.album_line);
                valueText = (TextView)this.titleView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.titleView.findViewById(R.id.year_heading);
                line = this.titleView.findViewById(R.id.year_line);
                valueText = (TextView)this.titleView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.titleView.findViewById(R.id.shoutcast_heading);
                line = this.titleView.findViewById(R.id.shoutcast_line);
                valueText = (TextView)this.titleView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.titleView.findViewById(R.id.description_heading);
                line = this.titleView.findViewById(R.id.description_line);
                valueText = (TextView)this.titleView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.titleView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll is applied after the newly set text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio132567.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams use StreamInfoTask2 unless the URL was recorded as bad; assets are read
            // through AssetInfoTask; other items go through StreamInfoTask. Every path ends in
            // showTrackInfo, the listener, or dialog removal.
            final AudioItem item = this.gettingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewFailure(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener streamListener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -1 and -3 record the URL, so later requests for it
                                // skip the network and show empty info.
                                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The empty instance makes fillStreamTrackInfo show just the item title.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The non-stream listener mirrors showTrackInfo but fills artist, album
                        // and year from the result, using "" for each when info is null.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined to the item URI: folder
                        // "sounds" with "a.mp3" gives "sounds/a.mp3", and a null or empty folder
                        // gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch, for example after a restore with no pending item, so the spinner
            // is removed.
            if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the repeat submenu item that matches the stored mode; anything other than ONE_TRACK
     * or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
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
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending request types from applyWithStoragePermission. A grant
     * applies the sound to the stored track, and the pending state is cleared afterwards whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before index 0.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's last status
     * decides the next step: EXPANDED re-expands, and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio132567_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, pending fetch, status and menu flags under the keys onCreate
     * reads. The scroll offset is taken from the live dialog view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.titleView != null) {
            View scrollView = this.titleView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds to the soundboard service once per start, and registers the
     * three local receivers. Each receiver is registered only if it is null, which matches onStop
     * nulling them after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.audioSourceType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when already bound or already requested, so repeated starts or a
        // playTrack call do not bind twice.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        IntentFilter audioFilter;
        if (this.audioReceiver == null) {
            audioFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            audioFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, audioFilter);
            }
        }

        if (this.playlistReceiver == null) {
            audioFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, audioFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, releases the service binding and receivers, and drops cached views so they are
     * found again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio132567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 is ignored, so the stored color keeps its last real value.
        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }

    }

    /**
     * Leaving the screen by user choice, for example with the Home button, stops playback unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if(this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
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
            if(!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * carry over this screen's repeat and shuffle modes, and push it to the service. NOT_LOADED
     * falls back to expanding from resources, and an ERROR with ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the service is updated only if
                // it had no playlist or held the one being replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                repeatMode = Audio132567.this.getRepeatMode();
                shuffleMode = Audio132567.this.getShuffleMode();
                loadedPlaylist = Audio132567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Audio132567.this.updateAdapter();
                    // The loaded playlist is saved again so the stored JSON reflects the modes
                    // just applied.
                    Audio132567.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistTitle();
                    updatePlayerControls();
                    updateCacheStatus();
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio132567.this.expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                repeatMode = Audio132567.this.getRepeatMode();
                shuffleMode = Audio132567.this.getShuffleMode();
                loadedPlaylist = Audio132567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Audio132567.this.updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }

                Audio132567.this.hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action here; only ERROR goes on to read the status.
            if (!"com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio132567.this.hideRefreshProgress();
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
            updateCacheStatus();
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's playlist.
     * STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar is found lazily because onStop drops the reference.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                updatePlayerControls();
                return;
            }
            if("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
                return;
            }
            if(!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the player's
     * state, returning whether anything changed so onPostExecute can redraw the list. The activity
     * field must be set before execute, since it is dereferenced without a check.
     */
    final class Audio132567_CacheSyncTask extends AsyncTask {
        Audio132567 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                // The isWifi result decides whether saved files count as available. When it
                // is false, every saved item is marked unsaved.
                boolean storageReady = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    // A saved record loses its saved mark when the file is gone or
                                    // the isWifi result is false.
                                    if(!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requeued only while connected. Items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set to STOPPED.
                                if(connected && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped player leaves its record
                            // unchanged.
                            if(samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded records are
                    // reconciled, because there is no player state to compare against.
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    // Records that are neither saved nor downloaded need no
                                    // reconciliation.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass or an unchanged cache skips the redraw.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
