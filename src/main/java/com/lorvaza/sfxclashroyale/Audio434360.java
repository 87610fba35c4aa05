/*
 * Shows a list of audio clips, plays them through a bound playback service, and offers per-clip
 * long-press actions: set as ringtone, notification or alarm sound, share, show track info, and
 * manage a cached download. onCreate either builds the playlist at once from resource arrays or
 * asks the playlist manager service to load or expand it. In the second case the finished playlist
 * arrives as a local broadcast, and PlaylistManagerReceiver installs it, hands it to the service
 * and rebinds the adapter. onStart binds the soundboard service and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the service and receivers exist only between those two
 * calls. Setting a sound runs through asynchronous callbacks: first the write-settings screen
 * (request 50), then the storage permission (request code 1, 2 or 3). The fields
 * pendingRingtoneType and pendingPosition carry the choice from one callback to the next.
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
import com.lorvaza.sfxclashroyale.Playlist.PlaylistSource;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener; refreshAdapter passes this activity to the PlaylistAdapter constructor
 * three times so that it fills those roles.
 */
public class Audio434360 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialised = true;
    /**
     * Checks whether the parent activities can be reached with the up button.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Lower-cases the fixed category and appends a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The media object collection
     */
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by Audio434360_PlaylistManager instead of being
     * built in place. When true, the playlist arrives asynchronously, is saved in onStop and is
     * reloaded or re-expanded in onRestart. The value is kept in the saved-state bundle under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available, in
     * onServiceConnected or refreshAdapter, and the flag is then cleared. onCreate resets it to
     * false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected or refreshAdapter first sees both a service and a playlist
     * consumes it and resets it to -1, so the track is started at most once. It takes priority
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    /**
     * The first completely visible row is written to the activity preferences by saveListIndex and
     * scrolled back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager; // for getting scroll position

    /**
     * UI Elements
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu runs, or whenever the refresh entry has been removed.
     * startRefreshProgress falls back to setting refreshInProgress while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress. It is set when progress starts before the menu
     * exists, consumed by onCreateOptionsMenu, and kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set whenever the playlist
     * is expandable.
     */
    private boolean refreshAvailable;

    /**
     *  Track information dialog state
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it, so a rotation keeps the reading
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo. It is empty when no stream metadata
     * was available, and onPrepareDialog then hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", so a recreated activity prepares dialog 3 again and restarts the fetch.
     * showTrackInfo, a failed asset open, a cancel and onDestroy all clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info-fetch task. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A URL that isNewHtml treats as already seen: a live stream whose URI equals it skips the
     * metadata fetch and shows empty info at once. It is saved under "LastBad7Html". Because the
     * field is volatile, a write from a background thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The requested sound kind: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
     * number is used as the storage-permission request code, so onRequestPermissionsResult can map
     * the answer back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the item waiting to become a sound. It is reset to -1 together with
     * pendingRingtoneType whenever a request ends by grant, denial or cancel.
     */
    private int pendingPosition = -1;

    /**
     * Player type read from the preferences
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only when the activity is torn
     * down for a configuration change. onDestroy and onUserLeaveHint then leave playback running.
     * onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * One Toast is created lazily and reused by setRepeatMode, so each repeat message replaces the
     * text of the same instance.
     */
    private Toast toast = null;

    private int defaultScrollFlag = -536870913;
    private int defaultScrollFlag2 = -536870913;

    /**
     *  Service and receiver references
     */
    private AudioService playbackService;
    /**
     * Bound cache service, or null. When it is null, the cache menu actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader cacheHelper;
    /**
     * Index into AppNames; it is set to the default index in onCreate and names the app in the
     * fallback share text.
     */
    int appNameId = -1;
    /**
     * True between onServiceConnected and onStop's unbind; it decides whether onStop must unbind
     * and whether playTrack has to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so a second onStart before the connection arrives does
     * not bind again; onStop clears it after unbinding.
     */
    private boolean serviceStarted = false;
    /**
     * Broadcasts from the services arrive through this in-process manager, not through system-wide
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask syncTask;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. shareActionShown instead controls the
     * toolbar share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareActionShown = false;

    /*
     *  Control references and states
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last status or error text. It is kept across recreation and shown again in onCreate.
     */
    private String statusText;
    /**
     * The visibility the next blinker tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from really leaving the screen; -1 means it could not be read.
     */
    private int initialRotation = -1;

    /**
     * Adopts or seeds the service's playlist on connection, then runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, and get() unwraps it.
            playbackService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && playbackService != null) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                // The service already holds a non-empty playlist, so it is only replaced if it is
                // the same playlist. A different playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's own instance is taken over so the list reflects its
                        // current index and playback position, and the adapter is pointed at it.
                        playlist = servicePlaylist;
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // list.
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over autoPlayPending. The early return
                // keeps track 0 from also being started, and both requests are cleared.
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
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared "audio_cache.dat" cache and passes the activity-specific
     * cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio434360_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheHelper is dropped together with the connection flag.
            cacheHelper = null;
        }
    };

    /**
     * Each time the timer fires, it applies blinkVisible to the current-time view and then flips
     * it, so the time text alternates between shown and hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time text, then reposts itself
     * one second later only while the service is still playing, so the loop ends by itself on
     * pause or stop. A position of -1 means none and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int position = playbackService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(Audio434360.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets whichever of artist, album and year are
     * present, in parentheses and joined by ", ". For example, title "Hit" with artist "Knight",
     * album "Arena" and no year gives "Hit (Knight, Arena)". A shareable item then gets " " plus
     * its URI. Without a title the URI alone is used, and with neither an empty argument goes into
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem mediaItem) {
        String nowPlaying = "";
        if (mediaItem != null) {
            String title = mediaItem.title;
            if (title != null && title.length() > 0) {
                String artist = mediaItem.artist;
                String album = mediaItem.album;
                String year = mediaItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (mediaItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += mediaItem.uri;
                }
                nowPlaying = title;
            } else {
                String url = mediaItem.uri;
                if (url != null && url.length() > 0 ) {
                    nowPlaying = mediaItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Three outcomes: with the permission already granted, the sound is set at once and the
     * pending state is cleared. If a rationale is due, a confirm dialog asks first, and OK
     * requests the permission while Cancel, any other button or back clears the pending state.
     * Otherwise the permission is requested directly. The request code is the sound kind (1 to 3),
     * which onRequestPermissionsResult turns back into a type.
     */
    private void requestStoragePermissionFor(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio434360.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the kind number to the RingtoneManager constant. Any other number sets nothing,
            // but the pending state is still cleared below.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one day.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.action.LOAD", null,
                this, Audio434360_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434360_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a track-info fetch. The task and pending item are dropped, and the dialog swap is
     * posted to the UI handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem mediaItem, final TrackInfo2 shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next
                    // showDialog(3) rebuilds it and goes through onPrepareDialog again.
                    removeDialog(3);
                    String shoutcastText = "";
                    // Stream metadata is used only when it is present and is not the object
                    // returned by TrackInfo2.empty(), which is compared by identity.
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()
                        ) {
                        String newline = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line; otherwise the item title stands alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = mediaItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = mediaItem.title;
                        }
                        // A non-zero status counts as online. Listener counts and bitrate follow,
                        // one per line, through formatted string resources.
                        int resId = shoutcastInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineStatusText = getString(resId);
                        shoutcastText = onlineStatusText + newline
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = mediaItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaItem.description;
                    // New info always starts scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(mediaItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores the enum name under
     * "REPEAT_MODE" in a shared preference file. getRepeatMode reads that value back, so it
     * outlives the playlist and the service. A non-empty message is shown in the reused toast, and
     * a null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
     * OK and Cancel share one click listener, which therefore has to switch on the button value.
     * The cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false without a bound cache service or for a null or empty name; otherwise checks
     * the path the cache service gives for that file name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml; for example, with lastBadHtml
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this package modify system
     * settings, with request code 50. onActivityResult then checks the outcome again and moves on
     * to the storage step. Cancel, any other button or back clear the pending choice.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's current track
     * selected in it where possible.
     */
    private void linkPlaylistToService(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist.
        if (playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match the current activity playlist, the new list
                // is only accepted when it is the same playlist as the service's. Otherwise the
                // method returns and the service keeps what it plays.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is the
                    // item it is actually playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URI. For example, a clip playing at
                    // index 4 that sits at index 2 in the new list gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playbackService.getCurrentItem())) {
                        AudioItem currentItem = playbackService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback position is carried over so that playback continues from the same
                // point in the new list instance.
                newPlaylist.playbackPosition = playbackService.getPlaybackPosition();
            }
            // This is also reached when the service had no playlist at all.
            playbackService.setPlaylist(newPlaylist);
            playbackService.playerType = 1;
        }
    }

    /**
     * Stores the text for the saved-state bundle and looks up the title view only when no view is
     * cached; playTrack and onStop drop the cached view.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist. Previous, next and the audio broadcasts use it to decide whether the service or
     * only the local list is addressed.
     */
    private boolean isServicePlayingPlaylist() {
        return playbackService != null && playlist != null
                && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio434360");
    }

    /**
     * Makes the position current locally, then, if both an adapter item and a service exist, hands
     * the playlist to the service and sends an explicit play intent with the track index. If the
     * service is not bound yet, it also binds using the same intent. The cached title view is
     * dropped so the next status update finds the view again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem = adapter != null ? adapter.getItem(position) : null;
        if (mediaItem != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.playerType = 1;
            playbackService.setAutoPlay(false);
            Intent intent = new Intent(playbackService.getPlayAction(), null, Audio434360.this, playbackService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackAsSound(int position, int ringtoneType) {
        // Sound files need mounted external storage, so that is checked before anything else, and
        // each failure below shows its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a sound, and a ringtone also needs a phone radio.
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist's asset folder and
                            // the RingtoneManager type, and reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and setTrackAsSound only ever passes the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio434360_activity_title);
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
     * Request 50 is the return from the write-settings screen. The result code is not used;
     * permission is re-checked directly, and with a pending choice the flow moves on to the
     * storage permission, otherwise the choice is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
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
     *  Button click handler
     *
     *  @param v The view instance
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service again and sends its current index, or 0
            // without a playlist, with player type 1. Without a service the tap does nothing.
            if (id == R.id.play) {
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 1;
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio434360");
                }
            } else if (id == R.id.pause) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves itself. Otherwise only the local
                // current index moves back and the list is redrawn to show it.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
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
            } else if (id == R.id.next) {
                // Same split as previous: the service advances, or the local list advances with
                // the MANUAL reason and is redrawn.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                String shuffleModeString;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    shuffleModeString = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    shuffleModeString = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the <code>ContextMenu</code> for a long click on an item with the
     * ringtone, notification sound, alarm sound and share entries that are enabled.
     *
     * @param menu         the <code>ContextMenu</code> object
     * @param selectedItem the position of the item that was clicked
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
        // The item id of every entry is the playlist position and the group id is the action (1
        // ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
        // both. Invalid positions produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(selectedItem)) {
            return;
        }
        AudioItem menuItem = playlist.getItem(selectedItem);
        if (menuItem != null) {
            menu.setHeaderTitle(menuItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles item selections
     *
     * @param item the selected <code>MenuItem</code>
     * @return <code>true</code> if this event needs no further processing; <code>false</code> to
     * allow the parent to handle the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position of the long-pressed row; -1 means there is no
        // position and the item goes to the parent class.
        int selectedItem = item.getItemId();

        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info. The item is remembered and progress dialog 3 is shown, and
        // onPrepareDialog then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(selectedItem);
                if (mediaItem != null) {
                    mediaItem.type.isLiveStream();
                    pendingItem = mediaItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need permission to change system settings, then storage permission.
        // Without the first, the settings screen is requested and the flow continues in
        // onActivityResult.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, selectedItem);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, selectedItem);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, selectedItem);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, selectedItem);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, selectedItem);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, selectedItem);
                        return true;
                    }
                }
                break;
            case 4:
                // Share text comes from buildNowPlayingText, falling back to the app name;
                // ACTION_SEND then lets the user pick a target.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(selectedItem);
                        if (mediaItem != null) {
                            String nowPlaying = buildNowPlayingText(mediaItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 11:
                // Download, then play, for a cacheable non-live item. The play intent carries the
                // track index, player type, playlist id, the manager's action prefix, the title,
                // and a PendingIntent that can load the playlist file, and it is wrapped in a
                // PendingIntent that the cache service fires once the download is done.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(selectedItem);
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                        // Download, then play. Each PendingIntent gets its own RequestCodes request
                        // code. With flags 0, an equal intent under an earlier code would return
                        // the existing PendingIntent with its old extras.
                        int requestId = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = mediaItem.title;
                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedItem);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (localPlaylist != null) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio434360_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio434360_PlaylistManager.createLoadIntent(this, "Audio434360_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (playPendingIntent != null) {
                            // Without a bound cache service, the download is requested by starting
                            // AudioCacheService with the URI, the autoplay flag and the play
                            // PendingIntent.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(mediaItem.uri, false, true, playPendingIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio434360");
                            return true;
                        }
                        // A null PendingIntent means playback can't be scheduled; the entry is
                        // still consumed after the toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Group 12 queues a download without playback; the fallback intent sets AUTOPLAY
                // to false.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(selectedItem);
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(mediaItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download and needs the bound cache service; there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem mediaItem = playlist.getItem(selectedItem);
                    if (mediaItem != null ) {
                        cacheService.cancelDownload(mediaItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(selectedItem);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio434360");
                return true;
            case 16:
                // Pause applies only when this row is the current item of the playlist the service
                // is playing. For any other row the entry falls through to break.
                if (playbackService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop uses the same current-row check as pause.
                if (playbackService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                // Restart: for the row being played, the service seeks to 0 and the stored
                // progress is reset; for other rows only the stored progress is reset, which needs
                // the cache service. The list is redrawn so the progress display updates.
                if (playbackService != null && playlist != null) {
                    boolean resetPosition = false;
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        resetPosition = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                            resetPosition = true;
                        }
                    }
                    if (resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, directly through the bound service or with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(selectedItem);
                    if (mediaItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(mediaItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A case that breaks out without acting still returns true, so the menu event is consumed.
        return true;
    }

    /**
     * Set up when the activity is created
     *
     * @param savedInstanceState the saved state <code>Bundle</code>, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first; the view lookups below rely on the layout being set by
        // then.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio434360_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // If a fetch was in progress (pendingItem present), the restore counts as restoring track
        // info, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra asks for a track to start once the service and playlist are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only one load is started. If the manager is already loading, for example after a
        // rotation, no new request is made; the flags are derived again only on a fresh start, and
        // progress is shown again if an expansion is running.
        if (!Audio434360_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio434360_track_types, R.array.Audio434360_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Loads with a one-day maximum age normally, or 0 when track info is shown or
                // being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built here from the resource arrays, under the same
                // fixed id that expandPlaylist uses, and bound to the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio434360/playlist_589630_617121_434360";
                expander = expander.withResources(this,
                        R.array.Audio434360_track_files, R.array.Audio434360_track_titles, R.array.Audio434360_track_descriptions, R.array.Audio434360_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio434360_track_types, R.array.Audio434360_track_files);
            }
            if (Audio434360_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The starting rotation is stored for onPause's rotation test.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            initialRotation = disp.getRotation();
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog. Its view is kept in trackInfoView because
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. OK and cancel
        // both clear showingTrackInfo, so it is not shown again after recreation.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int btn) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dlg) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                return dlg;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the task and
                // removes the dialog, so a later showDialog(3) builds it again and runs
                // onPrepareDialog.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDialog;
            }
        }
        return super.onCreateDialog(id);
	}

	/**
	 * The overridden <code>onCreateOptionsMenu</code> uses a menu resource instead
	 * of building the menu in code.
	 *
	 * @param   menu   the options menu
	 * @return         the result of the parent's menu setup
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action stays only when shareActionShown is set and is then pinned to the
		// toolbar; otherwise it is removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when the playlist can be expanded. Progress requested
        // before the menu existed starts now that the item is available.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
	protected void onDestroy() {
        // Playback is stopped on a real exit, but not when the activity is rebuilt for a
        // configuration change.
        if (playbackService != null) {
            if (!retainingInstance) {
                if (playbackService.isPlaying()) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            }
        }
        // A running info fetch is cancelled so its result is not delivered to this destroyed
        // instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playbackService = null;
        super.onDestroy();
	}

	/**
	 * Processes the selection of a menu item.
	 *
	 * @param   item   The selected <code>MenuItem</code>
	 * @return         true/false if the selection was processed
    */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here go to the parent class.
		boolean processed = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";
                // While the service is active, its now-playing text is used unless it is the "no
                // track" placeholder, and a shareable item's URI is appended. Otherwise the text
                // comes from the playlist's current item, and the app name is the last fallback.
                if (playbackService != null && playbackService.isActive()) {
                    String trackTitle = playbackService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem mediaItem = playbackService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
            {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist and set the mode without a toast.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                break;

            // The scroll position is stored first so the list can return to it after the expanded
            // playlist is bound.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio434360");
                processed = true;
                break;
            }
		if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                processed = true;
            }
        }
        return processed;
	}

    @Override
	protected void onPause() {
        super.onPause();
        // Playback stops when the screen is left while playing, but not when the display rotation
        // differs from the one recorded in onCreate, because the activity is then being rebuilt.
        if (playbackService != null) {
            if (playbackService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                if (disp != null) {
                    int currentRotation = disp.getRotation();
                    // Only stop playback when the activity is not just being rotated
                    if (initialRotation == currentRotation) {
                        Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // The scroll position is saved on every pause.
        saveListIndex();
        retainingInstance = false;
	}

	/**
	 * Called before the dialog is displayed; fills in the track information or starts
	 * the task that fetches it.
	 *
	 * @param   id        The integer ID code for the dialog
	 * @param   dialog    The <code>Dialog</code> instance to be prepared
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2: each section (title, artist, album, year, stream status, description) is
		// filled, or its heading, divider and text are hidden when the value is empty. A missing
		// title shows a placeholder instead.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String value;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }

                // Set the artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                // Header, divider and text of a section change visibility together; each lookup
                // may be null and is checked.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                            line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                            line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                            line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the SHOUTcast Metadata
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                            line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog is laid out
                            // and the scroll range exists.
                            scrollView.post(new Runnable () {
                                @Override
                                public void run() {
                                    // Set the scrollview to the last scroll y position we know about
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                            line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item. A live stream with a new URL gets
			// StreamInfoTask2, while a known URL shows empty info at once. An asset gets
			// AssetInfoTask on its file descriptor, and anything else gets StreamInfoTask.
			if (pendingItem != null) {
				AudioItem mediaItem = pendingItem;
                if (mediaItem.type.isLiveStream()) {
                    if (isNewHtml(mediaItem.uri)) {
                        pendingItem = mediaItem;

                        Audio434360TrackDownloadListener listener = new Audio434360TrackDownloadListener(this, mediaItem);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(mediaItem.uri);
                    } else {
                        showTrackInfo(mediaItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = mediaItem;

                    Audio434360TrackInfoListener listener = new Audio434360TrackInfoListener(this, mediaItem);
                    if (mediaItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String url = mediaItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "sfx" and URI "hit.ogg" give "sfx/hit.ogg".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor mediaFile = getAssets().openFd(url);
                            task.execute(mediaFile);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and removal of
                            // the progress dialog is posted, so it happens after prepare returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(mediaItem.uri);
                    }
                }
			} else {
				// No pending item
				if (handler != null) {
                    // With nothing to fetch, for example after a restore without a pending item,
                    // the progress dialog removes itself.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
				}
			}
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode; any unknown mode checks
        // "off".
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                int subItemId = -1;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind set by requestStoragePermissionFor. Only a grant in
        // the first result sets the sound, and the pending state is cleared for every code, grant
        // or denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync: the manager's stored status decides whether to expand
        // again (EXPANDED) or reload with a one-day age (SAVED); other statuses leave the current
        // list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio434360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

	/**
	 * Restores activity state
	 *
	 * @param   savedInstanceState   the saved state <code>Bundle</code>
	 */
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
        // This runs only for configuration changes, so onDestroy and onUserLeaveHint can tell them
        // from a real exit.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
	 * Saves activity state
	 *
	 * @param   savedInstanceState   the <code>Bundle</code> the state is saved to
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If the track info is still being fetched, save the item so the fetch can continue
        if (pendingItem != null) {
            // A fetch in progress is stored so the recreated activity can start it again from
            // onPrepareDialog.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        boolean showingTrackInfo = this.showingTrackInfo;
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The offset is read from the live scroll view, because the field only changes
                // when a dialog is filled.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the preferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The soundboard service is bound with auto-create unless a bind is already done or
        // requested; the connection callback then links the playlist.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls register it once; onStop unregisters it and nulls the field.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable && !Audio434360_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorIndex) {
        // A value of -1 means no color and leaves the stored color unchanged.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves the activity
        if (playbackService != null) {
            // Playback stops when the user leaves, for example with Home, unless a configuration
            // change is under way.
            if (!retainingInstance) {
                if (playbackService.isPlaying()) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The refresh entry's action view is expanded to show progress. If the menu doesn't exist yet,
     * refreshInProgress defers the request to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start it once the menu item is available
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE action is started, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.action.SAVE", null,
                this, Audio434360_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434360_playlist.json");
        Audio434360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist shell with the fixed id and the current repeat and shuffle modes in
     * the manager's slot, then starts EXPAND with the resource array ids, the file name and
     * save-after-expanding set. The result arrives as PLAYLIST_EXPANDED or ERROR, and progress is
     * shown until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio434360_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio434360/playlist_589630_617121_434360";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio434360_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio434360_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio434360_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio434360_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio434360_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio434360_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshAdapter() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved "listIndex" position (0 if none).
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio434360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // Auto-play starts only when the service is stopped, or is paused on a different playlist,
        // so ongoing playback of this list is not restarted. autoPlayTrack is consumed even if
        // nothing starts, and with neither request pending the method returns without changing
        // state.
        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                boolean serviceMatchesPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (playbackService.isStopped() || (playbackService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                boolean serviceMatchesPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (playbackService.isStopped() || (playbackService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF when none is stored. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        RepeatMode repeatMode = null;
        if (pref != null) {
            repeatMode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void saveListIndex() {
        int savedPosition = 0;
        if (layoutManager != null) {
            // -1 (no row fully visible) is stored as 0.
            savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == -1) {
                savedPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 there is no runtime grant for changing system settings, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. A state change
     * redraws the list, a position update moves the seek bar and time text, and an error message
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar view is looked up lazily because onStop drops it.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist, keep
     * the current repeat and shuffle modes, link it to the service and rebind the adapter.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service had no playlist or this one is decided before the swap,
                // while playlist still refers to the old list.
                boolean serviceMatchesPlaylist = false;
                if (playbackService != null) {
                    Playlist servicePlaylist = playbackService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceMatchesPlaylist = true;
                    }
                }

                RepeatMode preservedRepeatMode = getRepeatMode();
                ShuffleMode preservedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio434360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    linkPlaylistToService(playlist);
                    refreshAdapter();
                    // A loaded list is saved back through the manager; the expand path already
                    // asked the manager to save after expanding.
                    savePlaylist();
                    if (serviceMatchesPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatchesPlaylist = false;
                if (playbackService != null) {
                    Playlist servicePlaylist = playbackService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceMatchesPlaylist = true;
                    }
                }

                RepeatMode preservedRepeatMode = getRepeatMode();
                ShuffleMode preservedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio434360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    linkPlaylistToService(playlist);
                    refreshAdapter();
                    if (serviceMatchesPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;
                    }
                }
                // Expansion is over, so the refresh progress is stopped even when no playlist came
                // back.
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by
                    // stopping the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files
     * and the playback service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute dereference this without a null check, so it has to be
         * set before execute.
         */
        Audio434360 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // For each playlist item with a cache entry, compares the stored state with the files
            // on disk and the service. A saved entry with no file becomes unsaved. A downloaded,
            // unsaved entry becomes saved if the file exists, otherwise NONE. A queued entry is
            // queued again when connected. A playing or streaming entry that is not current
            // becomes STOPPED. The result reports whether anything was changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // storageAvailable holds NetworkState.isWifi() and gates the file-exists checks
                // below; canDownload gates requeueing.
                boolean storageAvailable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();
                if (activity.playbackService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.playbackService.getPlaylist());
                    // Without a matching service playlist, the current item is the placeholder
                    // from AudioItem.empty().
                    AudioItem currentItem = matchesService ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if (mediaItem == null) {
                            continue;
                        }
                        String url = mediaItem.uri;
                        boolean isCurrent = mediaItem.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = cacheItem.state;
                            if (canDownload && state == CacheState.QUEUED) {
                                if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(mediaItem.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!matchesService || !isCurrent)) {
                                activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other service state it is
                        // left as it is.
                        if (matchesService && isCurrent) {
                            CacheState newState;
                            if (activity.playbackService.isPlaying()) {
                                if (activity.playbackService.isStreaming()) {
                                    newState = CacheState.STREAMING;
                                } else {
                                    newState = CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.playbackService.isPaused()) {
                                    continue;
                                }
                                newState = CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // With no playback service, only the saved and downloaded flags are checked
                    // against the files.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if (mediaItem == null) {
                            continue;
                        }
                        String uri = mediaItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // The changed flag is returned boxed, because the raw AsyncTask works with Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
