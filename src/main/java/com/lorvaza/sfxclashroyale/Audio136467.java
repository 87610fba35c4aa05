/*
 * Shows a soundboard playlist in a RecyclerView and plays its tracks through a bound AudioService,
 * sending startService intents for play, pause, stop and skip. The playlist is either built
 * directly from resource arrays or, when those tracks are expandable, loaded or expanded by a
 * playlist manager service that replies with local broadcasts to PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them, so
 * audioService, playlist and cacheService can be null between those calls. Context menu groups set
 * a track as ringtone, notification or alarm after permission steps, share it, manage its cache
 * entry or fetch its track info into a dialog.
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter, so the adapter built
 * in refreshList reports taps and long presses back here by track index.
 */
public class Audio136467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Track info dialog contents. showTrackInfo fills them, the instance state bundle saves and
     * restores them, and onPrepareDialog reads them; a null or empty field hides its section in
     * the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Static, so every instance shares one ParentChecker; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, meaning not yet chosen. onCreate replaces -1 with AppNames.getDefaultIndex,
     * and both share actions pass it to AppNames.getName for their fallback text.
     */
    int stationId;

    private TextView trackTitleView;
    /**
     * Last text given to showStatus. It is kept so onSaveInstanceState can store it and onCreate
     * can put it back into the title view after recreation.
     */
    private String statusText;

    private ServiceConnection playlistConnection;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected fires or onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * Set just before a bindService call, so onStart does not bind a second time while a bind is
     * still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceStarted;

    /**
     * Local broadcast manager taken in onCreate. Every receiver below is registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection cacheConnection;
    /**
     * Cache service instance from cacheConnection. The context menu and CacheSyncTask use it when
     * non-null; when it is null, the menu falls back to startService intents for
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Elapsed-time label. The progress runnable and the position receiver look it up on first use
     * and keep it afterwards.
     */
    private TextView currentTimeView;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and their handlers in onContextItemSelected. The constructor enables the first three and
     * disables share.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action; when false, it
     * removes the item.
     */
    private boolean showShareAction;

    /**
     * Created in onCreate. playTrack, refreshList and several handlers dereference it, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Display rotation recorded in onCreate, or -1. onPause compares it with the current rotation
     * to tell a rotation apart from leaving the screen.
     */
    private int initialRotation;
    private PlayerType preferenceMode;

    /**
     * Refresh menu item. It is non-null only after onCreateOptionsMenu found it with
     * needRefreshAction set; progress is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem was still null. onCreateOptionsMenu
     * replays it, and it survives recreation through the instance state.
     */
    private boolean progressWhenReady;

    private View trackInfoView;
    /**
     * True while the track info dialog should be shown; its OK button and cancelling clear it.
     * trackInfoScrollY is the dialog's scroll offset, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * needRefreshAction keeps the refresh item in the options menu. playlistExpandable says the
     * playlist comes from the playlist manager rather than being built directly, which drives
     * onRestart and onStop.
     */
    private boolean needRefreshAction;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;
    private boolean playlistExpandable;

    private int toolbarColor;
    private Toast toast;
    /**
     * Menu action (1 to 3) and track index waiting for a permission answer; -1 in both means
     * nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    private int savedPosition;
    private int defaultPosition;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. The first of
     * onServiceConnected or refreshList that can act on it consumes it; startFromFirst plays index
     * 0 in the same way.
     */
    private int autoPlayTrack;
    private boolean startFromFirst;

    /**
     * Item whose track info is being fetched. It is non-null from the context menu choice until
     * the fetch ends or is cancelled, and is saved as a parcelable so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Running track info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose info fetch failed with error -1 or -3. isNewHtml refuses that
     * URL, so the same failing URL is not fetched again. It is declared volatile and is written by
     * the StreamInfoTask2 error callback.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio136467.CacheSyncTask cacheSyncTask;

    private BlinkTimer blinkTask;
    /**
     * Visibility to apply on the next blink tick; the tick flips it afterwards.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * Track info results and dialog removal go through it.
     */
    private final Handler handler;

    /**
     * Cleared in onStop and looked up again by the position receiver when the next update arrives.
     */
    private SeekBar seekBar;
    /**
     * Updates the seek bar and elapsed label from the service, and reposts itself each second
     * while playback continues.
     */
    private Runnable progressUpdater;

    private static boolean sFirstRun = true;

    /**
     * Sets defaults and builds the two service connections and the two timer runnables. No view
     * exists yet, so the runnables look up their views when they run.
     */
    public Audio136467() {
        super();
        this.stationId = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.preferenceMode = PlayerType.STREAM;
        this.toast = null;
        this.savedPosition = -536870913;
        this.defaultPosition = -536870913;
        this.trackInfoScrollY = 0;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.pendingItem = null;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        // Playlist binding callback. It takes the service from the binder's serviceRef, then
        // reconciles the service's playlist with this screen's before any pending autoplay runs.
        this.playlistConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio136467.this.audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                Audio136467.this.serviceBound = true;
                if (Audio136467.this.playlist != null && Audio136467.this.audioService != null) {
                    final Playlist servicePlaylist = Audio136467.this.audioService.getPlaylist();
                    // An absent or empty service playlist receives this screen's playlist with
                    // autoplay off. If the service already holds the same playlist, the screen
                    // adopts the service's instance instead, so both share one current index and
                    // state, and the adapter is pointed at it. A different, non-empty playlist in
                    // the service is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio136467.this.audioService.setPlaylist(Audio136467.this.playlist);
                        Audio136467.this.audioService.playerType = 1;
                        Audio136467.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio136467.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio136467.this.playlist = servicePlaylist;
                        Audio136467.this.audioService.playerType = 1;
                        Audio136467.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio136467.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // autoPlayTrack takes priority over startFromFirst. Both are cleared after the
                    // call, so a later reconnect does not start playback again. Example: an
                    // AutoPlayTrack extra of 3 plays index 3 once; with -1 and startFromFirst
                    // true, index 0 plays once.
                    if (Audio136467.this.autoPlayTrack >= 0) {
                        Audio136467.this.playTrack(Audio136467.this.autoPlayTrack);
                        Audio136467.this.autoPlayTrack = -1;
                        Audio136467.this.startFromFirst = false;
                    }
                    else if (Audio136467.this.startFromFirst) {
                        Audio136467.this.playTrack(0);
                        Audio136467.this.startFromFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // nulls it.
                Audio136467.this.serviceBound = false;
            }
        };
        // Cache binding callback. It stores the service, selects "audio_cache.dat", and then calls
        // mergeAndDelete with this screen's cache file name, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio136467.this.cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
                Audio136467.this.cacheBound = true;
                Audio136467.this.cacheService.selectCache("audio_cache.dat");
                Audio136467.this.cacheService.mergeAndDelete("Audio136467_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio136467.this.cacheBound = false;
                Audio136467.this.pendingTask = null;
            }
        };
        // Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE
        // keeps the label's space, so the row does not reflow while it blinks.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until one of the position updates has found currentTimeView.
                if (Audio136467.this.currentTimeView != null) {
                    int visibility;
                    if (Audio136467.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Audio136467.this.currentTimeView.setVisibility(visibility);
                    Audio136467.this.blinkVisible = !Audio136467.this.blinkVisible;
                }
            }
        });
        // It is reposted through seekBar.postDelayed, so it runs on the UI thread. Without a
        // service and a seek bar it does nothing and is not reposted.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio136467.this.audioService != null && Audio136467.this.seekBar != null) {
                    final int position = Audio136467.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. In that case the
                    // label shows 0:00 instead of a time from TimeFormatter.format.
                    if (position != -1) {
                        Audio136467.this.seekBar.setProgress(position);
                        if (Audio136467.this.currentTimeView == null) {
                            Audio136467.this.currentTimeView = (TextView)Audio136467.this.findViewById(R.id.time_current);
                        }
                        if (Audio136467.this.currentTimeView != null) {
                            Audio136467.this.currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else {
                        // -1 is passed to setProgress unchanged, and ProgressBar clamps it to its
                        // minimum.
                        Audio136467.this.seekBar.setProgress(position);
                        if (Audio136467.this.currentTimeView == null) {
                            Audio136467.this.currentTimeView = (TextView)Audio136467.this.findViewById(R.id.time_current);
                        }
                        if (Audio136467.this.currentTimeView != null) {
                            Audio136467.this.currentTimeView.setText("0:00");
                        }
                    }
                    // Reposts after 1000 ms only while the service is playing, so a pause or stop
                    // ends the update loop until something posts the runnable again.
                    if (Audio136467.this.audioService.isPlaying()) {
                        Audio136467.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)" from whichever of artist, album and year are non-empty,
     * and appends the URI for remote items. Example: title "Boom", empty artist, album "Vol 1" and
     * empty year give "Boom (Vol 1)"; adding artist "Ann" gives "Boom (Ann, Vol 1)".
     */
    private String formatItemTitle(final AudioItem audioItem) {
        String format = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // No brackets are added when all three details are empty, so a bare title stays as
                // it is.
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A title reaching this point is non-empty, so a space always separates it from
                // the URI of a remote item.
                if (audioItem.isRemote()) {
                    format = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    format = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                format = audioItem.uri;
            }
        }
        // Every path returns the listening_to template filled with format, including an empty
        // format for a null item.
        return this.getString(R.string.listening_to, new Object[] { format });
    }

    /**
     * type is the menu action (1 ringtone, 2 notification, 3 alarm) and index the track index. Both
     * are stored first, because the permission answer arrives asynchronously in
     * onRequestPermissionsResult and must know what to finish. Every path that gives up resets
     * both to -1.
     */
    private void setSoundWithPermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // A result other than PERMISSION_GRANTED means storage write access still has to be asked
        // for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. Its OK button (BUTTON_POSITIVE, -1) requests the
            // permission with pendingType as the request code, so onRequestPermissionsResult can
            // switch on 1 to 3. Cancel (BUTTON_NEGATIVE, -2), any other button and a cancelled
            // dialog clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Audio136467.this.pendingType = -1;
                                Audio136467.this.pendingIndex = -1;
                                return;
                            }
                            default: {
                                Audio136467.this.pendingType = -1;
                                Audio136467.this.pendingIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio136467.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio136467.this.pendingType);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio136467.this.pendingType = -1;
                        Audio136467.this.pendingIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale, the request goes out directly, again with the menu action
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Permission already held: menu actions map to ringtone kinds as 1 to 1, 2 to 2 and 3
            // to 4, matching getRingtoneTypeName. The pending pair is cleared because no answer is
            // awaited. A type outside 1 to 3 sets nothing.
            switch (type) {
                case 1: {
                    this.setAsSound(index, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(index, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(index, 4);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file. maxAgeMillis is passed
     * as the maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // onCreate passes 86400000 ms (24 hours) here, or 0 when track info was showing, and
        // onRestart passes 24 hours.
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.action.LOAD", null, this, Audio136467_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136467_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with the fetch result or TrackInfo2.empty(). The task fields are cleared at once, and
     * the dialog work is posted to the handler, so it runs on that handler's thread even when a
     * task callback calls this. The posted work removes progress dialog 3, fills the fields and
     * shows dialog 2, whose onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 trackInfo2) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio136467.this.removeDialog(3);
                    String trackShoutcast;
                    // A null result or the empty() result leaves only the item's own title and no
                    // stream status. Otherwise the title gains the song title after a blank line,
                    // and the status block lists online or offline, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        Audio136467.this.trackTitle = ((trackInfo2.getSongTitle().length() > 0) ? (pendingItem.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle()) : pendingItem.title);
                        trackShoutcast = Audio136467.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                Audio136467.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) +
                                lineSeparator +
                                Audio136467.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) +
                                lineSeparator +
                                Audio136467.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) +
                                lineSeparator +
                                Audio136467.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else {
                        Audio136467.this.trackTitle = pendingItem.title;
                        trackShoutcast = "";
                    }
                    Audio136467.this.trackShoutcast = trackShoutcast;
                    // Artist, album and year are cleared, so their dialog sections are hidden;
                    // only title, stream status and description can show.
                    Audio136467.this.trackArtist = "";
                    Audio136467.this.trackAlbum = "";
                    Audio136467.this.trackYear = "";
                    Audio136467.this.trackDescription = pendingItem.description;
                    Audio136467.this.trackInfoScrollY = 0;
                    Audio136467.this.showingTrackInfo = true;
                    Audio136467.this.showDialog(2);
                    Audio136467.this.isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist when present. It then stores the enum
     * name under REPEAT_MODE in the preferences file that getRepeatMode reads first; commit writes
     * synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is kept and reused, so quick repeated taps replace its text instead of
            // queueing several toasts. A null or empty message, as passed by the options menu,
            // shows nothing.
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
     * Both buttons get the same listener, which tells them apart by the which argument. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending action and index, then explains why write-settings access is needed. OK
     * opens the system screen for this package, and onActivityResult resumes
     * setSoundWithPermission if access is now held. Cancel, other buttons and cancelling clear the
     * pending pair.
     */
    private void requestWriteSettings(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio136467.this.pendingType = -1;
                        Audio136467.this.pendingIndex = -1;
                        return;
                    }
                    default: {
                        Audio136467.this.pendingType = -1;
                        Audio136467.this.pendingIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        // the result comes back in onActivityResult with request code 50
                        Audio136467.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio136467.this.pendingType = -1;
                Audio136467.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Stores the text first, so it is saved even while the title view is absent, then looks the
     * view up lazily. playTrack and onStop null trackTitleView, which forces a fresh lookup on the
     * next call.
     */
    private void showStatus(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the playlist's current index first, so the index changes even when nothing can play.
     * Playback needs an adapter item at that index and a non-null service. The service then gets
     * this playlist with autoplay off, plus a play intent carrying TRACK_INDEX through
     * startService. recyclerView must already exist, because it is dereferenced.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        else {
            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // If the service is not bound, the same intent binds it with BIND_AUTO_CREATE (flag
            // 1). serviceStarted is set first so onStart does not bind again.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playlistConnection, 1);
            }
        }
    }

    /**
     * index is a playlist index and ringtoneType a ringtone kind (1, 2 or 4). External storage
     * must be mounted. Live streams are refused, and a ringtone (1) is refused on devices without
     * a phone radio. The work itself runs in SetRingtoneService, and its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED, reported when external storage is present with
        // read and write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                // An invalid index leaves item null, which ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The message names the ringtone kind through getRingtoneTypeName, which
                        // throws for any kind other than 1, 2 and 4.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item travels as a parcelable extra together with the playlist folder
                        // and the ringtone kind.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(intent);
                    }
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps kinds 1, 2 and 4 to their display names and throws IllegalArgumentException for every
     * other value, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName() {
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * Registers a playlist built from the expander (id, MANUAL source, current shuffle and repeat
     * modes, class name) with the manager. It then sends EXPAND with the four resource array ids
     * and SAVE_AFTER_EXPANDING, so the manager fills the playlist, writes the JSON file and
     * answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until
     * PlaylistManagerReceiver stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio136467_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio136467/playlist_589630_617121_136467";
        expander.source = Playlist.PlaylistSource.MANUAL;

        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        // The playlist reaches the manager through this static setter rather than through intent
        // extras, so it has to be set before startService.
        Audio136467_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136467_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136467_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136467_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136467_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136467_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter the first time; later calls only swap in the current playlist. It then
     * restores the scroll position saved by saveListIndex (0 when none) and runs a pending
     * autoplay. It returns early when recyclerView is null.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio136467));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this same playlist is not replaced.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The autoplay request is consumed even when the condition above kept it from
                // playing.
                this.autoPlayTrack = -1;
            }
            else if (this.startFromFirst) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            else {
                // No autoplay was requested, so startFromFirst is left untouched.
                return;
            }
            this.startFromFirst = false;
        }
    }

    /**
     * Reads the stored mode name first, defaulting to OFF; valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The later fallbacks are the playlist's
     * mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first completely visible row under listIndex in the activity's own preferences,
     * where refreshList reads it back. -1 from the layout manager, as when no row is fully
     * visible, is stored as 0. Called from onPause and before a manual refresh.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; false when there is no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so access counts as
     * held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE (0) means no phone radio; a null TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view displays the progress. When that happens,
     * progressWhenReady ends up false, so onCreateOptionsMenu does not start the progress a second
     * time.
     */
    private void startRefreshProgress() {
        boolean progressWhenReady = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            // the menu is not built yet; start once the refresh item exists
            progressWhenReady = true;
        }

        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Also forgets any remembered progress request, so a later menu build does not show a spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * Audio136467_playlist.json; the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.action.SAVE", null, this, Audio136467_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136467_playlist.json");
        Audio136467_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        // Logs a Play event in the Soundboard category for this screen.
        Analytics.logEvent("Soundboard", "Play", "Audio136467");
    }

    /**
     * Group ids 1 to 4 select the action in onContextItemSelected, and every item id carries the
     * track index position. The ringtone entry is offered only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Adds nothing for a missing playlist or an invalid position, so the menu has no entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio136467_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker, with the "material" key, whether the parent screen can be
        // reached.
        return Audio136467.parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettings. The result code is not read;
        // canWriteSettings is checked again instead. If access is granted and both pending values
        // are set, the flow continues to the storage permission step; otherwise the pending pair
        // is cleared. super runs in every case.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 without a playlist. Nothing happens without a service.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", (this.playlist != null)
                            ? this.playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio136467");
                    return;
                }
            }

            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }

            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }

            else {
                // When the service holds this playlist, the service moves to the previous track
                // itself. Otherwise only the playlist's cursor moves and the rows are redrawn,
                // with no playback. Without a playlist, a toast reports the error.
                if (id == R.id.prev) {
                    if (this.isCurrentPlaylistPlaying()) {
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
                else if (id == R.id.next) {
                    if (this.isCurrentPlaylistPlaying()) {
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
                else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode;
                    String message;
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }
                    return;
                }
                else {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                    // each step with a toast.
                    if (id != R.id.indicator_repeat) {
                        return;
                    }
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action. Id -1 and unknown groups
     * go to super. Known groups whose conditions fail break out and still return true, so the menu
     * is consumed with nothing done.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int changed = 0;
        switch (menuItem.getGroupId()) {

            // Download, then play. The PLAY PendingIntent carries the track index, player type 1,
            // playlist id, manager prefix, optional title and a nested PendingIntent that reloads
            // the playlist file. It goes to the cache service's download call, or into a DOWNLOAD
            // intent with AUTOPLAY true when that service is not bound. Non-cacheable and live
            // items do nothing.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // Intents that differ only in extras resolve to the same PendingIntent
                            // when the request code matches too, and with flags 0 an earlier one
                            // for another track would be reused with its old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio136467_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio136467_PlaylistManager.createLoadIntent(this, "Audio136467_playlist.json");
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio136467");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                        break;
                    }

                }
                break;
            }

            // Stop (17) and pause (16) act only when the service holds this playlist and the
            // chosen row is its current track. Autoplay is switched off before the intent is sent.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }

            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track and log a Play event.
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio136467");
                return true;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio136467");
                return true;
            }

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                    break;
                }
                break;
            }

            // Queue without playback: the bound service queues the item directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY false is sent. Non-cacheable and live items are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(item.uri);
                                return true;
                            }
                            final Intent queueIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            queueIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            this.startService(queueIntent);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }

            // Restart. For the current track of the service's playlist, this seeks to 0 and resets
            // the stored progress. For any other track, only the stored progress is reset, which
            // needs the cache service. changed becomes 1 when either happens, and then the rows
            // are redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = 1;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = 1;
                    }
                    if (changed != 0) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                break;
            }

            // Deletes the cached file through the bound service, or with a DELETE intent for
            // AudioCacheService when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                    break;
                }
                break;
            }

            // Groups 1 to 3 set the track as ringtone, notification or alarm. With write-settings
            // access, the storage step runs at once; otherwise requestWriteSettings asks first and
            // onActivityResult resumes the flow.
            case 1: {
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }

            // Sends formatItemTitle's text as plain text. If that text is empty, the listening_to
            // template with the app name for stationId is used instead.
            case 4: {
                if (this.showShareMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);

                        if (item != null) {
                            String shareText = this.formatItemTitle(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, this.stationId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    break;
                }
                break;
            }

            case 6: {
                // track info
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // showDialog(3) shows the progress dialog and triggers onPrepareDialog,
                        // which starts the fetch for pendingItem.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state and reads the AutoPlayTrack extra. It then starts a
     * playlist load, builds the playlist from resources, or waits for a load or expand already
     * running in the manager.
     */
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio136467_activity_title);

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so it can skip relaying out
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only the -1 default is replaced, so a station set earlier is kept.
        if (this.stationId == -1) {
            this.stationId = AppNames.getDefaultIndex(this);
        }

        final boolean hasSavedState = bundle != null;
        boolean wasShowingTrackInfo = false;
        if (hasSavedState) {
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was under way, which counts as showing track info
            // when the load age is chosen below.
            if (this.pendingItem != null) {
                wasShowingTrackInfo = true;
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
                this.showStatus(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirst = false;

        // Expandable playlists load Audio136467_playlist.json with a maximum age of 86400000 ms
        // (24 hours), or 0 when track info was showing. The result comes back to
        // PlaylistManagerReceiver, which expands on PLAYLIST_NOT_LOADED. Other playlists are built
        // at once from the four resource arrays and shown through refreshList.
        if (!Audio136467_PlaylistManager.isLoadingOrExpanding(this)) {
            if ((this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio136467_track_types, R.array.Audio136467_track_files))) {
                this.needRefreshAction = true;
                long milliseconds = 0L;
                if (!this.showingTrackInfo && !wasShowingTrackInfo) {
                    milliseconds = 86400000L;
                }
                this.loadPlaylist(milliseconds);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio136467/playlist_589630_617121_136467";
                final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio136467_track_files, R.array.Audio136467_track_titles, R.array.Audio136467_track_descriptions, R.array.Audio136467_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio136467_track_types, R.array.Audio136467_track_files));
            }
            if (Audio136467_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this load.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The starting rotation is kept for the check in onPause.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }

    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo. Dialog 3
     * is the indeterminate fetch progress.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio136467.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio136467.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog(3) builds and prepares a new one. With no task, the dialog
                        // simply closes.
                        if (Audio136467.this.infoTask != null) {
                            Audio136467.this.infoTask.cancel(true);
                            Audio136467.this.infoTask = null;
                            Audio136467.this.pendingItem = null;
                            Audio136467.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, which puts share on the toolbar with its
        // icon.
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
        // The refresh item is kept only when needRefreshAction is set. A progress request made
        // before the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        // Stops playback when the activity is really going away; a retained instance across a
        // configuration change keeps it playing.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Refresh stores the scroll position and re-expands the playlist from resources.
        switch (itemId) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio136467");
                return true;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Repeat entries need a playlist; without one, super handles the item. These entries
            // show no toast.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                return super.onOptionsItemSelected(menuItem);
            }
            // Stop returns true even when no service is bound.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // While the service reports isActive, share uses its now-playing text inside
            // listening_to, treating no_track as empty, and appends the URI of a remote current
            // item. Otherwise the playlist's current item is formatted. An empty result falls back
            // to listening_to with the app name.
            case R.id.share: {
                String text;
                if (this.audioService != null && this.audioService.isActive()) {
                    text = this.audioService.getNowPlayingText();
                    if (text == null || text.length() <= 0 || text.equals(this.getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = this.getString(R.string.listening_to, new Object[] { text });
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatItemTitle(this.playlist.getCurrentItem());
                } else {
                    text = "";
                }

                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, this.stationId) });
                } else {
                    shareText = text;
                }

                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                return true;
            }
        }
    }

    /**
     * After stopping playback when the rotation is unchanged, this saves the scroll position.
     * retainingInstance is reset because onRetainCustomNonConfigurationInstance sets it again only
     * for a pending configuration change.
     */
    protected void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                // stop playback unless the pause comes from a rotation
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListIndex();
        this.retainingInstance = false;
    }

    /**
     * Managed dialogs are re-prepared on every showDialog. For dialog 2, each section's heading,
     * divider and text are shown together, or all GONE when that field is empty.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless track info is meant to show and the view has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty title falls back to track_has_no_title.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout; ScrollView.scrollTo clamps
                        // against the child's size, which is still zero before measurement.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio136467.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams use StreamInfoTask2 unless
            // their URL failed before, in which case empty info is shown at once. Assets use
            // AssetInfoTask on a file descriptor from the asset manager, and any other item uses
            // StreamInfoTask; both non-stream tasks report through ItemTrackInfoListener.
            if (this.pendingItem != null) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask2.DownloadListener taskCallback = new StreamInfoTask2.DownloadListener() {
                            public final void onError(final String url, final int errorCode) {
                                // Error codes -1 and -3 mark the URL as bad, so isNewHtml skips it
                                // on the next request.
                                if (errorCode == -1 || errorCode == -3) Audio136467.this.lastBadHtml = url;
                            }

                            public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                                Audio136467.this.infoTask = null;
                                Audio136467.this.pendingItem = null;
                                Audio136467.this.showTrackInfo(pendingItem, trackInfo2);
                            }
                        };
                        this.infoTask = new StreamInfoTask2(taskCallback);
                        this.infoTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final TrackInfoListener taskCallback = new ItemTrackInfoListener(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        this.infoTask = new AssetInfoTask(taskCallback);
                        try {
                            String path = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask)this.infoTask).execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // empty info. That still removes the progress dialog and shows the
                            // title and description.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio136467.this.showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    this.infoTask = new StreamInfoTask(taskCallback);
                    this.infoTask.execute(new String[] { pendingItem.uri });
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio136467.this.removeDialog(3);
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the repeat submenu entry that matches the current mode, with OFF as the default.
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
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
     * Request codes 1 to 3 are the pending types from setSoundWithPermission. An empty result
     * array means the request was interrupted, and nothing is set.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 4);
                }
                break;
            }
        }
        // The pending pair is cleared on every result, including request codes handled by super.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced. EXPANDED re-expands from resources, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio136467_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint keep playback running;
        // onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise no
        // TrackInfoScrollY entry is written, and onCreate reads 0.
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to SoundboardService with BIND_AUTO_CREATE (flag 1) unless a bind is done or pending.
     * It registers the three local receivers, each only when its field is null; onStop unregisters
     * and nulls them, so they are not registered twice.
     */
    protected void onStart() {
        super.onStart();
        this.preferenceMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            // Player type 1 is the value every other path in this class assigns to the service.
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.playlistConnection, 1);
        }

        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds and resets both flags so the next onStart binds again,
     * unregisters every receiver, drops cached views so they are looked up again, and hides the
     * spinner.
     */
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio136467_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusBarColor) {
        // -1 is ignored, keeping the earlier colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key or a similar user action stops playback, unless a
        // configuration change is retaining the instance.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces this screen's
     * playlist and is handed to the service, NOT_LOADED triggers an expand, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old screen playlist, and in that case the
                // new playlist is handed to the service at the end.
                final boolean restoreService = Audio136467.this.audioService != null && (Audio136467.this.audioService.getPlaylist() == null || Audio136467.this.audioService.getPlaylist().isSamePlaylist(Audio136467.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio136467.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio136467.this.getShuffleMode();
                final Playlist currentPlaylist = Audio136467_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    (Audio136467.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio136467.this.playlist.shuffleMode = shuffleMode;
                    // When the service's playlist has the same identity but does not match the new
                    // one, the current index is re-derived. The service's index is kept if its
                    // item is the one playing; otherwise the playing item is looked up by item,
                    // then by URI. Example: service index 3 holds X but Y is playing, and Y is at
                    // 5 in the new list, so 5 becomes current. A different playlist in the service
                    // is left untouched.
                    syncWithService: {
                        if (Audio136467.this.audioService != null && currentPlaylist != null) {
                            final Playlist servicePlaylist = Audio136467.this.audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                if (!servicePlaylist.matches(Audio136467.this.playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                                        break syncWithService;
                                    }
                                    int index = servicePlaylist.getCurrentIndex();
                                    findIndex: {
                                        if (index != -1) {
                                            final AudioItem listedItem = servicePlaylist.getItem(index);
                                            final AudioItem playingItem = Audio136467.this.audioService.getCurrentItem();
                                            if (AudioItem.areSame(listedItem, playingItem)) {
                                                break findIndex;
                                            }
                                        }
                                        final AudioItem currentItem = Audio136467.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = currentPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = currentPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    if (currentPlaylist.isValidIndex(index)) {
                                        currentPlaylist.setCurrentIndex(index);
                                    }
                                }
                                // The playback position is copied across before the service takes
                                // the new playlist.
                                currentPlaylist.playbackPosition = Audio136467.this.audioService.getPlaybackPosition();
                            }

                            Audio136467.this.audioService.setPlaylist(currentPlaylist);

                            Audio136467.this.audioService.playerType = 1;
                        }
                    }
                    Audio136467.this.refreshList();
                    // Writes the loaded playlist back to the JSON file.
                    Audio136467.this.savePlaylist();
                    if (restoreService) {
                        Audio136467.this.audioService.setPlaylist(Audio136467.this.playlist);
                        Audio136467.this.audioService.playerType = 1;
                    }
                }
            }
            else {
                if ("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored file, so the playlist is built from resources instead.
                    Audio136467.this.expandPlaylist();
                    return;
                }
                // Runs the same sync as PLAYLIST_LOADED, without saving, because expandPlaylist
                // asked the manager to save after expanding. The spinner stops even if no playlist
                // arrived.
                if ("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean restoreService = Audio136467.this.audioService != null && (Audio136467.this.audioService.getPlaylist() == null || Audio136467.this.audioService.getPlaylist().isSamePlaylist(Audio136467.this.playlist));
                    final Playlist.RepeatMode repeatMode = Audio136467.this.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = Audio136467.this.getShuffleMode();
                    final Playlist currentPlaylist = Audio136467_PlaylistManager.getCurrentPlaylist();

                    if (currentPlaylist != null) {
                        (Audio136467.this.playlist = currentPlaylist).repeatMode = repeatMode;
                        Audio136467.this.playlist.shuffleMode = shuffleMode;
                        syncExpanded: {
                            if (Audio136467.this.audioService != null && currentPlaylist != null) {
                                final Playlist servicePlaylist = Audio136467.this.audioService.getPlaylist();
                                if (servicePlaylist != null) {
                                    Playlist.prepare();
                                    if (!servicePlaylist.matches(Audio136467.this.playlist)) {
                                        if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                                            break syncExpanded;
                                        }
                                        int index = servicePlaylist.getCurrentIndex();
                                        findExpandedIndex: {
                                            if (index != -1) {
                                                final AudioItem listedItem = servicePlaylist.getItem(index);
                                                final AudioItem playingItem = Audio136467.this.audioService.getCurrentItem();
                                                if (AudioItem.areSame(listedItem, playingItem)) {
                                                    break findExpandedIndex;
                                                }
                                            }
                                            final AudioItem currentItem = Audio136467.this.audioService.getCurrentItem();
                                            if (currentItem != null) {
                                                index = currentPlaylist.indexOf(currentItem);
                                                if (index == -1) {
                                                    index = currentPlaylist.indexOfUri(currentItem.uri);
                                                }
                                            }
                                            else {
                                                index = -1;
                                            }
                                        }
                                        if (currentPlaylist.isValidIndex(index)) {
                                            currentPlaylist.setCurrentIndex(index);
                                        }
                                    }
                                    currentPlaylist.playbackPosition = Audio136467.this.audioService.getPlaybackPosition();
                                }
                                Audio136467.this.audioService.setPlaylist(currentPlaylist);
                                Audio136467.this.audioService.playerType = 1;
                            }
                        }
                        Audio136467.this.refreshList();
                        if (restoreService) {
                            Audio136467.this.audioService.setPlaylist(Audio136467.this.playlist);
                            Audio136467.this.audioService.playerType = 1;
                        }
                    }
                    Audio136467.this.stopRefreshProgress();
                    return;
                }
                if ("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra names a PlaylistStatus, and valueOf throws for a name that
                    // is not one. Only ERROR_EXPANDING stops the spinner.
                    final String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                    if (statusName == null) {
                        return;
                    }
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio136467.this.stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores service broadcasts unless the service holds this screen's playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and elapsed label, and ERROR shows the
     * message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio136467.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = Audio136467.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up again after onStop cleared it.
                if (Audio136467.this.seekBar == null)
                    Audio136467.this.seekBar = (SeekBar)Audio136467.this.findViewById(R.id.seekbar);
                if (Audio136467.this.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    final int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio136467.this.seekBar.setProgress(seekPosition);
                    if (Audio136467.this.currentTimeView == null)
                        Audio136467.this.currentTimeView = (TextView)Audio136467.this.findViewById(R.id.time_current);
                    if (Audio136467.this.currentTimeView != null)
                        Audio136467.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio136467.this.showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cache record with its file and with
     * the service's playback, and returns whether anything changed; onPostExecute then redraws the
     * rows. activity must be set before execute, and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio136467 activity;

        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                    final AudioCacheService service = this.activity.cacheService;
                }
            }
            else {
                // allowStreaming comes from isWifi and allowQueuing from isConnected. A saved
                // record stays saved only when allowStreaming is true and its file exists. An
                // unsaved DOWNLOADED record becomes saved under the same condition and reverts to
                // NONE otherwise.
                final boolean allowStreaming = NetworkState.isWifi();
                final boolean allowQueuing = NetworkState.isConnected();

                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrentPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist in the service, AudioItem.empty() is used as the
                        // playing item, so no row matches it.
                        playingItem = AudioItem.empty();
                    }
                    for (int size = this.activity.playlist.size(), i = 0; i < size; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(allowStreaming && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again while connected. PLAYING or
                                // STREAMING records that are not the current playing item become
                                // STOPPED.
                                if (allowQueuing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved and downloaded checks run; records that
                    // need no change skip setting changed.
                    for (int size = this.activity.playlist.size(), i = 0; i < size; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(allowStreaming && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemSaved(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreaming && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Cancelled tasks and passes with no change leave the list alone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
