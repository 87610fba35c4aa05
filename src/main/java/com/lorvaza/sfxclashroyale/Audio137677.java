/*
 * Runs a soundboard screen: it builds or loads a playlist of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to a bound audio service as start
 * intents. Loading, expanding and saving the playlist happen in a separate playlist manager
 * service, whose local broadcasts PlaylistManagerReceiver turns into a new playlist, a sync with
 * the audio service and a view refresh. The service is bound in onStart and unbound in onStop, and
 * onServiceConnected hands over the playlist and runs any pending autoplay. Context menu entries
 * set a track as ringtone, notification or alarm sound after write-settings and storage permission
 * checks, share it, or manage its cached download. A track info dialog is filled by background
 * tasks, and its text survives activity recreation through the saved instance state.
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
import android.content.res.Resources;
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

import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio137677 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned by getActivityTypeForAnalytics, so the base activity reports this screen under this
     * type.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE =
            "Soundboard";
    private static final String ANALYTICS_SOUNDBOARD_EVENT = "Soundboard";
    private static final String ANALYTICS_ACTION_PLAY = "Play";
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
    /**
     * Sent as the label of each Play and Refresh event that this activity logs.
     */
    private static final String ANALYTICS_LABEL_MANUAL_PLAYLIST = "Audio137677";
    /**
     * The load, save and expand intents all carry this one file name, so the playlist manager
     * reads and writes the same file in every case.
     */
    private static final String FILE_PLAYLIST = "Audio137677_playlist.json";
    /**
     * Passed to the cache service's mergeAndDelete once the cache connection is up.
     */
    private static final String CACHE_NAME = "Audio137677_cache.dat";
    /**
     * Named preferences file that holds the repeat mode. The scroll position is kept apart from
     * it, in getPreferences storage under "listIndex".
     */
    private static final String SHARED_PREF_ROOT =
            "com.lorvaza.sfxclashroyale.SoundBoardActivity";

    /**
     * Stores RepeatMode.name(). getRepeatMode reads it back with RepeatMode.valueOf, which throws
     * if the stored string is not an enum constant name.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sInitialized = true;
    int accentColor = -1;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu checks it and applies the progress once the item is there. It is saved
     * in the instance state under "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * True while the track info dialog should be showing. The dialog's OK button and cancel
     * listener clear it. onPrepareDialog fills the view only while it is set, and onCreate loads
     * the playlist file with a zero max age when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is kept across recreation in
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It turns on
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter and handed to the audio service. It is replaced by
     * PlaylistManagerReceiver results, and by the service's own instance when onServiceConnected
     * finds that the service holds the same list.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is
     * true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean isRetainingInstance;
    /**
     * Together with pendingTrackIndex, this remembers a ringtone request while permission dialogs
     * or the settings screen are open. -1 means nothing is pending. Codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound, matching the context menu groups.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so each new repeat-mode message replaces the text of one toast.
     */
    private Toast toast = null;
    private int defaultFlagsA = 0xdfffffff;
    private int defaultFlagsB = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not issue a second bind while the first
     * connection is still pending. onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Receives the audio service once the bind from onStart or playTrack completes, and reconciles
     * this screen's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service returns a ServiceBinder whose serviceRef yields the service. If that
            // yields null, serviceBound is still set, but the playlist handoff below is skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Needs both a loaded playlist and a service. If the playlist is built later,
            // refreshPlaylistView performs the pending autoplay instead.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this screen's list, with
                // autoplay turned off.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance, so its current index and playback state match what is
                    // playing. If the lists differ, nothing is changed and the service keeps its
                    // own list.
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                // A track index from the launching intent takes priority over a plain pending
                // autoplay, which starts at track 0. Both markers are cleared, so autoplay happens
                // only once.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset. audioService keeps the last instance it was given.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. It is the only place that sets audioCacheService in
     * this file, and the context menu and PlaylistCacheTask use that field.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Select the correct cache for this consumer
            audioCacheService.selectCache("audio_cache.dat");
            // Called after selectCache, so CACHE_NAME is handed to the service once the shared
            // cache has been chosen.
            audioCacheService.mergeAndDelete(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheHolder = null;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean titleVisible = false;
    /**
     * Each run shows the current-time label if titleVisible is set and hides it otherwise, then
     * flips the flag. Repeated runs therefore make the label blink. Nothing happens while the
     * label has not been looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * A Handler created with no arguments is bound to the Looper of the thread that builds the
     * activity. Callbacks from background tasks post their dialog changes through it, so those
     * changes run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * These four allow flags decide which context menu entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again before acting on a choice.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;
    /**
     * Copies the service's playback position to the seek bar and the time label. It reposts itself
     * every second while playback runs, and the loop ends by itself once the service reports that
     * it is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int position = audioService.getCurrentPosition();
            // A position of -1 means the service has no position to report; the label then shows
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.format(position));
                }
            } else {
                // ProgressBar clamps values below its minimum, so passing -1 puts the thumb at the
                // start.
                seekBar.setProgress(position);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText("0:00");
                }
            }
            // The loop stops once playback stops, and it resumes only when something posts it
            // again.
            if (audioService.isPlaying()) {
                // Repeat once per second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private View trackInfoView;
    /**
     * The track info dialog's text is held in these fields so onPrepareDialog can refill the
     * reused view and onSaveInstanceState can store it across recreation. trackInfoScrollY
     * restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a failure clears it. It is parcelled on save, and a restored value makes
     * onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Written from a task's error callback and read on the UI thread, hence volatile. It holds the
     * last stream URL that failed with code -1 or -3, so isDifferentFromLastBadHtml can skip
     * querying that stream again.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop. Its onPostExecute then skips the adapter refresh, because
     * isCancelled returns true.
     */
    private Audio137677.PlaylistCacheTask cacheTask;

    /**
     * Builds the text for sharing a track. With a title, the artist, album and year follow in
     * parentheses, each present only when it is non-empty. For example, the title "Boom" with only
     * the album "Sfx" gives "Boom (Sfx)". A shareable item then gets its uri appended after a
     * space. Without a title, the uri alone is used. The result is wrapped in the listening_to
     * string.
     */
    private String formatTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                // The opening parenthesis is added only if at least one detail exists, so a bare
                // title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // Shareable items carry their uri so the recipient can open the track.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // A track without a title falls back to its uri, and an empty uri leaves the
                // description empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request so it can resume after any dialog. If the storage permission is missing
     * and Android asks for a rationale, a confirm dialog runs first: OK requests the permission
     * and any other outcome clears the pending request. Otherwise the permission is requested
     * directly. In both cases onRequestPermissionsResult finishes the job, using the same request
     * code. If the permission is already granted, the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // ContextCompat performs the check at runtime on every API level that the support library
        // serves.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field when the button is clicked. It still
                                        // holds the requestCode stored on entry, because the
                                        // dialog's listeners are the only code in between that
                                        // change it.
                                        ActivityCompat.requestPermissions(Audio137677.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        // The negative button arrives here too, since
                                        // showConfirmDialog gives both buttons the same listener.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // sets nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load FILE_PLAYLIST, passing maxAgeMillis along for the manager
     * to apply. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.LOAD",
                null, this, Audio137677_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Task callbacks call this with the fetched stream info, or with TrackInfo2.empty() when a
     * stream is skipped. The bookkeeping is cleared at once, and all view and dialog work is
     * posted to the UI handler.
     */
    void showTrackInfo(AudioItem item, final TrackInfo2 info) {

        // Cleared before anything is posted, so a cancel or save in the meantime no longer sees a
        // fetch in progress.
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            final AudioItem item2 = item;
            // item is copied into a final local so the posted Runnable can read it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, throws the progress dialog away so it is
                    // created fresh next time.
                    removeDialog(3);    // getting track info
                    // TrackInfo2.empty() is compared by identity; it and null both lead to a
                    // title-only display.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item2.title + nl + nl + info.getSongTitle()
                                : item2.title;
                        // For a live stream, the status line reads online when status is non-zero.
                        // It is followed by the current and unique listener counts, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year data. Empty strings make
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Every field is set before showDialog, because onPrepareDialog reads them
                    // while preparing dialog 2.
                    showDialog(2);  // track info dialog
                    isDifferentFromLastBadHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist. It then stores the mode with commit,
     * which writes synchronously, so getRepeatMode reads the new value straight away. A message is
     * toasted only when it is non-empty; the options menu passes null for a silent change.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The named preferences file, not getPreferences, holds this setting, and getRepeatMode
        // reads the same file.
        SharedPreferences appPrefs = getSharedPreferences(SHARED_PREF_ROOT,
                Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Reusing one toast replaces the earlier text rather than queuing another toast.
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
     * Both buttons get the same click listener, so each caller switches on which. Dismissing the
     * dialog with back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null url and for the url that last failed with -1 or -3, so such streams
     * show empty info without a new query.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system screen for changing system settings for this
     * package. onActivityResult picks up request code 50 and resumes the stored ringtone request
     * if the permission is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS opens the per-app screen
                                // for the package named in the data uri.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The text is kept in statusText so it can be saved and shown again after recreation. The view
     * is looked up lazily and cached. onStop and playTrack clear the cache, so the next call finds
     * the view again.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private int toolbarColor;
    /**
     * Sets the playlist's current index, then starts the service's play action for that index once
     * both an adapter item and a service exist. Without a connected service nothing is sent;
     * onServiceConnected and refreshPlaylistView handle autoplay later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so the index must be a position in the list that is
        // shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        // The service gets this screen's playlist before the play intent, so TRACK_INDEX refers to
        // this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);
            // Forces the track title view to be looked up again the next time status text is
            // shown.
            trackTitleView = null;
            // If the service is not bound yet, the start intent is reused to bind;
            // onServiceConnected then reconciles the playlist.
            if (!serviceBound) {
                // Bind to LocalService
                serviceBindRequested = true;
                Intent intent = startIntent;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must be
     * valid, the item must not be a live stream, and for the ringtone type the device must support
     * telephony. Only then does SetRingtoneService get the item, the playlist folder and the type.
     * Each failed check shows its own long toast.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem sourceItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (sourceItem != null) {
                    // Live streams cannot be set; the toast names the sound type from
                    // getRingtoneTypeLabel. Notification and alarm sounds are allowed even on
                    // devices without telephony.
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService. It reports back with RINGTONE_SET
                        // or ERROR, which SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
                                sourceItem);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other type. Each caller here passes one of those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    /**
     * Get the normal label for this event type.
     */
    private static String getAnalyticsEventName() {
        // "Soundboard" lower-cased plus the suffix gives "soundboard_event".
        return ANALYTICS_SOUNDBOARD_EVENT.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137677_activity_title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to FILE_PLAYLIST afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and that receiver ends the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio137677_PlaylistManager.class);
        // The expander has an id, source, modes and class name but no track resources, unlike the
        // one in onCreate; the resource arrays travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137677/playlist_589630_617121_137677";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist localPlaylist = expander.build();
        // Placed in the manager's static slot before the intent goes out. The receiver reads the
        // same slot with getCurrentPlaylist when the result arrives.
        Audio137677_PlaylistManager.setCurrentPlaylist(localPlaylist);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio137677_track_files);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio137677_track_titles);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137677_track_descriptions);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio137677_track_types);

        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);
        // Saving after expanding means the next onCreate can load the file and skip the expansion.
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // Shows the refresh item's action view while the expansion runs, or records the request if
        // the menu does not exist yet.
        toggleRefreshProgress();
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Attaches the current playlist to the list, restores the saved scroll index, and runs any
     * pending autoplay. Autoplay starts only if the service is stopped, or paused on another list,
     * so a track of this list that is already playing or paused is not restarted. The autoplay
     * markers are cleared in either case.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null){
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio137677);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the index written by saveListIndex, defaulting to 0.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int scrollIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Runs here as well as in onServiceConnected, because whichever of the service and the
        // playlist arrives second must start the autoplay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on a different list and autoPlayTrack is 3, so
                // track 3 of this list plays. If the service is paused on this list, nothing
                // starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. The playlist, then the service, then OFF are
     * used only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getSharedPreferences(SHARED_PREF_ROOT,
                Context.MODE_PRIVATE);
        if (appPrefs != null) {
            // RepeatMode.valueOf throws IllegalArgumentException if the stored name does not match
            // a constant.
            String repeatModeStr = appPrefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }

        // getSharedPreferences returning null is the only way to reach this fallback.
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
     * Supplies the shuffle mode given to expanders and applied to each loaded or expanded
     * playlist.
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
     * Stores the first fully visible row, so refreshPlaylistView can scroll back to it after a
     * reload or recreation.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the parent activity class names from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * True only when the service's current playlist is the same list as this screen's. Previous
     * and next use it to choose between service actions and local index moves, and
     * AudioServiceReceiver uses it to ignore broadcasts about other lists.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingList = false;
        if (audioService != null && playlist != null) {
            Playlist currentList = audioService.getPlaylist();
            isPlayingList = playlist.isSamePlaylist(currentList);
        }
        return isPlayingList;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions grant the right at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Set when the screen should start from track 0; onCreate leaves it false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service plays it
     * and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Determines whether device can make phone calls.
     *
     * @return True if can make calls; false otherwise.
     */
    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony-capable, so the ringtone option stays
        // available in that case.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices that can place phone calls must have a radio and implement the telephony system.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If the right is now granted, the stored request resumes
        // and may still ask for storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the menu item,
     * progressActive records the request, and onCreateOptionsMenu applies it once the item exists.
     */
    private void toggleRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears the pending flag, so a later
     * menu creation does not show progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks the manager to write it
     * to FILE_PLAYLIST.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.SAVE",
                null, this, Audio137677_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);
        // Set before startService, so the manager's save sees this list.
        Audio137677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track
     * when the service was already playing the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a playlist. A service with no playlist of its own
        // skips the index matching and simply receives loadedPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // matches and isSamePlaylist are separate checks. When the service's list matches
                // this screen's list, only the playback position is carried over.
                if (!existingPlaylist.matches(playlist)) {
                    // A service playing a different list keeps it: the method returns before
                    // setPlaylist.
                    if (!existingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the item the service
                    // reports as current. Otherwise the current item is looked up in the loaded
                    // list, first as an item and then by uri. Example: the service list says index
                    // 2, but the current item now sits at index 4 of the loaded list, so index 4
                    // is used.
                    int currentTrackIndex = existingPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem expectedTrack = audioService.getCurrentItem();
                        if (expectedTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(expectedTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(expectedTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index untouched.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the position lets the service continue from the same point after its
                // playlist is swapped.
                loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // playerType 1 is the value set each time this activity hands a playlist to the
            // service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Codes 1 to 3 mirror the ones sent by setRingtoneWithPermission. The grant arrays are empty
     * when the request was cancelled, so the length check prevents an index error. Other codes go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means no swatch color; only the light color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        // Plays the tapped row and logs a Play event with this screen's label.
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_SOUNDBOARD_EVENT,
                ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL_MANUAL_PLAYLIST);
    }


    /**
     * Brings the cache service's item states into line with the files on disk and with what the
     * audio service is playing. Its activity field must be set before execution, because
     * doInBackground reads it without a null check. The result reports whether anything changed,
     * so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Back reference read on the worker thread. The task reads playlist, audioService and
         * audioCacheService through it.
         */
        Audio137677 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Needs both a playlist and a cache service; otherwise the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network state is sampled once per run and used for every item.
                boolean isWifi = NetworkState.isWifi();
                boolean isData = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // With another list playing, currentItem is AudioItem.empty(), and the
                    // playback-state branch below runs only when isPlaylistPlaying is true.
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling the task in onStop
                    // ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // hasFile requires Wi-Fi, a non-empty file name and an existing
                                // file at the path the service resolves. A saved item that fails
                                // this check is marked unsaved.
                                if (cacheItem.saved) {
                                    // Set to none if file not available
                                    boolean hasFile = isWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Items waiting in the queue are queued again when any connection
                                // is up, but only if cacheable and not live streams.
                                if (isData && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Don't re-enqueue live streams
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // current track of this list becomes STOPPED.
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track of this list takes its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. In
                            // any other state it keeps its cached state.
                            if (isPlaylistPlaying && isCurrent) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    activity.audioCacheService.setItemStatus(uri, isStream
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; no playback states are
                    // changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean hasFile = isWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!hasFile) {
                                        // Set to none if file not available
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // AsyncTask here is raw, so the flag is boxed into an Object for onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean that doInBackground always returns.
            boolean changed = ((Boolean) result).booleanValue();
            // Skips the redraw after cancellation, when nothing changed, or when the list is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id carries the action and the item id carries the track index;
        // onContextItemSelected reads both. Invalid indexes get no menu entries.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem sourceItem = playlist.getItem(itemIndex);
                if (sourceItem != null) {
                    menu.setHeaderTitle(sourceItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as the allow flag; notification and
                // alarm entries need only their flags.
                if (allowRingtone && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service and plays its current index, with
            // player type 1. The other buttons send the service's pause or stop action.
            if (id == R.id.play) {
                if (audioService != null) {

                    // The list is handed over before the intent, so TRACK_INDEX refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_SOUNDBOARD_EVENT,
                            ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL_MANUAL_PLAYLIST);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this list, the service moves to the previous track.
                // Otherwise only the local index moves and the rows redraw to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service action when playing this list, otherwise a manual
                // advance of the local index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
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
                String message;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, saving the mode and
                // toasting the new setting.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        boolean retVal = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // Group 6 stores the track and opens progress dialog 3. onPrepareDialog then starts
            // the info task.
            if (item.getGroupId() == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem sourceItem = playlist.getItem(itemIndex);
                    if (sourceItem != null) {
                        sourceItem.type.isLiveStream();
                        // Must be set before showDialog(3), because onPrepareDialog reads it and
                        // removes the dialog if it is null.
                        pendingTrack = sourceItem;
                        showDialog(3); // dialog load track info
                    }
                }
            } else {
                switch (item.getGroupId()) {
                    case 1: // Ringtone
                        if (allowRingtone) {
                            // The write-settings right is checked first; setRingtoneWithPermission
                            // then takes care of storage permission.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemIndex);
                            } else {
                                requestWriteSettingsPermission(1, itemIndex);
                            }
                        }
                        break;
                    case 2: // Notification sound
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemIndex);
                            } else {
                                requestWriteSettingsPermission(2, itemIndex);
                            }
                        }
                        break;
                    case 3: // Alarm sound
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemIndex);
                            } else {
                                requestWriteSettingsPermission(3, itemIndex);
                            }
                        }
                        break;
                    case 4: // Share
                        if (allowShare) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem sourceItem = playlist.getItem(itemIndex);
                                if (sourceItem != null) {
                                    // Builds the share text for the chosen track and opens the
                                    // chooser-free ACTION_SEND with plain text.
                                    String message =
                                            formatTrackDescription(sourceItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                AppNames.getName(this, accentColor));
                                    }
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
                            }
                        }
                        break;
                    // Builds a PendingIntent that plays the track from this playlist once the
                    // download finishes. It carries a nested PendingIntent that reloads
                    // FILE_PLAYLIST through the playlist manager. The download then goes through
                    // the bound cache service, or through a DOWNLOAD intent when the service is
                    // not bound.
                    case 11:    // Download and play
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null
                                    && item2.isCacheable()
                                    && !item2.type.isLiveStream()) {
                                // Two separate RequestCodes.next() values keep the play and load
                                // PendingIntents distinct, because PendingIntents that differ only
                                // in extras and share a request code would be treated as the same.
                                int requestCode = RequestCodes.next();

                                Playlist currentList = playlist;
                                String itemName = item2.title;
                                Intent playIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                                        itemIndex);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                if (currentList != null) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                            currentList.id);
                                }
                                playIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio137677_PlaylistManager.getActionPrefix());
                                if (itemName != null && !itemName.isEmpty()) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE",
                                            itemName);
                                }
                                // The manager's load intent travels with the play intent, so the
                                // service can reload the playlist when it starts.
                                Intent loadIntent = Audio137677_PlaylistManager.createLoadIntent(this,
                                        FILE_PLAYLIST);
                                playIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                // Flags 0 create a new PendingIntent or return the existing one
                                // for an equal intent and request code.
                                final PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the call directly; otherwise the
                                    // same request goes as a start intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item2.uri, false, true,
                                               autoplayIntent);

                                    } else {
                                        Intent intent = new Intent(
                                                "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                                item2.uri);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(ANALYTICS_SOUNDBOARD_EVENT,
                                            ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL_MANUAL_PLAYLIST);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:    // Download
                        // Queues the download without autoplay. Live streams and non-cacheable
                        // items are skipped.
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null
                                    && item2.isCacheable()
                                    && !item2.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item2.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling a download needs the bound cache service; without it the choice
                    // does nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                        break;
                    case 14:    // Play from context menu
                    case 15:
                        playTrack(itemIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(ANALYTICS_SOUNDBOARD_EVENT,
                                ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL_MANUAL_PLAYLIST);
                        break;
                    case 16:    // Pause
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service is playing.
                        if (audioService != null && playlist != null) {
                            boolean canPause =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemIndex);
                            if (canPause) {
                                audioService.playerType = 1;

                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:    // Stop
                        if (audioService != null && playlist != null) {
                            boolean canStop =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemIndex);
                            if (canStop) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18:    // Reset position
                    {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current playing track, the player seeks to 0 and the stored
                            // progress is cleared. For any other track only the stored progress is
                            // cleared, which needs the cache service.
                            boolean canReset =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemIndex);
                            if (canReset) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(itemIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(itemIndex), 0);
                                changed = true;
                            }
                            // The rows redraw only if something was reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                    case 19:    // Delete cached file
                        // Deletes through the bound cache service, or by a DELETE start intent
                        // when it is not bound.
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item2.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                            item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        retVal = super.onContextItemSelected(item);
                }
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any receiver is registered in onStart, which uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the toolbar
        this.setToolbarTitle(R.string.Audio137677_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Defaults to the index from AppNames.getDefaultIndex, which share messages use as an
        // argument to AppNames.getName.
        if (accentColor == -1) {
            this.accentColor =
                    AppNames.getDefaultIndex(this);
        }

        boolean fetchingInfo = false;
        // Restores the track info dialog state, the status text and the refresh flags. The keys
        // must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" is the same string that onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                fetchingInfo = true;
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
                showStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // An intent extra of -1 or a missing extra means no autoplay track.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the running one
        // reports back through PlaylistManagerReceiver.
        if (Audio137677_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start these flags are computed; after recreation they come from the saved
            // state.
            if (savedInstanceState ==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio137677_track_types,
                        R.array.Audio137677_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress only for an expansion, not for a plain load.
            if (Audio137677_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        } else {
            // Expandable tracks are loaded from the saved file. Otherwise the playlist is built in
            // place from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio137677_track_types,
                    R.array.Audio137677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when the track info dialog was showing or a fetch was pending,
                // and otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, computed in long
                // arithmetic.
                loadPlaylistFile((showingTrackInfo || fetchingInfo) ? 0L : 1000L * 60L * 60L * 24L);
            } else {
                // Unlike expandPlaylist, this expander reads the files, titles, descriptions and
                // types arrays itself through withResources.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio137677/playlist_589630_617121_137677";
                expander = expander.withResources(this, R.array.Audio137677_track_files,
                        R.array.Audio137677_track_titles,
                        R.array.Audio137677_track_descriptions,
                        R.array.Audio137677_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContentLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);

        // Prepare to detect screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The rotation is recorded so onPause can tell a rotation from leaving the screen.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the ad.
        final LinearLayout adContentLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    private int displayRotation = -1;
    private PlaylistLoader pendingCacheHolder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Shows the share item as an action only when showShareAction is set, and otherwise removes
     * it. The refresh item is kept only when a refresh is possible, and any progress requested
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Set the correct action bar button icons.
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress request that arrived before the menu item existed, or one
            // restored from the saved state.
            if (progressActive) {
                toggleRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload also receives the inflater and a true flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // Playback stops when the activity is really finishing, not when it is recreated with a
        // retained instance.
        if (audioService != null && !isRetainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);   // This is equivalent to pressing Stop.
            }
        }
        // Cancelling the info task keeps its callback from posting into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll index is saved before expanding, so refreshPlaylistView can restore
                // it when the new list arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_SOUNDBOARD_EVENT,
                        ANALYTICS_ACTION_REFRESH, ANALYTICS_LABEL_MANUAL_PLAYLIST);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String message = "";
                // Uses the service's now-playing text unless it is empty or the no_track
                // placeholder, plus the current item's uri if it is shareable.
                if (audioService != null && audioService.isActive()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0
                            && !description.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, description);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no active service, the playlist's current track is described instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = formatTrackDescription(currentItem);
                }
                // An empty message falls back to naming the app via AppNames.getName with the
                // accent color index.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);   // This is equivalent to pressing Stop.
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen pauses without a rotation change. A changed rotation
        // counts as a configuration change and playback continues.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Detect screen rotation.
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // displayRotation was recorded in onCreate, so it holds the rotation this
                    // instance was created with.
                    if (displayRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);   // This is equivalent to pressing Stop.
                    }
                }
            }
        }

        // Leaving the screen stores the scroll index for the next refresh.
        saveListIndex();
        // Cleared here so a retained-instance mark from one configuration change does not carry
        // into a later real exit.
        isRetainingInstance = false;
    }

    /**
     * Called each time a dialog is shown.
     * onCreateDialog is called only the first time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the stored track info; dialog 3 starts the fetch that will later fill it.
        switch (id) {
            case 2: // dialog.TRACK_INFO:
                // Each section's heading, divider and text are shown only when its text is
                // non-empty, and set to GONE otherwise, because the view is reused between tracks.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast!= null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading!= null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an earlier scrollTo would be clamped to the old height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // dialog.GET_TRACK_INFO:
                // With no pending track, for example when it was not restored, the progress dialog
                // is removed right away.
                if (pendingTrack != null) {
                    final AudioItem trackItem = pendingTrack;
                    // Live streams are queried with StreamInfoTask2 unless their url last failed.
                    // Other tracks are read as assets or through StreamInfoTask.
                    if (trackItem.type.isLiveStream()) {
                        // A url that last failed with -1 or -3 goes straight to showTrackInfo with
                        // TrackInfo2.empty(), which shows only the title.
                        if (isDifferentFromLastBadHtml(trackItem.uri)) {
                            pendingTrack = trackItem;
                            StreamInfoTask2.DownloadListener receiver =
                                    new StreamInfoTask2.DownloadListener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo2 info) {
                                            showTrackInfo(trackItem, info);
                                        }

                                        @Override
                                        public void onError(String url, int errorCode) {
                                            // Only -3 and -1 keep the url, so that stream is not queried again.
                                            if (errorCode == -3 || errorCode == -1) {
                                                lastBadHtml = url;
                                            }
                                        }
                                    };
                            // Kept in currentTask so the progress dialog's cancel and onDestroy
                            // can stop it.
                            currentTask = new StreamInfoTask2(receiver);
                            currentTask.execute(new String[] { trackItem.uri });
                        } else {
                            // Show error
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        // Audio137677TrackInfoListener receives the result for both the asset task
                        // and the stream task.
                        pendingTrack = trackItem;
                        TrackInfoListener receiverForAsset =
                                new Audio137677TrackInfoListener(this, trackItem);
                        final AssetFileDescriptor fd;
                        if (trackItem.isAsset()) {
                            currentTask = new AssetInfoTask(
                                    receiverForAsset);
                            try {
                                String fullPath = trackItem.uri;
                                // A non-empty playlist folder is put in front of the uri; for
                                // example, folder "sounds" and uri "boom.mp3" open
                                // "sounds/boom.mp3".
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    fullPath = playlist.folder + "/" + fullPath;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed in the package.
                                fd = getAssets().openFd(fullPath);
                                currentTask.execute(new AssetFileDescriptor[] { fd });
                            } catch(IOException ioException) {
                                ioException.printStackTrace();
                                // On failure the fetch state is cleared and the progress dialog
                                // removed, so the screen is not left waiting.
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);    // Getting track info
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read by uri through StreamInfoTask.
                            currentTask = new StreamInfoTask(
                                    receiverForAsset);
                            currentTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);    // Getting track info
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2: // TRACK_INFO
                // The view is inflated once per dialog instance and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Clearing the flag keeps the dialog from being refilled
                                        // or reported as showing after it closes.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // GET_TRACK_INFO
                // Indeterminate progress dialog shown while track info is fetched.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog. The dialog is removed
                        // only when a task exists.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3); // Getting track info
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode, with OFF as the default.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager's status. An EXPANDED status expands again,
        // and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio137677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 fits in an int and widens to the long
                // parameter.
                loadPlaylistFile(1000 * 60 * 60 * 24);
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
        // Android calls this during a configuration change. The flag tells onDestroy and
        // onUserLeaveHint to leave playback running.
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is stored only if a fetch is running, and onCreate treats its presence
        // as a fetch to resume.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view while the dialog shows; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with the START action and player type 1, unless a bind is
        // already done or requested.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the soundboard player service
            serviceBindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once, because the null checks skip any that already exist.
        // onStop unregisters each one and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio137677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // A running cache task is cancelled so it does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // The cached views are dropped so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is closed, and no pending request carries over.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing Home or otherwise leaving the app stops playback, except during a configuration
        // change.
        if (audioService != null && !isRetainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);   // This is equivalent to pressing Stop.
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows so each row's play indicator updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the seek bar and the time label from the broadcast's SEEK_POSITION
                // extra, which defaults to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {

                    int currentSeekPosition = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(
                                TimeFormatter.format(currentSeekPosition));
                    }
                }
                return;
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;

            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Errors from the service appear in the track title view through showStatusText,
                // which also stores the text for recreation.
                String text = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatusText(text);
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

    /**
     * Handles the playlist manager's results. A load or expansion replaces the playlist, reapplies
     * the repeat and shuffle modes, syncs the service and redraws the list; a failed load starts
     * an expansion; an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A service without a playlist counts as playing this list.
                final boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in the static slot read here.
                Playlist loadedPlaylist = Audio137677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the service if necessary.
                    syncServicePlaylist(playlist);
                    // Redraws the list with the new playlist and runs any pending autoplay.
                    refreshPlaylistView();
                    // The loaded list is written back to FILE_PLAYLIST.
                    savePlaylistFile();
                    // If the service was playing this list or had none, it receives the new
                    // instance.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If there is no usable file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio137677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the service if necessary.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Refresh progress ends only when an expansion finishes or fails.
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the status string is not a constant name.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
