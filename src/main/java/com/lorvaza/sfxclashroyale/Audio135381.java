/*
 * Runs a soundboard list screen. It builds a playlist or gets one from
 * Audio135381_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and sends play,
 * pause, stop, skip and repeat commands to a bound AudioService as service intents. The context
 * menu can set a track as ringtone, notification or alarm sound through SetRingtoneService; before
 * that the user may have to pass the system write-settings screen and then the storage permission
 * prompt, and pendingRequestType and pendingTrackIndex hold the request between those steps. Local
 * broadcasts from the playlist manager replace the playlist and pass it on to the service. Track
 * info is fetched by background tasks and shown in a dialog whose text survives recreation through
 * the saved instance state.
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
 * Soundboard screen for the Audio135381 playlist: lists its tracks, plays them through the audio
 * service, sets them as ringtone, notification or alarm sounds and shows their track info.
 */
public class Audio135381 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and set back to null in onDestroy. It is null
     * until binding completes, which is why nearly every use below checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Kept up to date by cacheConnection. While audioCacheService is null, cache actions in
     * onContextItemSelected send DOWNLOAD or DELETE intents to AudioCacheService instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog applies it after layout, and it is reset to 0 each time new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog text, filled by setTrackInfo and carried across recreation under the
     * TrackInfo* bundle keys. setTrackInfo sets artist, album and year to empty strings, so
     * onPrepareDialog hides those rows for any info built here.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is meant to
     * be open. It is saved as "GettingTrackInfo", so a recreated activity counts it as a track
     * info restore in onCreate and resumes the fetch when the dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml; a live stream whose URI equals it is shown with empty info and
     * not fetched. Being volatile, a write from another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate sends a LOAD request or builds the playlist inline, and whether onRestart and
     * onStop sync with the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready; whichever of
     * refreshList or onServiceConnected runs with both in place consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause. onDestroy and onUserLeaveHint check it so playback is not stopped
     * when the activity is only being recreated.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu entry whose action view is expanded to show progress while the playlist
     * expands; null when the menu has no refresh entry or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can replay it through updateRefreshAction.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is shown. OK and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. Load and expand broadcasts replace it, and onServiceConnected swaps
     * it for the service's instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheUpdateTask expandTask;
    /**
     * Looked up lazily on the first POSITION_CHANGED broadcast and dropped in onStop, so a
     * recreated layout is found again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Index passed to AppNames.getName to build the fallback share text when no track text is
     * available; -1 until onCreate fills it.
     */
    int appNameId = -1;
    /**
     * Pending set-as-sound request: type 1 ringtone, 2 notification, 3 alarm, with the list
     * position next to it. -1 means none. Every path that ends the request resets both fields to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for repeat-mode messages, so a fast series of taps updates the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetValueA = ~(1 << 29);
    private int unsetValueB = ~(1 << 29);
    /**
     * serviceBound is set when the connection arrives; serviceBinding is set as soon as
     * bindService is called. onStart checks both so it does not bind a second time while a
     * connection is still pending. onStop clears both, but only after an actual bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu's set-as and share entries and for the options menu share
     * entry. onCreateItemContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInContextMenu = false;
    private boolean shareInOptions = false;
    /**
     * Flipped on every progressBlinker tick to alternate the time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; background callbacks
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares the current rotation with it to tell
     * a rotation from really leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by the first of refreshList or onServiceConnected that has both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /** Bind to service that handles audio playback */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes its service through serviceRef; the cast assumes the bound
            // service is an AudioService, which SoundboardService must satisfy since onStart binds
            // to it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a null or empty playlist is not playing anything, so the else
                // branch hands it this activity's playlist. A non-empty playlist is adopted only
                // when it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the activity and the service share one
                    // Playlist object, so its current index and position match what is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Connected to existing service running our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(refreshCacheState());
                        refreshCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Connected to freshly-started service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(refreshCacheState());
                }
                refreshCacheState();
                // A specific track from the intent wins over the plain autoPlayPending request.
                // The early return makes sure only one play command is sent. For example,
                // AutoPlayTrack 3 plays index 3, then both requests are cleared.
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

    /** Connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is connected it selects the shared "audio_cache.dat" store
            // and merges this screen's own cache file into it, then refreshes the cache state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio135381_cache.dat");
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping expandTask here keeps no expansion task that refers to the lost cache
            // service.
            cacheBound = false;
            expandTask = null;
            refreshCacheState();
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, so the label blinks
     * at whatever period BlinkTimer uses. It does nothing before the label has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service reports playing, so the loop stops by itself when playback
     * ends. A position of -1 shows "0:00". With no seek bar it falls back to refreshControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                refreshControls();
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts and their
     * commas, adds the URI when the item is shareable, and wraps the result in
     * R.string.listening_to. With title "Hog", artist "Rider" and no album or year, the text is
     * "Hog (Rider)". A null item gives an empty string inside the wrapper.
     */
    private String buildListeningText(final AudioItem currentItem) {
        String trackText = "";
        if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) {
            final String name = currentItem.title;
            final String artist = currentItem.artist;
            final String album = currentItem.album;
            final String year = currentItem.year;

            final boolean hasArtist = ((artist != null) && (artist.length() > 0));
            final boolean hasAlbum = ((album != null) && (album.length() > 0));
            final boolean hasYear = ((year != null) && (year.length() > 0));

            trackText = name;
            if (hasArtist || hasAlbum || hasYear) {
                trackText += " (";
                if (hasArtist) {
                    trackText += artist;
                    if (hasAlbum) {
                        trackText += ", ";
                        trackText += album;
                    }
                    if (hasYear) {
                        trackText += ", ";
                        trackText += year;
                    }
                } else if (hasAlbum) {
                    trackText += album;
                    if (hasYear) {
                        trackText += ", ";
                        trackText += year;
                    }
                } else if (hasYear) {
                    trackText += year;
                }
                trackText += ")";
            }
            // Only shareable items expose their URI, and it is placed after a single space.
            if (currentItem.isShareable()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += currentItem.uri;
            }
        } else if ((currentItem != null) && (currentItem.uri != null) && (currentItem.uri.length() > 0)) {
            trackText = currentItem.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of a set-as-sound request, after write settings are allowed. It stores the
     * request, then checks the storage permission. If the permission is missing, it shows a
     * rationale first or asks at once, using requestType as the request code so
     * onRequestPermissionsResult can map the answer back. If granted, it acts at once.
     */
    private void requestStorageForSetting(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user has denied the permission before. The
            // dialog's OK button then makes the actual request; Cancel, or dismissing the dialog,
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestType as the request code,
                                        // which equals requestType unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio135381.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Request types map to the sound type codes that setAsSound and soundTypeLabel use: 1
        // stays 1 (ringtone), 2 stays 2 (notification), and 3 becomes 4 (alarm).
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, accepting it only if it is no
     * older than maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.action.LOAD", null,
                this, Audio135381_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135381_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the dialog fields from the item and optional stream info. With info, the title gets a
     * blank line and the song title added, and the shoutcast block lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Without info, only the item
     * title is used. The description always comes from the item.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        // The check against TrackInfo2.empty() uses reference comparison, so only that exact
        // object or null counts as having no info.
        if ((info != null) && (info != TrackInfo2.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // A non-zero status picks the online label, and zero picks offline.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Can be called from a fetch callback off the UI thread. It clears the pending state at once
     * and posts the dialog work to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Got it, clear pending state
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // removeDialog(3) drops the progress dialog so the next showDialog(3) creates and
            // prepares it again, which starts a new fetch. The fields must be set before
            // showDialog(2), because onPrepareDialog reads them and only while showingTrackInfo is
            // true.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the progress dialog, then show the track info dialog
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Entry point for the stream info callback
    static void deliverTrackInfo(Audio135381 activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Applies the mode to the service and the playlist, then saves its enum name under REPEAT_MODE
     * in the same preferences file that getRepeatMode reads, so the choice outlasts the activity.
     * commit writes synchronously. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which button was pressed. The
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Always reports no change
    private static boolean refreshControls() {
        return false;
    }

    /**
     * Resolves the cache file path through the cache service and checks that it exists on disk. It
     * is false with no cache service and for a null or empty name; CacheUpdateTask calls it with
     * cache file names.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, and false for null. While
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        final boolean isOk = html != null;
        return isOk && !(html.equals(lastBadHtml));
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of a set-as-sound request on systems that gate writing system settings. On OK it
     * opens the MANAGE_WRITE_SETTINGS screen for this package with request code 50;
     * onActivityResult then continues with requestStorageForSetting if access was given. Cancel
     * drops the request.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the current track and
     * position. If the service's playlist does not match the activity's old one but has the same
     * identity as the new one, the active index is checked against the service's current item and,
     * if needed, searched for in the new playlist by item and then by URI.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // before setPlaylist, so that playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service is playing "b.mp3" but the new playlist moved it
                    // from index 1 to index 3, index 1 no longer holds the current item, so
                    // indexOf or indexOfUri finds 3.
                    if (activeIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            activeIndex = newPlaylist.indexOf(item);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // Without a valid index, such as -1 when the track vanished, the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The playback position is carried over whenever the service already had a
                // playlist, so resuming continues where it was.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it. The title view is looked up
     * lazily, because onStop and playTrack clear it when the view may have changed.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Always reports no change
    private static boolean refreshNowPlaying() {
        return false;
    }

    /**
     * Moves the playlist to the index and gets the item through the adapter, so the index must be
     * within the adapter's range. Without a service only the index changes. With one, it installs
     * the playlist, turns off auto-play, sends the play action with TRACK_INDEX, and binds if not
     * yet bound.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes the next setStatusText look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and stops: storage not mounted, no
     * playlist, an invalid index or a null item, a live stream, and a ringtone request on a device
     * without telephony. Only then does SetRingtoneService get the item, the playlist folder and
     * the type code (1, 2 or 4).
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (soundType == 1)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    // Always reports no change
    private static boolean refreshCacheState() {
        return false;
    }

    /**
     * Maps sound type codes to label strings: 4 alarm, 1 ringtone and 2 notification. Any other
     * code throws IllegalArgumentException, including the type 3 used for requests;
     * requestStorageForSetting converts 3 to 4 before setAsSound calls this.
     */
    private String soundTypeLabel(int soundType) {
        int typeResId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    typeResId = R.string.ringtone;
                    break;
                case 2:
                    typeResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            typeResId = R.string.alarm_sound;
        }
        return getString(typeResId);
    }

    // Always reports no change
    private static boolean refreshPlaylistState() {
        return false;
    }

    /**
     * Gives "soundboard_event", the lower-cased screen type plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist header in the manager, with the same id as the inline build in
     * onCreate and the current shuffle and repeat modes, then sends EXPAND with the four track
     * resource arrays. The manager fills the header, saves it to the JSON file, and broadcasts
     * PLAYLIST_EXPANDED. Progress is shown in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio135381_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio135381/playlist_589630_617121_135381";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio135381_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio135381_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio135381_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio135381_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio135381_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135381_playlist.json");
        // After expanding, the playlist is saved to storage
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as the click and context menu listener, or
     * gives the existing adapter the new playlist. It then scrolls to the saved "listIndex" (0 by
     * default) and uses up any auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio135381));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play the selected track
        if ((playlist != null) && (audioService != null)) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so a paused track of this same playlist is not restarted. autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns here and leaves the flags unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the saved REPEAT_MODE name, with OFF as the default. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant. Only when the
     * preferences are unavailable does it fall back to the playlist's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), to the activity's
     * own preferences; refreshList reads it back as "listIndex".
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the label up lazily, because the layout may not be ready the first time a position
     * arrives.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service is playing a playlist with the same identity as this one. Skip
     * buttons and AudioServiceReceiver use it to decide whether the service's state concerns this
     * screen.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) on, writing system settings needs a separate user grant, checked here.
     * Earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts a missing TelephonyManager as having telephony. Otherwise the phone type must not be
     * PHONE_TYPE_NONE, so a device with no phone radio gives false, which hides the ringtone entry
     * and makes setAsSound refuse type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager != null) && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists. Otherwise it
     * sets progressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void updateRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // Start the progress once the refresh action exists
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress view and cancels any delayed progress request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager reads the playlist from its shared current-playlist slot, so that slot is set
     * before the SAVE intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.action.SAVE", null,
                this, Audio135381_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135381_playlist.json");
        Audio135381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as -1 from a row that has no adapter position any more, are
     * ignored. Otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio135381");
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the list position; onContextItemSelected reads both back. Invalid
     * positions get no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio135381_activity_title);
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
     * Delegates to the shared static checker, with "material" as its argument.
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
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access was
     * given and a request is still pending, the storage step runs next; if not, the request is
     * dropped. The superclass still gets every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageForSetting(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Play installs the playlist and sends its current index (0 with no playlist) with player type
     * 1. Pause and stop forward the action. Without a service these buttons do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio135381");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // When the service is playing this playlist, Previous and Next go to the service.
                // Otherwise they only move the playlist's own index and redraw the rows, so the
                // selection moves without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF, with a toast naming the new mode.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Routes a context menu choice by group id, using the item id as the list position. Group 6
     * starts a track info fetch. Plain break statements in the inner switch fall through to the
     * Play analytics log, while "break groups" leaves both switches and returns true without
     * logging. Unknown inner groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu items use the position in the list as their item ids
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updated = false;
                groups:
                switch (groupId) {
                    // For the set-as groups, when writing settings is already allowed the flow
                    // goes straight to the storage step; otherwise the write-settings screen comes
                    // first, and onActivityResult resumes from there.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSetting(1, position);
                                return true;
                            }
                            requestWriteSettings(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSetting(2, position);
                                return true;
                            }
                            requestWriteSettings(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSetting(3, position);
                                return true;
                            }
                            requestWriteSettings(3, position);
                            return true;
                        }
                        break;
                    // Share sends the same "listening to" text that buildListeningText makes for
                    // the chosen item, and falls back to the app name when that text is empty.
                    case 4:
                        if (shareInContextMenu) {
                            if (playlist != null) {
                                final AudioItem currentItem = playlist.getItem(position);
                                if (currentItem != null) {
                                    String trackText = buildListeningText(currentItem);
                                    String message = trackText.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, appNameId))
                                            : trackText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play: a PendingIntent to AudioService PLAY carries the
                            // position, player type, playlist id, manager prefix, optional title
                            // and a second PendingIntent that reloads the playlist JSON. The cache
                            // service, or a DOWNLOAD intent with AUTOPLAY, fires it when the file
                            // is ready.
                            case 11:
                                if (playlist != null) {
                                    final AudioItem currentItem = playlist.getItem(position);
                                    if (currentItem != null && currentItem.isCacheable()
                                            && !currentItem.type.isLiveStream()) {
                                        // PendingIntent.getService reuses an existing
                                        // PendingIntent whose intent is equal apart from extras
                                        // and whose request code matches. A new code from
                                        // RequestCodes.next() for each intent keeps these extras
                                        // from being lost.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = currentItem.title;
                                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio135381_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio135381_PlaylistManager.createLoadIntent(this,
                                                "Audio135381_playlist.json");
                                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(currentItem.uri, false, true,
                                                        pendingPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                                    currentItem.uri);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                                    pendingPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a download with no auto-play. Live streams and items that
                            // cannot be cached are skipped.
                            case 12:
                                if (playlist != null) {
                                    final AudioItem currentItem = playlist.getItem(position);
                                    if (currentItem != null && currentItem.isCacheable()
                                            && !currentItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(currentItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", currentItem.uri);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service; without it nothing is
                                // sent.
                                if (playlist != null && audioCacheService != null) {
                                    final AudioItem currentItem = playlist.getItem(position);
                                    if (currentItem != null) {
                                        audioCacheService.cancelDownload(currentItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            case 16:
                                // Pause and stop act only when the chosen row is the current track
                                // of the playlist the service is playing, so they never touch
                                // other playback.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            // Restart from the beginning: the current track is sought to 0 and its
                            // saved progress reset; for any other row only the saved progress is
                            // reset, which needs the cache service. The rows are then redrawn.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 1;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                        }
                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the cached file directly, or sends a DELETE intent when
                                // the cache service is not bound.
                                if (playlist != null) {
                                    final AudioItem currentItem = playlist.getItem(position);
                                    if (currentItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(currentItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", currentItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio135381");
                        return true;
                    }
                }
            } else if (playlist != null) {
                final AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    currentItem.type.isLiveStream();
                    pendingItem = currentItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Restores saved state, reads the auto-play request, then decides where the playlist comes
     * from. Once set up, it records the display rotation for onPause.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio135381_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running at save time, so this counts as a
            // track info restore even if no dialog was shown.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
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
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is requested with LOAD and arrives by
        // broadcast; a fixed one is built here from the resource arrays and shown at once.
        if (!Audio135381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio135381_track_types,
                    R.array.Audio135381_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day) on a plain start
                // and 0 when track info is being restored.
                refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio135381/playlist_589630_617121_135381";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.withResources(this, R.array.Audio135381_track_files,
                        R.array.Audio135381_track_titles,
                        R.array.Audio135381_track_descriptions,
                        R.array.Audio135381_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the playlist arrives through its broadcast. A fresh start
            // only works out whether the refresh entry is needed, and shows progress if an
            // expansion is under way.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio135381_track_types,
                        R.array.Audio135381_track_files);
            }
            if (Audio135381_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it on each
     * show; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog, so the next request builds a new one and onPrepareDialog starts
                        // a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays as an always-visible action only when shareInOptions is set, and is removed
     * otherwise. Refresh stays only when needRefresh is set, and a progress request delayed by
     * updateRefreshAction is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInOptions) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really going away, but not during a configuration
     * change, which retaining marks. It also cancels any info fetch and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && !retaining && audioService.isPlaying()) {
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshList can return to it. The
     * repeat entries apply only when a playlist exists. Any unhandled case, or one that gives
     * false, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135381");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                String message = "";

                // While the service is active, the share text is its now-playing text (unless it
                // equals the "no track" label) plus the URI of a shareable current item. With
                // "Hog" playing and nothing shareable, the text is listening_to("Hog").
                if ((audioService != null) && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, appNameId))
                        : message;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops playback when the screen is left. An unchanged display rotation means the pause is not
     * a rotation, so the stop is sent. The list position is saved and retaining is reset in every
     * case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stop playback unless the activity is only rotating
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // Save current playlist position
        saveListIndex();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog: the title falls back to track_has_no_title, and each
        // optional section (artist, album, year, shoutcast, description) is shown with its heading
        // and divider only when its text is non-empty, and is set to GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // empty info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio135381TrackDownloadListener callback = new Audio135381TrackDownloadListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                Audio135381TrackInfoReadyListener callback = new Audio135381TrackInfoReadyListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the URI: folder "sounds"
                        // with "a.mp3" gives "sounds/a.mp3", and a null or empty folder leaves
                        // "a.mp3".
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio135381ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a restore that lost it, posts the error task
            // instead of starting a fetch.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
     * Request codes 1 to 3 are the request types from requestStorageForSetting, mapped to sound
     * types 1, 2 and 4. The track comes from pendingTrackIndex, stored before asking. The pending
     * request is cleared afterwards for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, it reads the manager's stored status: EXPANDED
     * leads to a new expansion, and SAVED leads to a load that accepts data up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio135381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change before onDestroy; setting retaining here keeps
     * onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view, and only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with its START action and player type 1; audioConnection then
     * treats the bound service as an AudioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to service to keep it in memory
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them. The null checks keep a repeated onStart from registering twice, and
        // onStop unregisters and clears each one.
        if (audioReceiver == null) {
            // Register to receive status broadcasts from the audio services
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            // Register to receive status broadcasts from the playlist management service
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, unregisters the receivers, drops the view references and collapses
     * the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio135381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no colour was found, which keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Stops playback when the user leaves the screen, for example with the Home button, unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !retaining && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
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

    /** Receiver for status broadcasts from the playlist management service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On PLAYLIST_LOADED and PLAYLIST_EXPANDED it adopts the manager's playlist with the saved
         * repeat and shuffle modes, syncs the service and redraws the list. PLAYLIST_NOT_LOADED
         * starts an expansion. An ERROR whose status is ERROR_EXPANDING hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean isSamePlaylist = false;
            if (loaded) {
                // Check if we were playing our own playlist
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio135381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager right away; the
                    // expanded branch skips this because the EXPAND request already asks for
                    // saving.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshPlaylistState();
                    refreshControls();
                    refreshCacheState();
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the external playlist to the local playlist
                expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if we were playing our own playlist
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio135381_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheState();
                }
                // Expansion is the work that the refresh progress shows, so the progress is hidden
                // once the result arrives.
                hideRefreshAction();
                return;
            }
            if (!"com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String response = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (response != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
            refreshCacheState();
        }
    }

    /** Receiver to update UI from broadcasts from service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist.
         * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label (0 if
         * the extra is missing), and ERROR shows the message as status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                refreshControls();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
                return;
            }
            if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Compares cache records with the files on disk and with playback off the UI thread. For each
     * track with a record, a saved record stays saved only on Wi-Fi with the file present, and a
     * DOWNLOADED record becomes saved under the same test or is reset to NONE. It returns whether
     * any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio135381 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as the current
                    // track, so no row matches it.
                    AudioItem activeItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
                        AudioItem trackItem = activity.playlist.getItem(trackNum);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(activeItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records are queued again while connected. PLAYING or
                                // STREAMING records on any track that is not the current one are
                                // reset to STOPPED, so only one row shows as active.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is and does not count as a change.
                            if (isSameList && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the saved and DOWNLOADED reconciliation runs;
                    // play states are not touched.
                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
                        AudioItem trackItem = activity.playlist.getItem(trackNum);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and some record changed,
            // which avoids needless redraws.
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
