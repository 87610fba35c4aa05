/*
 * Shows a soundboard screen: a RecyclerView of tracks whose Playlist is either built directly from
 * four resource arrays or loaded, expanded and saved by Audio141653_PlaylistManager, with results
 * coming back as local broadcasts. Playback goes through AudioService, which onStart binds to and
 * onStop unbinds, and the fields audioService and playlist are the state most methods share and
 * check for null. Tapping a row or a transport button sends intents to that service. The row
 * context menu sets a track as ringtone, notification or alarm sound through a two-stage
 * permission flow that carries pendingType and pendingIndex across dialogs, and also handles
 * sharing, downloading and cache actions. A track-info flow uses managed dialogs 2 and 3 plus
 * background tasks, with its text kept in fields that survive recreation.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on buttons both end up in playTrack, onClick or
 * onContextItemSelected on this instance.
 */
public class Audio141653 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every playback path checks it for null and returns or falls back when the service
     * is not connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Can be null. Several context-menu actions handle that by starting AudioCacheService with an
     * explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running reconciliation is not allowed to outlive the
     * visible screen.
     */
    private Audio141653.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for dialog 2. onSaveInstanceState writes them and
     * onCreate reads them back, so an open info dialog can be rebuilt with the same content and
     * scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose info request failed with one of the two error codes
     * kept by the onError listener. It is volatile so a write made from a task callback is visible
     * to the reads in isNewHtml.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance during a configuration change and
     * reset in onPause. onDestroy and onUserLeaveHint stop playback only while it is false, which
     * keeps a rotation from stopping the sound.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the animation and onStop clears the flag.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showing_track_info;
    private Playlist playlist;
    private PlaylistLoader cacheStatusHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    private String statusText;
    /**
     * -1 means not chosen yet. onCreate replaces it with AppNames' default index, which the share
     * text uses as a fallback.
     */
    int appNameId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm, as mapped in saveTrackWithPermission)
     * and row index of a request that is waiting on a permission dialog or on the system settings
     * screen. -1 means nothing is pending. Every outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new repeat-mode message replaces the text of the same Toast
     * instead of building another one each time.
     */
    private Toast toast = null;
    private int unsetValue = ~(1 << 29), unsetValueAlt = ~(1 << 29);
    /**
     * serviceStartRequested blocks onStart from issuing a second bindService while the first bind
     * is still connecting. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. It is used
     * to move dialog work out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Row to play taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by refreshList or by onServiceConnected, whichever finds both playlist
     * and service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles playlists when the service connects. If the service already holds the same
     * non-empty playlist, this screen adopts the service's copy so the rows show live state. If
     * the service holds nothing or an empty list, it is given ours. If it holds a different
     * non-empty playlist, neither side changes. Any pending auto-play is then started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service.
            // The result can still be null, which the check below guards against before the
            // playlist is touched.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Swaps in the service's own instance so later index and state changes
                        // made by the service are what the adapter shows.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over the generic auto-play flag. The early return
                // keeps track 0 from also being started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so code
            // that checks it for null may still reach a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file "audio_cache.dat" first, then calls
     * mergeAndDelete with this screen's own cache file name. On disconnect the bound flag and
     * cacheStatusHandle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio141653_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusHandle = null;
        }
    };

    // Toggles the visibility of the current time text each time it fires.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The visibility is set from the old flag before the flip. On the first run
                // timeVisible is false, so the view turns INVISIBLE and the flag becomes true, and
                // the next run shows it again.
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is passed to the bar as is, and the label
                    // shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself with a 1000 ms delay only while the service
                    // reports playing, so the loop ends by itself after a pause or stop and needs
                    // a new post to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio141653.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and
     * with what the audio service is doing. It returns a Boolean that is true when any record was
     * changed, and onPostExecute then redraws the rows. The activity field must be assigned before
     * execute, because doInBackground reads it with no null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio141653 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean found = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per run, so every row in one pass is judged against
                // the same Wi-Fi and connectivity values.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service is on another playlist, current becomes AudioItem.empty(),
                    // so isSameAs below is matched against that empty item rather than a real
                    // track.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    found = false;
                    // The isCancelled() test in the loop condition lets cancel(true) from onStop
                    // end the pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isActive = item.isSameAs(current);
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                // A saved record keeps its flag only when Wi-Fi is up and the file
                                // exists. Otherwise the flag is cleared and the pass counts as a
                                // change.
                                boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemSaved(fromUri, false);
                                    found = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemSaved(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                found = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records are queued again only when a connection exists, and
                            // only for remote items that are not live streams.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isActive)) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                found = true;
                            }
                        }
                        // The rest of the loop body runs only for the one row the service is on,
                        // and copies the service state into that row's record.
                        if (!isCurrent || !isActive) continue;
                        // A playing service maps to STREAMING or PLAYING depending on isStreaming,
                        // and a paused one maps to PAUSED. Any other service state leaves the
                        // record as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                found = true;
                            } else {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                found = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            found = true;
                        }
                    }
                } else {
                    // Without an audio service only file existence is reconciled. The continue
                    // statements skip rows that need no change, so found is set only when a record
                    // was rewritten.
                    int count = activity.playlist.size();
                    found = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    continue;
                                }
                                activity.cacheService.setItemSaved(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemSaved(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            found = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }
            return new Boolean(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean found = (Boolean) result;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && found && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text as "title (artist, album, year)", dropping empty parts, and appends
     * the URI for remote items. For example, title "Horn" with artist "Crew" and album "Pack" on a
     * local item gives "Horn (Crew, Pack)". With no title the URI is used alone, and a null item
     * gives an empty argument. The result is always wrapped in R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String itemAsString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsValid = artist != null && artist.length() > 0;
                boolean albumIsValid = album != null && album.length() > 0;
                boolean yearIsValid = year != null && year.length() > 0;
                if (artistIsValid || albumIsValid || yearIsValid) {
                    title += " (";
                    if (artistIsValid) {
                        title += artist;
                        if (albumIsValid) title += ", " + album;
                        if (yearIsValid) title += ", " + year;
                    } else if (albumIsValid) {
                        title += album;
                        if (yearIsValid) title += ", " + year;
                    } else if (yearIsValid) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemAsString = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemAsString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemAsString);
    }

    /**
     * First step of setting a sound once write-settings access is in place. It records the
     * request, then checks WRITE_EXTERNAL_STORAGE. If that is missing, it asks through a rationale
     * dialog or directly, using the sound type as the request code so onRequestPermissionsResult
     * can map the answer back. If it is granted, the sound is set at once.
     */
    private void saveTrackWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingType equals the type passed in, so the request
                                        // code again identifies the sound type.
                                        ActivityCompat.requestPermissions(Audio141653.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending request, so
                                        // a later permission result cannot act on an old row.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type values other than 1, 2 and 3 do nothing here but still clear the pending state
            // below.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from "Audio141653_playlist.json",
     * passing checkDelay as the maximum acceptable age in milliseconds. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long checkDelay) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.LOAD", null,
                this, Audio141653_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141653_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", checkDelay);
        startService(intent);
    }

    /**
     * Callback target for stream info tasks. The task and item references are cleared right away
     * so onSaveInstanceState no longer saves a finished request. The dialog work is posted to the
     * handler, which removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem theItem = item;
            final TrackInfo2 theInfo = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String info_string = "";
                    // Without real info only the item title is shown. With info, the song title is
                    // added under two line separators and the listener and bitrate lines are built
                    // into one block.
                    if (theInfo == null || theInfo == TrackInfo2.empty()) {
                        trackInfoTitle = theItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = theInfo.getSongTitle().length() > 0 ?
                                theItem.title + lineSeparator + lineSeparator + theInfo.getSongTitle() :
                                theItem.title;
                        // A non-zero status picks the online string, and zero picks the offline
                        // string.
                        info_string = getString((theInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, theInfo.currentListeners,
                                        theInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, theInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, theInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, theInfo.bitrate);
                    }
                    trackInfoShoutcast = info_string;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showing_track_info = true;
                    showDialog(2);
                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for a missing cache service or a null or empty name before building a File, so
     * getFilePath is only called with a usable name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the service and the playlist, then stores the enum name under
     * "REPEAT_MODE", which getRepeatMode reads back with valueOf. The menu callers pass a null
     * message to skip the toast, and the button handler passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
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
     * The same listener receives both OK and Cancel and tells them apart by the which argument.
     * Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null URL counts as not new. Any other URL is new unless it equals the last failed one.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The text is kept in statusText for saving, and the view lookup is cached. playTrack and
     * onStop null the cached view so the next call looks it up again after the layout may have
     * changed.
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

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Second permission path, used when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes the flow from pendingType and pendingIndex.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches ours, the index work is skipped and only the
                // playback position is copied. Otherwise the update goes ahead only if the new
                // playlist counts as the same as the service's.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list by equality and
                    // then by URI. For example, a track that moved from row 2 to row 4 in the
                    // reloaded list gives indexOf 4, which is then set as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback position over, so replacing the playlist does not
                // restart the current track.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The parameter shadows the autoPlayTrack field. The playlist index is set before the null
     * checks, so it changes even when the method returns early. The item is looked up through the
     * adapter, and the play intent carries the index. If the service is not bound, the same intent
     * is also used to bind.
     */
    private void playTrack(int autoPlayTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(autoPlayTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(autoPlayTrack) : null;
        if (currentItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", autoPlayTrack);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must be
     * valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows a toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == type) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An
     * expander-built playlist carrying the id, modes and class name is registered as the manager's
     * current playlist before the service is started. The intent asks for a save after expanding.
     * The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
     * ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio141653_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio141653/playlist_589630_617121_141653";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio141653_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio141653_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio141653_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio141653_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio141653_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141653_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and later calls only swap its playlist. The scroll
     * position saved by saveListPosition is then restored. Auto-play is tried only when both
     * playlist and service exist. If the service is not connected yet, onServiceConnected handles
     * a pending autoPlayTrack.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio141653));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        int scrollPosition = 0;
        if (preferences != null) {
            scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            // Precedence is isStopped() || (isPaused() && !matches). Auto-play fires while the
            // service is stopped, or while it is paused on a different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(autoPlayTrack);
            }
            // The index is cleared even when the service was busy on this same playlist, so an
            // auto-play request that could not run is dropped rather than retried.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * Reads the mode stored by setRepeatMode and defaults to OFF when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored string is not a RepeatMode name. The playlist
     * and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            String repeatString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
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
     * Stores the first fully visible row under "listIndex" in this activity's own preferences, for
     * refreshList to restore. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, for example with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == -1) {
            scrollPosition = 0;
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                editor.commit();
            }
        }
    }

    /**
     * AudioServiceReceiver ignores broadcasts when this is false, and prev and next go through the
     * service only when it is true.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for this access and it counts as granted. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService("phone");
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, its action view is expanded. Without it, showProgress is set so
     * onCreateOptionsMenu starts the animation once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean valid = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            valid = false;
        }
        showProgress = !valid;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    /**
     * Registers the current playlist with the manager, then starts the SAVE action for the same
     * JSON file that loadPlaylist reads. onStop and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.SAVE", null,
                this, Audio141653_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141653_playlist.json");
        Audio141653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that no longer exists, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141653");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row index. onContextItemSelected decodes both. Invalid rows get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141653_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. With access now granted, the stored
        // request goes on to saveTrackWithPermission, which may still ask for storage permission.
        // Without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveTrackWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands our playlist to the service and starts the play action at the current index, or 0
     * with no playlist. Pause and stop only send their actions. Prev and next go through the
     * service when it is on this playlist, and otherwise move the local index and redraw the rows.
     * The repeat indicator cycles the mode with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio141653");
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
            // announced by setRepeatMode.
            switch (repeatMode) {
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

    /**
     * The group id selects the action and the item id is the playlist row. An item id of -1 goes
     * to the superclass. Groups 11 and 14/15 break out to log a play event, and the other handled
     * groups return true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem == -1) return super.onContextItemSelected(item);
        int id = item.getGroupId();
        // Group 6 only stores the row and shows progress dialog 3. onPrepareDialog for that dialog
        // starts the actual info fetch.
        if (id == 6) {
            if (playlist != null) {
                AudioItem info_item = playlist.getItem(selectedItem);
                if (info_item != null) {
                    info_item.type.isLiveStream();
                    trackInfoItem = info_item;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent sendIntent = null;
        switch (id) {
            // Groups 1 to 3 run through two stages: write-settings access first, through the
            // settings screen if needed, and then storage permission inside
            // saveTrackWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, selectedItem);
                    } else {
                        requestSettingsPermission(1, selectedItem);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, selectedItem);
                    } else {
                        requestSettingsPermission(2, selectedItem);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, selectedItem);
                    } else {
                        requestSettingsPermission(3, selectedItem);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(selectedItem);
                        if (currentItem != null) {
                            String textToShare = formatNowPlaying(currentItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;
            // Download-then-play for remote, non-live items. A PendingIntent that plays the row
            // through AudioService, carrying the playlist id, the manager's action prefix and the
            // title, is handed to the cache download. A nested PendingIntent to reload the
            // playlist file travels with it.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(selectedItem);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent distinct. With flags 0 and
                        // a matching code and intent, the system would return an existing
                        // PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedItem);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio141653_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent load_intent = Audio141653_PlaylistManager.createLoadIntent(this,
                                "Audio141653_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent action_intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", currentItem.uri);
                            action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(action_intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Queues a background download without autoplay. Only remote items that are not
                // live streams are accepted.
                if (playlist != null) {
                    AudioItem item12 = playlist.getItem(selectedItem);
                    if (item12 != null && item12.isRemote() && !item12.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item12.uri);
                            return true;
                        }
                        Intent action_intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item12.uri);
                        action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        startService(action_intent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item13 = playlist.getItem(selectedItem);
                    if (item13 != null) {
                        cacheService.cancelDownload(item13.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(selectedItem);
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist. Any other row is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent_pause =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent_pause);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent_stop =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent_stop);
                    return true;
                }
                return true;
            case 18:
                // Restart: for the current track the service seeks to 0 and the cached progress is
                // zeroed. For other rows only the cached progress is reset, which needs the cache
                // service. The rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item19 = playlist.getItem(selectedItem);
                    if (item19 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item19.uri);
                            return true;
                        }
                        Intent action_intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        action_intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item19.uri);
                        startService(action_intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141653");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first, and the view lookups below depend on the layout it
        // installs through setContentView.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio141653_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        boolean refresh = false;
        // Restores the track-info and menu state saved by onSaveInstanceState. refresh records
        // whether a dialog was showing or an info fetch was in progress.
        if (savedInstanceState != null) {
            showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            refresh = showing_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            refresh |= trackInfoItem != null;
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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and a
        // fixed one is built straight from the four resource arrays. When the manager is busy, its
        // result arrives later by broadcast, so only the flags and the animation are set up.
        if (!Audio141653_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio141653_track_types,
                    R.array.Audio141653_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes 86400000 ms (24 hours) as the allowed age. A restore with a
                // dialog showing or a fetch pending passes 0.
                loadPlaylist(!showing_track_info && !refresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141653/playlist_589630_617121_141653";
                Playlist.PlaylistExpander expanded = expander.withResources(this,
                        R.array.Audio141653_track_files,
                        R.array.Audio141653_track_titles,
                        R.array.Audio141653_track_descriptions,
                        R.array.Audio141653_track_types);
                expanded.source = Playlist.PlaylistSource.MANUAL;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio141653_track_types,
                        R.array.Audio141653_track_files);
            }
            if (Audio141653_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view, and its inflated layout is kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog. Cancelling dialog 3 stops the
     * running task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showing_track_info = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showing_track_info = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
        // The share item is either forced into the toolbar with an icon or removed entirely.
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
        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is really finishing. During a configuration change
        // activityRetained is true, so the sound keeps playing.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices fall through to the superclass when there is no playlist. Refresh saves the
     * scroll position before expanding, so refreshList can restore it afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio141653");
                ok = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            case R.id.share: {
                String textToShare = "";
                // Prefers the service's now-playing text, skipping it when empty or equal to the
                // no-track string, and appends the URI of a remote current item. Without an active
                // service it formats the playlist's current item. The app name is the last
                // fallback.
                if (audioService != null && audioService.isActive()) {
                    String itemAsString = audioService.getNowPlayingText();
                    if (itemAsString != null && itemAsString.length() > 0 &&
                            !itemAsString.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, itemAsString);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = formatNowPlaying(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                ok = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                ok = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                ok = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent_stop =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent_stop);
                }
                ok = true;
                break;
            default:
                ok = false;
                break;
        }
        if (!ok) {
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
        if (audioService != null) {
            // Stops playback when the screen pauses with the same rotation it was created with,
            // which treats the pause as leaving rather than rotating. For example, created at
            // rotation 0 and paused at 0 stops the sound, while paused at 1 does not.
            if (audioService.isPlaying()) {
                Display display =
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListPosition();
        // Reset here so only a retain call made after this pause can mark the coming onDestroy as
        // a configuration change.
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info dialog is flagged as showing and its view has been
            // inflated.
            if (!showing_track_info || trackInfoView == null) return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            // Artist, album, year, the stream block and the description each follow the same rule:
            // a non-empty value shows its heading, divider and text, while null or empty sets all
            // three to GONE.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the scroll view has laid out
                        // the new text. Scrolling before layout would have no content height to
                        // move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for trackInfoItem. Live streams use StreamInfoTask2
            // unless the URL failed before, in which case empty info is shown at once. Assets are
            // read through a file descriptor, and other items use StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String album = (info != null) ? info.album : null;
                        final String year = (info != null) ? info.year : null;
                        removeDialog(3);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showing_track_info = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Builds the asset path from the playlist folder. For example, folder
                        // "sfx" and uri "horn.mp3" open "sfx/horn.mp3", while a null or empty
                        // folder opens the URI alone.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // The removal is posted so it runs after onPrepareDialog returns.
                            // Dialog 2 is then shown with the item's own title and description.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to query, the progress dialog is removed on the next handler turn
            // instead of staying open.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode. OFF and any unlisted mode
        // map to repeat_mode_off.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem1 = repeatMenu.findItem(repeatModeResourceId);
                if (repeatMenuItem1 != null) {
                    repeatMenuItem1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the sound type set by saveTrackWithPermission. On a grant the sound
        // is set for pendingIndex. The pending state is cleared afterwards whether the permission
        // was granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with a 24-hour age limit. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio141653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showing_track_info);
        // The scroll offset is read from the live scroll view only while the dialog is up.
        // Otherwise the last stored trackInfoScrollY is not written at all.
        if (showing_track_info && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with a START action and player-type extra. The guard prevents
        // a second bind while one is connecting. The result arrives in audioConnection.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if not already
        // present, mirroring the unregister and null in onStop so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneBroadcastFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            ringtoneBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            ringtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneBroadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistBroadcastFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistBroadcastFilter.addAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.ERROR");
            playlistBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistBroadcastFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist only when the manager is not already saving or expanding.
        // It then cancels the sync task, unbinds and unregisters. The cached views are dropped so
        // they are looked up again on the next start.
        if (playlistExpandable && !Audio141653_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int darkSwatch) {
        // A swatch of -1 is ignored and the previous color is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            // Stops playback when the user leaves the screen, unless a configuration change is
            // retaining the activity.
            if (!activityRetained && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, give it
     * the stored repeat and shuffle modes, sync it to the service and redraw the list. LOADED also
     * saves it, and EXPANDED stops the animation. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares the service with the
                // previous playlist. A service with no playlist also counts as a match.
                boolean samePlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio141653_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio141653_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_message = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status_message == null) return;
                // valueOf throws IllegalArgumentException on a status string that is not a
                // PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by stopping the
                // refresh animation.
                PlaylistStatus status = PlaylistStatus.valueOf(status_message);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not move this seek bar or status text.
            if (!isPlayingThisPlaylist()) return;
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily because onStop nulls it. A missing SEEK_POSITION
                // extra reads as 0 and shows "0:00" after formatting.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title text through setStatusText and
                // is kept for saving across recreation.
                String error = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }
}
