/*
 * Drives a soundboard list screen: it builds or loads the track playlist, shows it in a
 * RecyclerView, and sends play, pause, stop and skip requests as intents to the bound audio
 * service. Audio136470_PlaylistManager loads, expands and saves the playlist. It receives
 * playlists through a static slot and reports back with local broadcasts that
 * PlaylistManagerReceiver applies. Setting a track as ringtone, notification or alarm sound first
 * passes a write-settings check and a storage-permission check, with the request held in
 * pendingRequestCode and pendingTrackIndex, before SetRingtoneService receives it. Track info
 * flows from progress dialog 3 through a background lookup task to showTrackInfo and dialog 2.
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
 * Soundboard screen for the Audio136470 playlist: lists its tracks, plays them through the audio
 * service, sets them as ringtone, notification or alarm sounds and shows their track info.
 */
public class Audio136470 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * One checker held statically and shared by every instance of this screen; isParentReachable
     * passes it this activity and the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index passed to AppNames.getName when share text falls back to the app name. -1 means not
     * yet chosen, and onCreate replaces it with AppNames.getDefaultIndex before any share can run.
     */
    int appNameResId = -1;
    /**
     * Sound-type request (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or
     * the system write-settings screen is open, so the callbacks can resume it. -1 means nothing
     * is pending, and every decline, cancel or completion path resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode. onActivityResult resumes only when both
     * differ from -1, and onRequestPermissionsResult passes it straight to setAsRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set and cleared only by cacheConnection, mirroring whether audioCacheService came from a
     * live binding.
     */
    private boolean cacheServiceBound;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance, onCreate with a freshly built one, and PlaylistManagerReceiver with the manager's
     * loaded or expanded one, so code must not keep older references to it across those events.
     */
    private Playlist playlist;
    /**
     * Null until audioConnection connects and again after onDestroy. Nearly every playback command
     * checks it first and silently does nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects, so a reconnect starts without a listener.
     */
    private PlaylistLoader serviceListener;
    /**
     * Volatile, so a write made on another thread is seen by the main thread. It is restored from
     * and saved to the instance state. isNewError compares a live stream's uri with it in
     * onPrepareDialog to decide whether a metadata request runs.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It selects
     * the load path in onCreate, the reload in onRestart and the save in onStop, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by whichever of onServiceConnected or updateAdapter first sees both a
     * playlist and a service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once the service and the playlist are both ready. onCreate sets it
     * false, and both consumers reset it after use.
     */
    private boolean playFirstOnConnect;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation so a running expand keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by setRepeatMode, so a new repeat message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    private int progressPosition = -536870913;

    private int progressTarget = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called, so onStart does not bind a second time while a connection is
     * pending. onStop clears it together with serviceBound so that the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context-menu sound entries. Each one is checked both when the menu is built
     * and again when an entry is chosen. showShareAction controls the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Last status or error text written to the title view; it is saved so onCreate can show it
     * again after recreation.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies on its next run; it flips after every run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Primary toolbar colour from onToolbarSwatchReady; it stays 0 until a colour other than -1
     * arrives.
     */
    private int toolbarColor;

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it posts
     * to the main thread's looper. Track info results pass through it so that dialogs are touched
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation, -1 until onCreate reads it. onPause compares the current
     * rotation with this value so that playback continues across a rotation.
     */
    private int initialRotation = -1;
    /**
     * One connection serves both the bind in onStart and the bind in playTrack, so a single
     * serviceBound flag tracks either.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established.
         * @param className The component name for the service
         * @param service The IBinder object for the service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder; any other binder throws
            // ClassCastException here. serviceRef is dereferenced once and the result is kept in
            // audioService.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Adopt the service's playlist if it is the same one, otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // The service's list is adopted only when it is non-empty and the same playlist,
                // so activity and service then share one object with its current index and modes.
                // A different non-empty playlist is left in the service untouched. A null or empty
                // one is replaced by this screen's list.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // There was an existing playlist in the AudioService
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Player type 1 is the same value the play intents send as PLAYER_TYPE.
                        // Autoplay is switched off so the service waits for an explicit play
                        // request.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay index wins over playFirstOnConnect. Both are cleared after
                // use so that a rebind from a later onStart does not start the track again. With
                // no playlist this whole block is skipped and the requests stay pending for
                // updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        /**
         * Called when the service unexpectedly disconnects.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. It fills audioCacheService and cacheServiceBound, which
     * the cache-related context-menu actions and CacheSyncTask read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // selectCache runs before mergeAndDelete, so the per-screen file
            // "Audio136470_cache.dat" is merged while the shared "audio_cache.dat" is the selected
            // cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio136470_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceListener = null;
        }
    };
    // Toggles the visibility of the current time text
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up. Starting from
            // timeBlinkVisible false, the first run hides the text and the next run shows it, so
            // successive runs alternate.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself 1000 ms later only while the service reports playing, so the loop
            // ends on its own after a pause or stop and needs a fresh post to restart. A position
            // of -1 is written to the seek bar as it is, while the time text shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then any available album, artist and year in
     * parentheses joined by commas, then the uri when the item is shareable. For title "Boom", an
     * empty album, artist "Crew" and an empty year, the name is "Boom (Crew)". A null item gives
     * the listening_to text with an empty name.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackName = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";

                    if (hasAlbum) {
                        trackName += album;

                        if (hasArtist) {
                            trackName += ", " + artist;
                        }

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // The shareable uri is appended after a single space, and only in the branch that
                // has a title.
                if (item.isShareable()) {
                    String comment = item.uri;
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += comment;
                }
            } else {
                String comment = item.uri;
                if (comment != null && comment.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackName);
    }

    /**
     * Records the request before any check so that a permission callback or dialog can resume it.
     * The request code also serves as the permission request code, which lets
     * onRequestPermissionsResult map 1, 2 and 3 back to ringtone, notification and alarm. Callers
     * reach this only once canWriteSettings is true, and this method checks the storage write
     * permission on top of that.
     */
    private void setSoundAsType(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first. OK requests
            // the permission with the stored code, while Cancel or dismissal clears the pending
            // pair. Otherwise the system prompt appears directly and the pair stays set for the
            // result callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio136470.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio136470.this.pendingRequestCode);
                                break;

                            default:
                                Audio136470.this.pendingRequestCode = -1;
                                Audio136470.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio136470.this.pendingRequestCode = -1;
                        Audio136470.this.pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Show the request for permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once. A request code outside 1 to 3
            // sets nothing, and in every case the pending pair is cleared afterwards.
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio136470_PlaylistManager to load the saved "Audio136470_playlist.json" and passes
     * the age limit in milliseconds for the manager to apply. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PLAYLIST_NOT_LOADED makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent i = new Intent("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.LOAD", null, this,
                Audio136470_PlaylistManager.class);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136470_playlist.json");
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Receives a finished lookup and fills the trackInfo fields that onPrepareDialog(2) shows.
     * trackInfoTask and pendingItem are cleared at once, before the posted work runs, so
     * onSaveInstanceState no longer records a lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;

        // The dialog work is posted to the main-thread handler because the result can arrive from
        // a task callback.
        if (handler != null) {
            // Use handler message to show dialog from the right thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instance, so the next
                    // showDialog(3) creates and prepares a fresh one, which starts a new lookup.
                    removeDialog(3);

                    // The empty info is compared by reference, so only the instance
                    // TrackInfo2.empty() returns leads to the plain-title branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // A non-empty song title from the metadata follows the track title after a
                        // blank line, so the title text spans two lines with an empty line between
                        // them.
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are joined with the platform line separator: online or
                        // offline (any non-zero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        String shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSep + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSep + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every result, so onPrepareDialog(2)
                    // hides those rows; only the title, the listener text and the description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so that onPrepareDialog(2) fills
                    // the view instead of skipping it.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies one repeat mode to the service, the activity's playlist and the shared preference
     * file, in that order. getRepeatMode reads the preference back, so the stored value decides
     * what later playlists and the menu check mark use. commit writes synchronously before the
     * toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Only a non-empty message shows a toast; the options-menu callers pass null and change
        // the mode silently.
        if (notification != null && notification.length() > 0) {
            if (notification != null && notification.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(notification);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which must switch on which so that only the positive
     * button proceeds. Back or a touch outside the dialog bypasses the buttons and reaches
     * cancelListener, so callers reset their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Null never counts as new. Any other string counts unless it equals lastHtml.
     */
    private boolean isNewError(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Used when canWriteSettings is false. It stores the request, then on OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult checks that
     * code, re-checks the permission and resumes through setSoundAsType. Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio136470.this.pendingRequestCode = -1;
                        Audio136470.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio136470.this.pendingRequestCode = -1;
                Audio136470.this.pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service or a null new list nothing changes. When the service holds no playlist,
        // the new one is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null) {
                Playlist.prepare();

                // The service's list differs from the one this screen holds. If it is also a
                // different playlist from the new one, the method returns and the service keeps
                // its own list. If it is the same playlist, its current track carries over to the
                // new list.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = existingPlaylist.getCurrentIndex();

                    // The stored index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched for by identity, then by uri.
                    // For example, if the service plays a track stored at index 4 and the reloaded
                    // list holds it at index 2, trackIndex becomes 2. No current item gives -1.
                    if (trackIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Invalid results, including -1, leave the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback position is copied whenever the service had a list, including when
                // that list matches this screen's, so playback keeps its place after the swap.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The title view lookup is cached. playTrack and onStop null the cache so that the next call
     * finds the view again in the current layout.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The activity's playlist moves to the index first, because the same object is then handed to
     * the service. The track is read through the adapter, so nothing is sent before updateAdapter
     * has installed one. Without a connected service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Both the play action and the service class come from the bound service, so the
            // intent targets whichever class answered the bind.
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Show status
            trackTitleView = null;

            // A bind is requested only when serviceBound is false while audioService is still set,
            // as after a disconnect or the unbind in onStop. audioConnection then adopts the
            // playlist again when it reconnects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a long toast: storage mounted,
     * a playlist present, an item at a valid index, not a live stream, and telephony when the type
     * is a ringtone. On success the item, its playlist folder and the type go to
     * SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the state of storage mounted with read and write access, so read-only
        // or removed storage fails this check.
        boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(storageState);

        if (externalStorageWritable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {

                    // Check if stream
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(Audio136470.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony, ringtones can't be set
                    if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio136470.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ask SetRingtoneService to set the sound
                    Intent intent = new Intent(Audio136470.this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                    return;
                } else {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio136470.this, text, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(Audio136470.this, text, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Audio136470.this, text, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException, so callers pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio136470_PlaylistManager. The base
     * playlist, carrying the current shuffle and repeat modes, goes through the manager's static
     * setPlaylist before the start request, so it is in place when the service handles the intent.
     * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
     * progress started here.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent i = new Intent("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.EXPAND", null, context,
                Audio136470_PlaylistManager.class);
        // The expander gets only the id, source, modes and class name here, not the resource
        // arrays; the manager receives the array ids as extras and fills in the items. Shuffle and
        // repeat come from the stored settings, so a refresh keeps them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio136470/playlist_589630_617121_136470";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio136470_PlaylistManager.setCurrentPlaylist(newPlaylist);

        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136470_track_files);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136470_track_titles);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio136470_track_descriptions);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio136470_track_types);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136470_playlist.json");
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Progress starts after the request is sent. If the menu is not built yet, the request is
        // remembered and shown once the menu exists.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The saved first
     * visible row is then restored. A pending autoplay runs only when the service is stopped, or
     * paused on a different playlist. For example, when the service is paused on this same
     * playlist, a pending autoPlayTrack of 3 is dropped without playing, so the paused track is
     * not replaced.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio136470));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences list = getPreferences(Context.MODE_PRIVATE);
        if (list != null) {
            int listIndex = list.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play if instructed to
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                playFirstOnConnect = false;
            }
        }
    }

    /**
     * The shared preference wins, with OFF as its default name; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The playlist, service
     * and OFF fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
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
     * Starts from SEQUENTIAL and returns it, so every playlist built or reloaded on this screen
     * gets sequential order.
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
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * and updateAdapter scrolls back to it. When no row is fully visible, as with an empty list,
     * NO_POSITION is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences list = getPreferences(Context.MODE_PRIVATE);
            if (list != null) {
                SharedPreferences.Editor editor = list.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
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
     * True only when a service is bound, a playlist exists and the service plays the same
     * playlist. The broadcast receiver and the prev and next buttons use it to decide whether to
     * address the service or the local list.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;

        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingPlaylist;
    }

    /**
     * Before Android M there is no write-settings permission to grant, so the answer there is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, disables ringtone setting.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. With no menu item yet, the
     * request is stored in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the stored request even without a menu item, so a finished expand does not start an
     * indicator when the menu is built later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static slot before sending the
     * request, the same order expandPlaylist uses. It then asks the manager to write
     * "Audio136470_playlist.json". Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.SAVE", null, this,
                Audio136470_PlaylistManager.class);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio136470_playlist.json");
        Audio136470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio136470_activity_title);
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
     * Parent class names come from the activity_000_classes array resource.
     */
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
        return parentChecker.isReachable(Audio136470.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. Its result code is not consulted;
     * the permission is checked again directly. When the permission is granted and a request is
     * pending, setSoundAsType resumes it, and that call may still ask for the storage permission.
     * Otherwise the pending pair is cleared. Every code also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAsType(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Routes control taps by view id. Play, pause and stop need a bound service and otherwise do
     * nothing. Previous and next address the service only when it plays this playlist; otherwise
     * they move the local current index and redraw the list without sound, or show a toast when
     * there is no playlist. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        int itemId;

        if (view != null) {
            itemId = view.getId();
        } else {
            return;
        }

        if (itemId == R.id.play) {
            if (audioService != null) {

                // The play button hands this screen's playlist to the service before the play
                // request. It then asks for the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // Ask service to start play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio136470");
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            // Stop the service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            // Tell service to jump to the previous item
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (itemId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (itemId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
        // id carries the list position; onContextItemSelected decodes both. An invalid position
        // leaves the menu empty. The ringtone entry also needs telephony, matching the check in
        // setAsRingtoneType.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set track name as title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add context menu items
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position; an id of -1 goes straight to the superclass.
        int trackIndex = menuItem.getItemId();

        // Overall context menu
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        // The group id selects the action. Unknown groups go to the superclass. A known group
        // whose condition fails breaks out of the switch and still returns true, so the selection
        // counts as handled.
        int groupId = menuItem.getGroupId();
        AudioItem item = null;

        switch (groupId) {
            // Sound groups 1 to 3 first make sure of the write-settings permission. For example,
            // picking ringtone on track 5 without that permission calls requestWriteSettings(1,
            // 5). After the settings screen, onActivityResult(50) calls setSoundAsType(1, 5),
            // which checks the storage permission and then sets the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAsType(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAsType(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAsType(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Shares the chosen track's text as plain text. An empty result falls back to the
            // listening_to text with the app name. A missing playlist or item only shows a toast.
            case 4:
                if (shareEnabled) {
                    String nowPlaying = "";
                    Intent intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);

                        if (item != null) {
                            nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            String text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track and log a play event.
            case 14:
            case 15:
                // Start playing on selection
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio136470");
                return true;

            // Pause (16) and stop (17) act only when the service plays this playlist and the
            // chosen track is its current one; otherwise the tap is consumed without effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playing = playlist.isCurrentIndex(trackIndex);
                    }
                    if (playing) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playing = playlist.isCurrentIndex(trackIndex);
                    }
                    if (playing) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                }
                break;

            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset. For any other track only the cached progress is reset, which needs the cache
            // service. The list is redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        playing = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        playing = true;
                    }

                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                }
                break;

            // pendingItem is set before showDialog(3) because onPrepareDialog(3) reads it to start
            // the lookup.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isStream = item.type.isLiveStream();
                        pendingItem = item;

                        showDialog(3);
                        return true;
                    }
                }
                break;

            // Deletes the track's cached file directly through a bound cache service, or otherwise
            // through a DELETE intent that starts the service with the uri.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the group breaks out
            // and the selection still counts as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Queues a download only for cacheable, non-live items. The unbound path sends
            // DOWNLOAD with AUTOPLAY false, so the file is only fetched.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        // Send download intent to AudioCacheService
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    // Download the track and play it once it is cached
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents whose intents differ only in extras and that share a
                        // request code are treated as the same one, so distinct codes keep these
                        // requests apart.
                        final int REQUEST_CODE = RequestCodes.next();
                        // This local shadows the field for the rest of the case; both refer to the
                        // same object.
                        Playlist playlist = this.playlist;
                        String uri = item.uri;
                        String title = item.title;

                        Intent intent1 = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent1.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                        intent1.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            intent1.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent1.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio136470_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent1.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }

                        // The load intent for "Audio136470_playlist.json" travels with the play
                        // request, so the audio service gets the means to load this playlist
                        // itself.
                        Intent intent0 = Audio136470_PlaylistManager.createLoadIntent(this, "Audio136470_playlist.json");
                        PendingIntent fallbackIntent = PendingIntent.getService(this, RequestCodes.next(), intent0, 0);
                        intent1.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", fallbackIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, REQUEST_CODE, intent1, 0);

                        // A bound cache service receives the pending play request directly;
                        // otherwise a DOWNLOAD intent carries it as AUTOPLAY_INTENT with AUTOPLAY
                        // true. A null PendingIntent only shows an error toast, and the selection
                        // still counts as handled.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, autoplayIntent);
                            } else {
                                Intent intent2 = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", uri);
                                intent2.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                intent2.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio136470");
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay extra and then obtains the
     * playlist. If the manager is already loading or expanding, the screen waits for its
     * broadcast. Otherwise an expandable playlist is loaded from the saved JSON, and a fixed one
     * is built straight from the four resource arrays and shown at once. The banner and the
     * initial rotation come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio136470_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getDefaultIndex(this);
        }

        boolean showingInfo = false;

        // Saved state restores the track info dialog fields and the refresh flags. A saved
        // pendingItem means a lookup was running, which counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // While the manager is loading or expanding, no new request is sent; the broadcast it is
        // working towards delivers the playlist.
        if (!Audio136470_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio136470_track_types, R.array.Audio136470_track_files);

            if (playlistExpandable) {
                // 86400000 ms is one day (24 × 60 × 60 × 1000), so a saved playlist within that
                // age may be reused. When the info dialog was open or a lookup was running, the
                // limit passed is 0.
                needRefreshAction = true;

                // Load playlist
                long maxAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Fixed playlists skip the manager entirely: the expander reads the four arrays
                // itself, and updateAdapter shows the result without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio136470/playlist_589630_617121_136470";
                expander = expander.withResources(this, R.array.Audio136470_track_files,
                        R.array.Audio136470_track_titles,
                        R.array.Audio136470_track_descriptions,
                        R.array.Audio136470_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // The manager is busy. Only a fresh start computes the flags, because after recreation
            // they came from the saved state. Progress is shown only for an expand, not for a
            // load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio136470_track_types, R.array.Audio136470_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio136470_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The rotation recorded here is the value onPause compares against.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and OK and cancel both clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Done
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup task, allowing
                // interruption. It also clears trackInfoTask and pendingItem.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item survives only when showShareAction is true. The refresh item is kept only
     * when needRefreshAction is set, and it is then remembered in refreshMenuItem and any stored
     * progress request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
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

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Playback is stopped here unless the instance is being retained across a configuration
     * change; onRetainCustomNonConfigurationInstance sets activityRetained and onPause clears it.
     * A running lookup is cancelled and the service reference is dropped; the unbind itself
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !activityRetained) {
            if (audioService.isPlaying()) {
                // Stop playback
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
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
     * Handled items return true, and items marked unprocessed go to the superclass. The shuffle
     * items, and the repeat items when there is no playlist, are passed on this way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.share:
                // Create share intent
                String shareText = "";
                // With an active service, the text comes from its now-playing string, skipped when
                // empty or equal to the no_track text, plus the current item's uri when shareable.
                // Otherwise the playlist's current item is used. An empty result falls back to the
                // app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Optional track-specific string
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item0 = playlist.getCurrentItem();
                    shareText = getNowPlayingText(item0);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                // Launch share activity
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // Refresh the playlist
            case R.id.refresh:
                // The list position is saved before the refresh so updateAdapter can scroll back
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                // Analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio136470");
                break;

            // Shuffle modes
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
                break;

            // Repeat Modes
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Ask service to stop playing
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;

            default:
                processed = false;
                break;
        }

        if (processed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Playback stops when the screen pauses with the display rotation unchanged. Leaving the
        // screen therefore stops the sound, while a rotation lets it continue. For example,
        // started at ROTATION_0 and turned to ROTATION_90, the values differ and no stop is sent.
        // The list position is then saved, and activityRetained is cleared so a later destroy
        // without retention stops playback.
        super.onPause();

        // Stop unless the screen orientation changed
        if (audioService != null) {
            boolean playing = audioService.isPlaying();

            if (playing) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                if (display != null) {
                    int rotation = display.getRotation();

                    if (initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListPosition();
        activityRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, and every section hides
     * its heading, divider and text when its value is empty. Dialog 3 starts the lookup for
     * pendingItem, or posts a failure task when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Show current track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Title
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            String text = trackInfoTitle;

                            // An empty title shows the track_has_no_title text instead.
                            if (text != null && text.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                String noTitle = getString(R.string.track_has_no_title);
                                textView.setText(noTitle);
                            }
                        }

                        // Artist
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                // The scroll is posted so that it runs after the view has laid out
                                // the new text, restoring the saved trackInfoScrollY.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Retrieve metadata for stream or asset
                AudioItem item = pendingItem;

                if (item != null) {
                    // Check if stream or asset
                    boolean isStream = item.type.isLiveStream();

                    // Dialog 3 starts the lookup each time it is prepared. For a live stream the
                    // metadata request runs only when the uri differs from lastHtml; a
                    // matching uri shows the dialog at once with empty info.
                    if (isStream) {
                        if (isNewError(item.uri)) {
                            pendingItem = item;
                            DownloadResultListener listener = new DownloadResultListener(this, item);
                            StreamInfoTask2 randomDistortionTask = new StreamInfoTask2(listener);
                            trackInfoTask = randomDistortionTask;
                            randomDistortionTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoResultListener infoDialogCallback = new TrackInfoResultListener(this, item);

                        // Bundled assets are opened as a file descriptor, with the playlist folder
                        // prepended when it is set: uri "a.mp3" in folder "sounds" opens
                        // "sounds/a.mp3". Other non-stream items are looked up from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask podcastAssetTask = new AssetInfoTask(infoDialogCallback);
                            trackInfoTask = podcastAssetTask;

                            try {
                                String uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String assetUri = uri;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetUri = audioFolder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                podcastAssetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // On failure the lookup state is cleared, and a posted
                                // Audio136470ShowTrackInfoTask handles the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                // Report the failure through the handler
                                if (handler != null) {
                                    handler.post(new Audio136470ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoDialogCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the handler runs TrackInfoFailureTask instead of a
                    // lookup.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry for the stored mode; OFF keeps the default repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones setSoundAsType used. An empty grantResults array, as when the
     * request is interrupted, counts as denied. The pending pair is cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case 1:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. Status EXPANDED re-expands from
        // resources, SAVED reloads the file with a one-day age limit, and other statuses do
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Load playlist if expanded or saved
            PlaylistStatus status = Audio136470_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as kept across a configuration change; onDestroy and onUserLeaveHint
     * check this flag before stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a lookup runs, so onCreate can recognise an interrupted
     * lookup. The dialog's scroll offset is read live from the view only while the dialog shows;
     * otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start, sending the START action with player type 1 to SoundboardService
     * through audioConnection. Each of the three local receivers is registered only when its field
     * is null. onStop unregisters them and nulls the fields, so starts and stops stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Only bind to playback service if it's not yet bound or requesting a bind
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to SoundboardService
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receive AudioService broadcasts
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Receive responses from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receive responses from Audio136470_PlaylistManager
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding. The cache sync task is cancelled, the service is unbound with both bind flags
     * cleared, and every receiver is unregistered. The cached views are dropped and the refresh
     * progress stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio136470_PlaylistManager.isSavingOrExpanding(this)) {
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
            serviceBindRequested = false;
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

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no colour was found, so the previous toolbarColor is kept.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other tap
     * plays that row and logs a play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio136470");
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop if the app's task moves to the background
        if (audioService != null && !activityRetained) {
            // Stops only while the service is actually playing; a paused track stays paused.
            boolean playing = audioService.isPlaying();

            if (playing) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lookup running for dialog 3. It is non-null from its start in onPrepareDialog until
     * showTrackInfo, cancellation or failure clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo" so an interrupted
     * lookup is known after recreation.
     */
    AudioItem pendingItem;
    /**
     * Is the track info dialog showing?
     */
    boolean showingTrackInfo;

    /**
     * The custom view of the track info dialog
     */
    private View trackInfoView;

    /**
     * Track title for dialog
     */
    String trackInfoTitle;


    /**
     * Track album for dialog
     */
    String trackInfoAlbum;

    /**
     * Track artist for dialog
     */
    String trackInfoArtist;

    /**
     * Track year for dialog
     */
    String trackInfoYear;

    /**
     * Shoutcast metadata
     */
    String trackInfoShoutcast;

    /**
     * The description of the track
     */
    String trackInfoDescription;

    /**
     * The scroll y position of the dialog text
     */
    int trackInfoScrollY;

    /**
     * Activity state do not destroy music service if retained
     */
    private boolean activityRetained;

    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        /**
         * React to a broadcast from AudioCacheService.
         *
         * @param context the context.
         * @param intent the intent.
         */
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passes service broadcasts on to the views, but only while the service plays this screen's
     * playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * React to a broadcast from AudioService.
         *
         * @param context the context.
         * @param intent the intent.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change redraws the whole list, so every row is bound again to the service's
            // new state.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text, looking both views up on
                // first use.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Errors replace the status text when a message is present.
                String errorDescription = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorDescription != null) {
                    setStatusText(errorDescription);
                }
            }
        }
    }

    /**
     * Applies the playlists that Audio136470_PlaylistManager produces and ends the refresh
     * progress when an expand finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * React to a broadcast from Audio136470_PlaylistManager.
         *
         * @param context the context.
         * @param intent the intent.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle broadcasts
            if ("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service has no playlist or is using the old one
                boolean playing = false;

                // Whether the service should follow the new list is decided before playlist is
                // replaced, because afterwards isSamePlaylist would compare against the new list.
                // A service with no list, or with the old one, counts.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                // Get the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are applied to the incoming list so it follows the current
                // settings.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio136470_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();
                    // A loaded list is written back. An expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    // Hand the new playlist to the service if it was using the old one
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check if the service has no playlist or is using the old one
                boolean playing = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                // Get the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio136470_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();

                    // Hand the new playlist to the service if it was using the old one
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The expand started in expandPlaylist has finished, so its progress stops.
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh progress if expanding failed
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the progress; save and
                    // load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the playlist and the playback state off the main thread,
     * reading everything through activity, which must be non-null before execute. It returns
     * whether any entry changed, and onPostExecute then redraws the list unless the task was
     * cancelled. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio136470 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean shouldAttemptCaching = true;
            boolean updated = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                // Saved and downloaded entries stay marked as cached only while isWifi holds;
                // queued downloads are resubmitted only while isConnected holds.
                boolean deleteAfterPlay = NetworkState.isWifi();
                boolean shouldAutoCache = NetworkState.isConnected();
                int playlistLength;

                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison is against
                    // AudioItem.empty(), so no row matches as the current track.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    playlistLength = this.activity.playlist.size();

                    // The loop checks isCancelled on each pass, so cancelling stops it between
                    // items.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    // Drop the entry if its cached file is gone
                                    shouldAttemptCaching = deleteAfterPlay && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(this.activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))).exists();

                                    // A streamed entry keeps its cached flag only while
                                    // isWifi() holds and its file name points to an
                                    // existing cache file. Otherwise the flag is cleared.
                                    if (!shouldAttemptCaching) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A downloaded but unsaved entry becomes saved when the same
                                    // Wi-Fi and file checks pass, and is reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        shouldAttemptCaching = deleteAfterPlay && this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)))
                                                        .exists();

                                        if (shouldAttemptCaching) {
                                            this.activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // Check if it should be queued for downloading
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED entry is resubmitted while connected, and only for
                                // cacheable, non-live items.
                                if (shouldAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // Mark tracks that are no longer playing as stopped
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        // Entries still marked PLAYING or STREAMING become STOPPED
                                        // unless they are the service's current track in this
                                        // playlist.
                                        if (!samePlaylist || !sameTrack) {
                                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the entry unchanged, and continue skips setting the update
                            // flag.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, and play states
                    // are left as they are.
                    playlistLength = this.activity.playlist.size();

                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // Check whether streamed or saved cache item
                                if (cacheItem.saved) {
                                    shouldAttemptCaching = deleteAfterPlay && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(this.activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName)))
                                                    .exists();

                                    if (!shouldAttemptCaching) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        shouldAttemptCaching = deleteAfterPlay && this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(this.activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)))
                                                        .exists();

                                        if (shouldAttemptCaching) {
                                            this.activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        protected final void onPostExecute(Object result) {
            boolean refresh = ((Boolean) result).booleanValue();

            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        /**
         * React to a broadcast from SetRingtoneService.
         *
         * @param context the context.
         * @param intent the intent.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle broadcasts
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
