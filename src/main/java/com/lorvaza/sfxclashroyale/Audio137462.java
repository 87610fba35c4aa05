/*
 * Drives one soundboard screen: it lists audio tracks and plays them through a bound playback
 * service. From each row's menu the user can set a track as ringtone, notification or alarm sound,
 * share it, fetch its tag or stream info, or manage its cached download. The playlist is built
 * straight from resource arrays, or, when those arrays make it expandable, by a playlist manager
 * service that loads, expands and saves a JSON file and reports back through local broadcasts.
 * onStart binds the playback service and registers the receivers, and onStop saves, unbinds and
 * unregisters; the service connection reconciles the screen's playlist with the service's.
 * Permission and settings round trips keep the requested sound type and track index in fields
 * until the result callbacks use them, and the track-info flow goes from dialog 3 (progress, which
 * starts the fetch) to dialog 2 (results).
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
 * Listens to its own list adapter for row taps (onItemClick) and row context menus
 * (onCreateItemContextMenu), and to the player buttons through onClick; all three work on the same
 * playlist field.
 */
public class Audio137462 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set when the bound service connects and cleared in onDestroy. The bind completes
     * asynchronously after onStart, so almost every playback path checks this field for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheServiceConnection. While the service is null, cache actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so its background loop stops touching the playlist and the
     * cache service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog content, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reapplied
     * in onPrepareDialog, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the track-info dialog. The fetch callbacks fill them and the instance
     * bundle saves them; a null or empty value hides the matching section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch was requested and has not
     * finished. It is saved in the bundle, so a recreated activity starts the fetch again when
     * dialog 3 is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the latest live stream whose info fetch reported error code -1 or -3. A later request
     * for that same URI skips the network and shows empty info. It is volatile, so a write from
     * the fetch task's callback is visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must go through the playlist manager. It
     * switches onCreate, onRestart and onStop between the manager path and the directly built
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service connects or the list refreshes. onCreate sets it
     * false, and it is cleared after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It exists only when needRefreshAction kept it in the menu, and is
     * null before the menu is built or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up, and saved in the bundle. While it is set, or while a
     * fetch is being restored, onCreate asks the playlist manager for a load with a max age of 0
     * instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and hands to the service. It is replaced by the service's own
     * instance when both are the same playlist, and by the manager's playlist after load or expand
     * broadcasts.
     */
    private Playlist playlist;
    private PlaylistLoader playlistSession;
    /**
     * These views are looked up with findViewById on first use and then kept. seekBar and
     * trackTitleView are dropped in onStop, and trackTitleView also in playTrack, so they are
     * looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * Last text put in the track-title view by setStatusText; saved in the bundle and reapplied in
     * onCreate.
     */
    private String statusText;
    /**
     * Index handed to AppNames for the fallback share text; -1 until onCreate asks
     * AppNames.getDefaultIndex.
     */
    int defaultLabelId = -1;
    /**
     * These two hold the sound type (1, 2 or 3, the context-menu group) and the track index while
     * a permission or settings round trip is under way. -1 in both means nothing is pending, and
     * the callbacks that end a request reset both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use in setRepeatMode and reused afterwards.
     */
    private Toast toast = null;
    private int sentinelA = -536870913;
    private int sentinelB = -536870913;
    private boolean audioServiceBound = false;
    /**
     * Prevents a second bindService call while one is pending. It is set before binding in onStart
     * and playTrack, and cleared on unbind in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. showShareAction separately keeps or removes the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * The visibility the next blink tick applies to timeView. It is flipped after each tick, so
     * the time text flashes.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread. The track-info callbacks post their dialog work
     * through it back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, -1 until then. onPause compares the
     * current rotation against it.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once the service connects or the list refreshes, then reset to -1 so it runs only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound in onStart and playTrack with flag 1, BIND_AUTO_CREATE, and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service instance, so the activity can call the
            // service directly and not only send it intents.
            Audio137462.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio137462.this.audioServiceBound = true;
            // Reconciling needs both the local playlist and the service. If the playlist is not
            // built yet, the manager's load or expand broadcast later syncs the service through
            // synchronizePlaylistWithService.
            if (Audio137462.this.playlist != null && Audio137462.this.audioService != null) {
                Playlist playlist = Audio137462.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's instance, so both share one current index and
                // position. A different non-empty list in the service is left in place.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio137462.this.playlist.isSamePlaylist(playlist)) {
                        Audio137462.this.playlist = playlist;
                        Audio137462.this.audioService.playerType = 1;
                        Audio137462.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio137462.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // A null or empty service list is replaced by this screen's list, with
                    // auto-play turned off.
                    Audio137462.this.audioService.setPlaylist(Audio137462.this.playlist);
                    Audio137462.this.audioService.playerType = 1;
                    Audio137462.this.audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over playFirstOnConnect. Both are
                // cleared so that refreshList does not fire them again.
                if (Audio137462.this.autoPlayTrack >= 0) {
                    Audio137462.this.playTrack(Audio137462.this.autoPlayTrack);
                    Audio137462.this.autoPlayTrack = -1;
                    Audio137462.this.playFirstOnConnect = false;
                    return;
                }
                if (Audio137462.this.playFirstOnConnect) {
                    Audio137462.this.playTrack(0);
                    Audio137462.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy clears it.
            Audio137462.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. While it is connected, the cache actions call the service
     * directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio137462.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio137462.this.cacheServiceBound = true;
            // selectCache runs before mergeAndDelete. The first call gets the shared cache file
            // name and the second gets this screen's own cache file name.
            Audio137462.this.audioCacheService.selectCache("audio_cache.dat");
            Audio137462.this.audioCacheService.mergeAndDelete("Audio137462_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio137462.this.cacheServiceBound = false;
            // Losing the cache service also drops playlistSession.
            Audio137462.this.playlistSession = null;
        }
    };
    /**
     * Each tick flips timeView between visible and invisible, using blinkVisible as the state for
     * the next tick. Nothing happens until timeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio137462.this.timeView != null) {
                Audio137462.this.timeView.setVisibility(Audio137462.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio137462.this.blinkVisible = !Audio137462.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service's current position into the seek bar and the time text. It reposts itself
     * one second later only while the service is still playing, so it stops on its own once
     * playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio137462.this.audioService != null) {
                if (Audio137462.this.seekBar != null) {
                    int position = Audio137462.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known: the bar gets -1 and the time reads
                    // 0:00.
                    if (position != -1) {
                        Audio137462.this.seekBar.setProgress(position);
                        Audio137462.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Audio137462.this.seekBar.setProgress(position);
                        Audio137462.this.setTimeText("0:00");
                    }
                    if (Audio137462.this.audioService.isPlaying()) {
                        Audio137462.this.seekBar.postDelayed(Audio137462.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. A titled item becomes its title followed by its non-empty
     * artist, album and year in parentheses, separated by commas. For example, title Hit, artist
     * Ann and album Best give Hit (Ann, Best), and title Hit with only year Y gives Hit (Y). A
     * shareable item also gets a space and its URI appended. The result is wrapped in the
     * listening_to string, so a null item still yields that string with an empty label.
     */
    private String formatTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(year).toString();
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                label = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // An untitled item uses its URI alone, with no shareable check; with neither a
                // title nor a URI, the label stays empty.
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Runs once system-settings write access is settled. Writing to external storage must also be
     * allowed before the track goes to setTrackAsSound. The request is first stored in the pending
     * fields so the permission callbacks can finish it.
     */
    private void setSoundWithPermission(final int soundType, final int itemIndex) {
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        // Without storage permission the flow stops here and resumes in
        // onRequestPermissionsResult, whose request code is the sound type 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first. The
            // positive button (DialogInterface.BUTTON_POSITIVE, -1) requests the permission, while
            // the negative button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio137462.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio137462.this.pendingSoundType);
                                return;
                            default:
                                Audio137462.this.pendingSoundType = -1;
                                Audio137462.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio137462.this.pendingSoundType = -1;
                        Audio137462.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Menu group 3 is translated to sound type 4, the alarm type that getSoundTypeName
        // accepts. Types 1 and 2 pass through unchanged, and any other value does nothing.
        switch (soundType) {
            case 1:
                this.setTrackAsSound(itemIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(itemIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Clearing both fields ends the request, so a later onActivityResult finds nothing
        // pending.
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or
     * 0.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.LOAD", null, this, Audio137462_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137462_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows live-stream info delivered by StreamInfoTask2. The task fields are cleared at once,
     * and the dialog work is posted to the handler, which removes progress dialog 3 and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio137462.this.removeDialog(3);
                    String shoutcast;
                    // Null info, or the shared empty instance, shows only the item title with no
                    // stream section.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty current song title goes under the item title after a blank
                        // line, using the platform line separator. For example, item title Radio
                        // and song Tune give Radio, an empty line, then Tune.
                        if (trackInfo2.getSongTitle().length() > 0) {
                            Audio137462.this.trackTitle = item.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle();
                        }
                        else {
                            Audio137462.this.trackTitle = item.title;
                        }
                        // The stream section lists online or offline status (any non-zero status
                        // counts as online), then the current and unique listener counts, the
                        // peak, the maximum and the bitrate, one per line.
                        shoutcast = Audio137462.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio137462.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)
                                + lineSeparator + Audio137462.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)
                                + lineSeparator + Audio137462.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)
                                + lineSeparator + Audio137462.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else {
                        Audio137462.this.trackTitle = item.title;
                        shoutcast = "";
                    }
                    Audio137462.this.trackShoutcast = shoutcast;
                    // No artist, album or year is set for streams, so onPrepareDialog hides those
                    // sections.
                    Audio137462.this.trackArtist = "";
                    Audio137462.this.trackAlbum = "";
                    Audio137462.this.trackYear = "";
                    Audio137462.this.trackDescription = item.description;
                    Audio137462.this.trackInfoScrollY = 0;
                    Audio137462.this.showingTrackInfo = true;
                    Audio137462.this.showDialog(2);
                    Audio137462.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the service, the local playlist, and the preferences
     * that getRepeatMode reads, so the choice survives restarts. A non-empty message is then shown
     * as a short toast; a null message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps replace the message instead of queuing
            // several.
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
     * Both OK and Cancel call the same listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false without the cache service or with a null or empty name. Otherwise it asks the
     * service for the file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null path that differs from lastBadHtml. Only the most recent failing stream
     * URI is skipped; any other URI, or that URI after another one has failed, is tried again.
     */
    private boolean isNewBadHtml(final String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. After the user confirms, it opens the
     * system screen for this package with request code 50, and onActivityResult resumes through
     * setSoundWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio137462.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio137462.this.pendingSoundType = -1;
                        Audio137462.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio137462.this.pendingSoundType = -1;
                Audio137462.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. When the
     * service already holds an equal playlist, the current track and the playback position are
     * carried over to the new instance before it replaces the old one.
     */
    private void synchronizePlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches the screen's old list, the index is left as it is.
                // Otherwise the new list must be the same playlist as the service's; if it is not,
                // the service keeps its own list and nothing is handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Locate the track the service is playing in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // An index that was not found (-1) is not valid, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied over, so the new list goes on where the service is.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            // This is also reached when the service holds no list at all; the new list is then set
            // as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * The text is stored first, so it is saved with the instance state even when the title view
     * cannot be found yet.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Plays a row. It always moves the local cursor. Only when the adapter has an item at that
     * index and the service is connected does it push the playlist to the service and send the
     * service's play action with the index. If the service is not bound yet, it is bound with the
     * same play intent.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            // The action and the class come from the connected service, so the request reaches
            // whichever service class is bound.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The cached title view is dropped so that setStatusText looks it up again.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
        }
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound (types 1, 2, 4). It checks, in
     * order, that external storage is mounted, that a playlist exists, that the index holds an
     * item, that the item is not a live stream and, for a ringtone, that the device has a phone.
     * Each failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs a phone radio; notification and alarm sounds go ahead
                    // without one.
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names a sound type for messages: 1 is ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the menu group number 3, throws IllegalArgumentException, so callers
     * must pass the translated type.
     */
    private String getSoundTypeName(final int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. An expander carrying only the
     * id, source, current shuffle and repeat modes and this class name is built and set as the
     * manager's current playlist. The intent passes the resource-array ids for files, titles,
     * descriptions and types, the JSON file name, and a flag to save after expanding. The refresh
     * spinner starts here; the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio137462_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio137462/playlist_589630_617121_137462";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio137462_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137462_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137462_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137462_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137462_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137462_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist on screen and handles any pending auto-play. The first call
     * creates the adapter with this activity as click and context-menu listener; later calls swap
     * the playlist into the existing adapter. The list then scrolls to the position saved by
     * saveListIndex.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio137462));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service. The launch-requested track, or else
        // track 0 when playFirstOnConnect is set, starts only if the service is stopped, or paused
        // on a different playlist. The condition reads as isStopped() || (isPaused() && !sameAs),
        // so a service paused on this same list is not restarted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Reset even when nothing was played, so the launch request is used at most once.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstOnConnect) {
                    return;
                }
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch; clearing it keeps later refreshes from auto-playing.
            this.playFirstOnConnect = false;
        }
    }

    /**
     * Reads the saved repeat mode, with OFF as the default name. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. Only when the
     * preferences object is null does it fall back to the playlist's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode stamped on built and adopted playlists; its first line sets
     * SEQUENTIAL, which is the value it returns.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, for
     * refreshList to scroll back to. When no row is fully visible the layout manager returns -1,
     * and 0 is stored instead.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up on first use and keeps it. The text is dropped silently if the layout
     * has no such view.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * True when the service is connected and holds the same playlist as this screen. Previous and
     * next use it to choose between driving the service and moving only the local cursor, and
     * AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it reports true;
     * from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio. A missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the options menu has not been
     * built yet, progressPending records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Clears progressPending even without a menu item, so a spinner requested earlier is not
     * started later.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not in the intent, which
     * carries only the file name. It is set before startService sends the SAVE action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.SAVE", null, this, Audio137462_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137462_playlist.json");
        Audio137462_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A row tap plays the tapped track and logs a Play event; a negative index is ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137462");
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id is the row index, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone radio, and an
     * invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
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
        return this.getString(R.string.Audio137462_activity_title);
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
     * The parent screens' class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker, passing the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio137462.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If access is now
     * granted and a request is pending, the whole flow restarts at the storage-permission step; if
     * it is not granted, the pending request is dropped. Every request code is then passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.pendingSoundType, this.pendingItemIndex);
                }
            }
            else {
                this.pendingSoundType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. With no service connected, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play pushes this screen's playlist to the service and starts its play action at
                // the playlist's current index (0 without a playlist), then logs a Play event.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio137462");
                    return;
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                break;
            }
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the list is redrawn; with no playlist, an
            // error toast is shown.
            case R.id.prev: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                    return;
                }
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
                return;
            }
            case R.id.indicator_repeat: {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // saving each mode and toasting its message.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the item id carrying the row index. Groups
     * 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 control playback and caching.
     * An item id of -1, or a group not listed, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheChanged = false;
                // Inside the nested switch, a plain break leaves only the inner switch and reaches
                // the Play event logging below it. A break outer skips the logging and reaches the
                // final return true.
                outer:
                switch (groupId) {
                    // Setting a sound first needs permission to write system settings. Without it
                    // the user is sent to the settings screen, and the request continues in
                    // onActivityResult.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Sharing sends the formatted track label as plain text through ACTION_SEND; a
                    // missing playlist or item shows a toast instead.
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String formatted = this.formatTrackLabel(item);
                                    final String label = formatted.length() == 0
                                            ? this.getString(R.string.listening_to, AppNames.getName(this, this.defaultLabelId)) : formatted;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", label);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live track and plays it
                            // afterwards. The play request is wrapped in a PendingIntent handed to
                            // the cache service. It carries the index, the player type, the
                            // playlist id, the manager's action prefix, the title, and a nested
                            // PendingIntent that loads the saved playlist.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent takes its request code from
                                        // RequestCodes.next(). The code matters because intents
                                        // that differ only in extras match the same PendingIntent,
                                        // and with flags 0 an existing match keeps its old extras.
                                        final int requestCode = RequestCodes.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137462_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio137462_PlaylistManager.createLoadIntent(this, "Audio137462_playlist.json");
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service connected, the download is
                                            // started directly. Otherwise a DOWNLOAD intent
                                            // carrying the URI, auto-play on and the pending play
                                            // request starts the service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(item.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Group 12 only queues the download, directly or through a DOWNLOAD
                            // intent with auto-play off. Group 13 cancels a download and needs the
                            // connected cache service.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Groups 14 and 15 both play the row and then log a Play event.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service holds; otherwise nothing is sent.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break outer;
                            }
                            // Group 18 restarts a track from the beginning. For the current track
                            // of the active playlist it also seeks the service to 0. In both cases
                            // the cached progress is reset to 0 when the cache service is
                            // connected, and the list is redrawn.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 1;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        cacheChanged = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Group 19 removes the track's cached file, directly or through a
                            // DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio137462");
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list and restores the saved UI state, then picks the playlist source. When the
     * manager service is idle, an expandable playlist is requested from it, while a plain one is
     * built at once and shown. When the manager is already loading or expanding, the activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio137462_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultLabelId == -1) {
            this.defaultLabelId = AppNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed counts as showing track
            // info, so the playlist load below uses a max age of 0.
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        if (!Audio137462_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137462_track_types, R.array.Audio137462_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is accepted. With the info dialog up or being
                // restored, the max age is 0.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain playlist is built synchronously from the files, titles, descriptions and
                // types arrays.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio137462/playlist_589630_617121_137462";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio137462_track_files,
                        R.array.Audio137462_track_titles, R.array.Audio137462_track_descriptions, R.array.Audio137462_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh start both flags come from the resource arrays; after recreation the
            // restored values stand. The spinner is shown if an expand is running.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137462_track_types, R.array.Audio137462_track_files);
            }
            if (Audio137462_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in trackInfoView and clears
     * showingTrackInfo on OK or cancel, so it is not restored. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio137462.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio137462.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio137462.this.trackInfoTask != null) {
                            Audio137462.this.trackInfoTask.cancel(true);
                            Audio137462.this.trackInfoTask = null;
                            Audio137462.this.pendingTrackInfoItem = null;
                            // removeDialog discards the managed dialog, so it is not kept or
                            // restored with the activity.
                            Audio137462.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * When showShareAction is set, the share item is shown as an action (setShowAsAction 2,
     * SHOW_AS_ACTION_ALWAYS); otherwise it is removed. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops when the activity is destroyed, except during a configuration change, which
     * configChanging marks. A running info fetch is cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items. Anything not handled here, including both shuffle items
     * and the repeat items when there is no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first, so the rebuilt list can scroll back to it.
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio137462");
                handled = true;
                break;
            }
            // Repeat choices from the menu are saved silently, without a toast, and need a
            // playlist.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers what the service is playing: its now-playing text (unless it
            // equals the no_track string), plus the current item's URI if shareable, joined by a
            // space. Without an active service it formats the playlist's current item. With
            // nothing at all it uses the app name from AppNames.
            case R.id.share: {
                String currentTitle = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        currentTitle = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (currentTitle.length() > 0) {
                            currentTitle = currentTitle + " ";
                        }
                        currentTitle = currentTitle + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTitle = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                final String shareText = currentTitle.length() == 0
                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.defaultLabelId)) : currentTitle;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Stop sends the service's stop action if it is connected, and always counts as
            // handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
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
     * Saves the list position and clears configChanging, which is set again only if a
     * configuration change follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                // Stop playback unless the activity is only being rotated
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListIndex();
        this.configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the track-info view from the
     * track fields. For dialog 3 it starts fetching the info for pendingTrackInfoItem, choosing
     * the source by the item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, trackShoutcast, description) has a heading, a
            // divider line and a text view. A null or empty value hides all three with GONE, so no
            // empty heading shows.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // restored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio137462.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live streams use StreamInfoTask2, but a URI equal to lastBadHtml skips the fetch
                // and shows empty info.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final StreamInfoTask2.DownloadListener streamReceiver = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                                Audio137462.this.showTrackInfo(pendingTrackInfoItem, trackInfo2);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only error codes -1 and -3 record the URI in lastBadHtml.
                                if (errorCode == -1 || errorCode == -3) Audio137462.this.lastBadHtml = url;
                            }
                        };
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamReceiver);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingTrackInfoItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingTrackInfoItem;
                // Tag info for non-live items arrives here. The listener clears the task fields
                // and posts the dialog change to the handler.
                final TrackInfoListener trackInfoReceiver = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio137462.this.trackInfoTask = null;
                        Audio137462.this.pendingTrackInfoItem = null;
                        if (Audio137462.this.handler != null) {
                            Audio137462.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio137462.this.removeDialog(3);
                                    // A null result shows the item's own title and description
                                    // with no tag fields.
                                    if (trackInfo == null) {
                                        Audio137462.this.trackTitle = pendingTrackInfoItem.title;
                                        Audio137462.this.trackAlbum = "";
                                        Audio137462.this.trackArtist = "";
                                        Audio137462.this.trackYear = "";
                                        Audio137462.this.trackDescription = pendingTrackInfoItem.description;
                                    }
                                    else {
                                        // The assigned title may be null or empty; the next check
                                        // replaces it.
                                        Audio137462.this.trackTitle = trackInfo.title;
                                        // An empty tag title falls back to the item's title.
                                        // Album, artist and year come from the tags as they
                                        // are; the description is the item's own.
                                        if (Audio137462.this.trackTitle == null || Audio137462.this.trackTitle.length() == 0) {
                                            Audio137462.this.trackTitle = pendingTrackInfoItem.title;
                                        }
                                        Audio137462.this.trackAlbum = trackInfo.album;
                                        Audio137462.this.trackArtist = trackInfo.artist;
                                        Audio137462.this.trackYear = trackInfo.year;
                                        Audio137462.this.trackDescription = pendingTrackInfoItem.description;
                                    }
                                    Audio137462.this.trackInfoScrollY = 0;
                                    Audio137462.this.showingTrackInfo = true;
                                    Audio137462.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are read from the app's assets through a file descriptor. The path
                // is the playlist folder, a slash and the URI when the folder is non-empty, so
                // folder sounds and URI a.mp3 give sounds/a.mp3; otherwise it is the URI alone.
                if (pendingTrackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoReceiver);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String path = pendingTrackInfoItem.uri;
                        if (this.playlist == null) {
                            // Without a playlist the folder is unknown, so this case is handled
                            // like an unreadable asset.
                            throw new IOException("Playlist not loaded");
                        }
                        final String folder = this.playlist.folder;
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio137462.this.removeDialog(3);
                                    Audio137462.this.trackTitle = pendingTrackInfoItem.title;
                                    Audio137462.this.trackAlbum = "";
                                    Audio137462.this.trackArtist = "";
                                    Audio137462.this.trackYear = "";
                                    Audio137462.this.trackDescription = pendingTrackInfoItem.description;
                                    Audio137462.this.trackInfoScrollY = 0;
                                    Audio137462.this.showingTrackInfo = true;
                                    Audio137462.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched by URI with StreamInfoTask.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoReceiver);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{pendingTrackInfoItem.uri});
                return;
            }
            // With no pending item, the info dialog opens with an empty title, which shows as
            // track_has_no_title.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio137462.this.removeDialog(3);
                        Audio137462.this.trackTitle = "";
                        Audio137462.this.showingTrackInfo = true;
                        Audio137462.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu sound types from setSoundWithPermission, and a grant sets
     * the pending track as type 1, 2 or 4. A denial or an empty result sets nothing, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last status decides what happens. EXPANDED starts a
     * new expand, SAVED asks for a load accepting data up to a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio137462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change, between onStop and onDestroy, so onDestroy sees
     * configChanging set and leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read only while the info dialog is
     * showing; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds SoundboardService with BIND_AUTO_CREATE unless a bind is done or pending. It then
     * registers three local receivers: playback events, ringtone results and playlist manager
     * results. Each is created only when null, and onStop unregisters and nulls it, so each start
     * registers it once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the service and unregisters the receivers. Views cached by
     * lookup are dropped, and stopping the spinner also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio137462_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A color of -1 is ignored, keeping the previous swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int statusBarColor) {
        if (color != -1) {
            this.toolbarSwatchColor = color;
        }
    }

    /**
     * When the user navigates away, for example with Home, playback stops unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded playlists are adopted, a
     * failed load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playerActive = false;
            if ("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerActive is decided before the playlist field is replaced, against the old
                // list. It is true when the service has no list or holds the playlist this screen
                // was showing.
                if (Audio137462.this.audioService != null && (Audio137462.this.audioService.getPlaylist() == null || Audio137462.this.audioService.getPlaylist().isSamePlaylist(Audio137462.this.playlist))) {
                    playerActive = true;
                }
                final Playlist.RepeatMode repeatMode = Audio137462.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio137462.this.getShuffleMode();
                // The saved repeat and shuffle modes are stamped onto the adopted list, so the
                // preferences win over whatever modes it carried.
                final Playlist currentPlaylist = Audio137462_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio137462.this.playlist = currentPlaylist;
                    Audio137462.this.playlist.repeatMode = repeatMode;
                    Audio137462.this.playlist.shuffleMode = shuffleMode;
                    Audio137462.this.synchronizePlaylistWithService(Audio137462.this.playlist);
                    Audio137462.this.refreshList();
                    // After a load, the playlist is saved back through the manager. After an
                    // expand no save is sent here, because the expand request already set
                    // SAVE_AFTER_EXPANDING.
                    Audio137462.this.savePlaylist();
                    if (playerActive) {
                        Audio137462.this.audioService.setPlaylist(Audio137462.this.playlist);
                        Audio137462.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio137462.this.expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio137462.this.audioService != null && (Audio137462.this.audioService.getPlaylist() == null || Audio137462.this.audioService.getPlaylist().isSamePlaylist(Audio137462.this.playlist))) {
                    playerActive = true;
                }
                final Playlist.RepeatMode repeatMode = Audio137462.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio137462.this.getShuffleMode();
                final Playlist currentPlaylist = Audio137462_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio137462.this.playlist = currentPlaylist;
                    Audio137462.this.playlist.repeatMode = repeatMode;
                    Audio137462.this.playlist.shuffleMode = shuffleMode;
                    Audio137462.this.synchronizePlaylistWithService(Audio137462.this.playlist);
                    Audio137462.this.refreshList();
                    if (playerActive) {
                        Audio137462.this.audioService.setPlaylist(Audio137462.this.playlist);
                        Audio137462.this.audioService.playerType = 1;
                    }
                }
                Audio137462.this.stopRefreshProgress();
                return;
            }
            // For ERROR, the STATUS extra names a PlaylistStatus, and valueOf throws for an
            // unknown name. Only ERROR_EXPANDING stops the spinner.
            if (!"com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio137462.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the screen from playback broadcasts, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio137462.this.isPlaylistActive()) {
                return;
            }
            // A state change redraws every row, so the adapter can show the new state.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Audio137462.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is found on first use. The position extra, 0 if missing, sets both the
            // bar and the time text.
            if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio137462.this.seekBar == null) {
                    Audio137462.this.seekBar = (SeekBar) Audio137462.this.findViewById(R.id.seekbar);
                }
                if (Audio137462.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio137462.this.seekBar.setProgress(position);
                    Audio137462.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // An ERROR broadcast's message replaces the status text in the track-title view.
            if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio137462.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the network, the files on disk and the
     * player, off the main thread, and tells onPostExecute whether anything changed. The activity
     * field must be set before execute, and cancelling stops the loop at the next item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio137462 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist and a connected cache service nothing is checked, and the result
            // is false.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // When the service holds another playlist, currentItem is the empty item, so
                    // no row counts as current.
                    final boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A saved record stays saved only when on Wi-Fi and its file
                                // exists; otherwise it is unsaved. An unsaved DOWNLOADED record
                                // becomes saved under the same condition, or is reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(wifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With a connection, a QUEUED track that is cacheable and not live
                                // is queued again. A record left PLAYING or STREAMING for a track
                                // that is not the current one is set to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (sameAs && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved and downloaded reconciliation runs. The
                    // continue statements skip records that need no change, so those leave changed
                    // as it was.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled; a null
         * recycler view is skipped.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
