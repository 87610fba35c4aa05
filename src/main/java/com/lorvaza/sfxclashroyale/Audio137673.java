/*
 * Shows one fixed collection of audio tracks as a list and drives playback through a bound audio
 * service, a cache service for downloads, a playlist manager service and a ringtone service.
 * onCreate either builds the playlist straight from resource arrays or asks the manager to load a
 * saved playlist file. The manager answers with local broadcasts, and PlaylistManagerReceiver
 * turns each answer into the playlist field, an adapter refresh and a hand-over to the audio
 * service. onStart binds the audio service and registers three local receivers, and onStop saves
 * the playlist, unbinds and unregisters them again. List taps, buttons and context-menu entries
 * become intents or direct calls on the services. Setting a ringtone passes through a
 * WRITE_SETTINGS gate and a storage-permission gate, with pendingGroupId and pendingItemId
 * carrying the request across dialogs and result callbacks.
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

// Soundboard activity listing the tracks of this collection
public class Audio137673 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Index passed to AppNames to name the app in share text when no track can be described; -1
     * means unset, and onCreate replaces it with AppNames.getDefaultIndex.
     */
    int appNameId = -1;

    /**
     * Load, save and expand requests to the playlist manager all pass this same name, so a
     * playlist saved after expansion is the one a later load finds.
     */
    private static final String PLAYLIST_FILENAME = "Audio137673_playlist.json";

    // collection the playlist belongs to
    private static final String COLLECTION_LOCATION = "Audio137673";
    /**
     * Joined with COLLECTION_LOCATION as "location/id" to form the playlist id, in the same way in
     * both onCreate and expandPlaylist, so playlists built by either path carry an identical id.
     */
    private static final String COLLECTION_ID = "playlist_589630_617121_137673";

    /**
     * Ids for the legacy showDialog mechanism: preparing DIALOG_WAIT_TRACK_INFO starts the
     * metadata fetch, and DIALOG_TRACK_INFO shows the result once showTrackInfo has filled in the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult;
     * storage-permission requests use the context-menu group ids 1 to 3 instead, on the separate
     * permission-result channel.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Key in this activity's own preferences (getPreferences) holding the first fully visible list
     * row; saveListIndex writes it and refreshAdapter scrolls back to it.
     */
    private static final String PREFS_LIST_INDEX_KEY = "listIndex";

    private static boolean liveStreamsAllowed = true;

    // stuff saved in saved instance state or retained instance state
    private int pendingGroupId = -1;
    /**
     * Together with pendingGroupId above, holds the ringtone type (1 ringtone, 2 notification, 3
     * alarm) and track index while a permission dialog or settings screen is open; -1 in both
     * means nothing pending, and every decline or cancel path resets both.
     */
    private int pendingItemId = -1;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved in instance state, it
     * gates filling the dialog in onPrepareDialog and makes onCreate load the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description scroll view, captured in onSaveInstanceState only while the
     * dialog shows and reapplied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; showTrackInfo sets title, listener details and
     * description and clears artist, album and year, and onPrepareDialog hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated anew on each onCreateDialog(DIALOG_TRACK_INFO); onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it to
     * decide whether to stop playback; -1 until recorded.
     */
    private int initialRotation = -1;

    // fields that need saved or retained by the system
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info was asked for, set before the wait dialog shows and
     * consumed when it is prepared; infoTask is the fetch in progress, cancelled by the wait
     * dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a track address by isNewBadHtml; saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while set, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * The list shown by the adapter; replaced by manager broadcasts, and by the service's own
     * playlist object when the service is already playing this collection on connect.
     */
    private Playlist playlist;
    /**
     * Whether the track resources can be expanded; when true the refresh action is shown, the
     * playlist goes through the manager's load, save and expand requests, and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    // these controls can be persisted in saved instant states
    private int toolbarColor;
    /**
     * Last status or error text put into the track title view; saved in instance state and shown
     * again in onCreate.
     */
    private String statusText;

    /**
     * Cached lookup; set to null in onStop and playTrack so setStatusText finds the view again
     * with findViewById.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int unsetMarker = -536870913;
    private int unsetScrollMarker = -536870913;

    // flags to indicate the state of the "refresh" effect
    private boolean refreshNeeded; // true if refresh action needs to be added to action bar
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then starts the progress on the refresh item. Saved in instance state so an expansion in
     * flight keeps its spinner across recreation.
     */
    private boolean refreshProgressActive; // true if the progress must be started once the action is in the action bar
    /**
     * Taken from the binder when the connection is made and set to null in onDestroy; most actions
     * check it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * When null, cache actions fall back to sending action intents to AudioCacheService through
     * startService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // which context menu entries are offered
    private boolean ringtoneEnabled = true;
    /**
     * These flags pick which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs hasPhoneService to return
     * true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false; // set to true to allow sharing of songs
    private boolean showShareAction = false; // set to true to show share as standard icon

    /**
     * Replaced from PodcastPreferences in every onStart, so preference changes made elsewhere are
     * picked up on return.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toast used for transient status messages
    private Toast toast = null;

    /**
     * Phase for the blinker: each tick applies the current value to the status view's visibility
     * and then flips it.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created while the activity is constructed, so posts from showTrackInfo and the error paths
     * run on that thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh action from the options menu; null before the menu exists or when refresh is
     * removed, in which case updateRefreshState only raises refreshProgressActive.
     */
    private MenuItem refreshItem;
    /**
     * saveListIndex reads the first fully visible row from layoutManager, and refreshAdapter
     * scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When set and no explicit track is waiting, track 0 plays as soon as both the playlist and
     * the service are present; it is cleared after one use and reset to false in onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; consumed by
     * whichever of the service connection or refreshAdapter first sees both playlist and service.
     */
    private int autoPlayTrack = -1;

	/*
		Audio Service handling
	*/
    // when the activity binds, it allows us to call the media service
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding twice before the connection callback arrives; onStop resets it
     * together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * On connect, reconciles the service's playlist with ours: an empty service takes ours, a
     * service on the same collection keeps its own list, which then replaces ours, and a service
     * on another collection is left alone. Any pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; if get() yields null,
            // the null check below skips all playlist handling.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // see if we deferred track selection until service connected
            if ((playlist != null) && (audioService != null)) {
                // see if the service has a playlist currently
                Playlist servicePlaylist = audioService.getPlaylist();

                // if null, then either the service hasn't been started, or no audio playing
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // service has no playlist so lets give it ours
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist in this activity also sets playerType to 1 and
                    // turns auto-play off.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    /*
						service already has a playlist active, and it's for the same
						collection as ours, we can resume with that playlist
					*/
                    playlist = servicePlaylist;
                    // Adopting the service's list keeps its current index and position, and the
                    // adapter switches to that same object so rows show the playing track.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // update list view
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared,
                // and the return stops track 0 from also being started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    autoPlayPending = false;
                    playTrack(0);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    /**
     * On connect, selectCache picks "audio_cache.dat" before mergeAndDelete is called with the
     * collection's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "audio_cache.dat";
            audioCacheService.selectCache(cacheFileName);
            audioCacheService.mergeAndDelete("Audio137673_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection also drops the playlist loader reference.
            playlistLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // toggles the visibility of the time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the time text between visible and invisible; ticks are skipped
            // until statusView has been looked up.
            if (statusView != null) {
                statusView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // control widgets
    private TextView statusView;

    /**
     * Reads the position from the service, puts it on the seek bar and time text, and reposts
     * itself every 1000 ms while the service plays. It stops rescheduling once playback stops or
     * seekBar is null, so it has to be posted again when playback restarts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the time text then shows "0:00"
                // instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (statusView == null)
                        statusView = (TextView) findViewById(R.id.time_current);
                    if (statusView != null)
                        statusView.setText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    if (statusView == null)
                        statusView = (TextView) findViewById(R.id.time_current);
                    if (statusView != null)
                        statusView.setText("0:00");
                }

                // if still playing, update again in 1 second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for one track, for example title "T", no album, artist "A", year "Y" gives
     * "T (A, Y)", plus " " and the address for remote items. A track without a title uses its
     * address alone, and a null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            // With no title only the address is used, and the remote suffix below is not added, so
            // the address never appears twice.
            if ((title == null) || (title.length() == 0)) {
                if ((item.uri != null) && (item.uri.length() > 0))
                    what = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parts are listed album, artist, year, joined by ", " and wrapped in parentheses;
                // a title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    what = title + " (";
                    if (hasAlbum) {
                        what += album;
                        if (hasArtist)
                            what += ", " + artist;
                        if (hasYear)
                            what += ", " + year;
                    } else if (hasArtist) {
                        what += artist;
                        if (hasYear)
                            what += ", " + year;
                    } else if (hasYear)
                        what += year;
                    what += ")";
                } else
                    what = title;

                if (item.isRemote()) {
                    // append the address of the item
                    if (what.length() > 0)
                        what += " ";
                    what += item.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, what);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE: if granted, maps type 1, 2 or 3 to
     * a RingtoneManager type and sets it at once; if not, asks for the permission with the type as
     * request code so onRequestPermissionsResult can tell which sound was meant.
     */
    private void setRingtoneWithPermission(int type, int itemId) {
        pendingGroupId = type;
        pendingItemId = itemId;

        // get write external storage permission for 6.0 and above
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first; OK requests
            // the permission, and the negative button, any other button or a cancel clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain what permission is needed for if the user asks
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio137673.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission already available
            switch (type) {
                // Type numbers equal the MENU_GROUP constants: 1 ringtone, 2 notification, 3
                // alarm; any other value does nothing but still clears the pending pair.
                case 1: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after immediate handling so a later onActivityResult does not repeat the
            // request.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the audio service, keeping the
     * track the service is on selected.
     *
     * @param newPlaylist The playlist to attach.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service after copying over the service's selection and playback
        // position. If the service holds a list that doesn't match the current field and isn't the
        // same base as newPlaylist, it returns and the service keeps its list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // select track that is playing (or selected for resume)
                // from the service playlist in the adapter playlist
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // it's the same base playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at it is the one the service
                    // reports as current; otherwise the new list is searched by item, then by
                    // address. Example: service index 4 but its current item sits at 6 in the new
                    // list, so 6 is chosen.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // look the current item up by itself, then by its address
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null) {
                            currentIndex = newPlaylist.indexOf(streamItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(streamItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // A -1 or out-of-range index leaves newPlaylist's own selection unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The position is copied whenever the service already had a playlist, whether or
                // not the selection was carried over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            // give new playlist to service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded list replaces the field, keeps the
     * repeat and shuffle modes, goes to the service and the adapter. A failed load
     * (PLAYLIST_NOT_LOADED) starts an expansion from resources, and ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachService = false;

            if ("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the field is replaced: the service gets
                // the new list when it has none or is on this collection.
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                    attachService = true;

                // preserve repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the playlist field changes, because the getters may
                // consult it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // retrieve the loaded playlist from the manager
                Playlist loaded = Audio137673_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the field, adapter, service and saved file untouched.
                if (loaded != null) {
                    playlist = loaded;

                    // restore repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attach the playlist to the audio service if possible
                    attachPlaylistToService(playlist);

                    // refresh display
                    refreshAdapter();

                    // update the saved file
                    savePlaylist();

                    // Sets the list on the service again when the flag allows it, so it reaches
                    // the service even where attachPlaylistToService returned early.
                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding the playlist from the resources
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the playlist expanded ok
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                    attachService = true;

                // preserve repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // retrieve the expanded playlist from the manager
                Playlist loaded = Audio137673_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case, no save is requested here, because expandPlaylist asks
                // the manager to save after expanding.
                if (loaded != null) {
                    playlist = loaded;

                    // restore repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attach the playlist to the audio service if possible
                    attachPlaylistToService(playlist);

                    // refresh display
                    refreshAdapter();

                    // Same hand-over as for a loaded list.
                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // stop spinner
                stopRefreshProgress();
            } else if ("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name outside the enum. Only an expansion error
                // stops the spinner, so load and save errors leave the display as is.
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Acts only while this collection is the service's playlist: state changes redraw all rows,
     * position changes update the seek bar and time text, and errors show their message through
     * setStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only do anything if our playlist is playing
            if (!isPlayingPlaylist())
                return;

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int player = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // update list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn so each row's play state follows the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (statusView == null)
                        statusView = (TextView) findViewById(R.id.time_current);
                    if (statusView != null)
                        statusView.setText(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not used
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                // not used
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the message, so it survives recreation through
                // statusText.
                String msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (msg != null)
                    setStatusText(msg);
            }
        }
    }

    // fills in the track info fields and shows the track info dialog
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing these first makes the wait dialog's cancel handler, which tests infoTask, do
        // nothing once a result has arrived; the dialog work is posted to handler so it runs on
        // the UI thread whichever thread calls.
        infoTask = null;
        pendingItem = null;

        // update the dialog if visible, in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // get rid of wait dialog
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    // see if we have any metadata
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // use the track title from the metadata
                        String lineEnd = System.getProperty("line.separator");
                        // A metadata song title is added after two line breaks, e.g. item "Radio"
                        // and song "S" give "Radio", a blank line, then "S".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // set the shoutcast listen data
                        int value = info.status;
                        // Status non-zero reads as online; then come listener counts (current and
                        // unique), peak, maximum and bitrate, one per line.
                        String details = getString(value != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineEnd;

                        details += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineEnd;
                        details += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd;
                        details += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd;
                        details += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = details;
                    } else {
                        // use the track title from the item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Cleared on every call so values from an earlier track never show in this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; the saved offset only matters when the
                    // activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // show dialog with metadata
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Displays a confirmation dialog with OK and cancel buttons.
     *
     * @param msg              The confirmation dialog message, which should display an explanation of the options.
     * @param listener         The listener for both buttons.
     * @param cancelListener   The listener to call on cancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on which; back or touching outside goes to
        // cancelListener instead of the click listener.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Does this HTML represent a different bad HTML entry from the one last seen?
     *
     * @param html A String containing the HTML to check.
     */
    private boolean isNewBadHtml(String html) {
        // True only when html is non-null and differs from lastBadHtml; e.g. lastBadHtml null and
        // html "u" gives true, while a null html gives false.
        boolean isNewBad = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNewBad = true;
            }
        }
        return isNewBad;
    }

    /**
     * Set the repeat mode on the audio service and the playlist and save it for later sessions.
     *
     * @param mode The required repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
        // Applies the mode to the service and the playlist, then stores its enum name under
        // REPEAT_MODE in the shared "SoundBoardActivity" preferences, where getRepeatMode reads it
        // back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;

        // save the repeat mode for later sessions, and show a toast message
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // mode.
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            if (statusMsg != null && statusMsg.length() > 0) {
                // One toast is reused, so quick repeated taps replace the message instead of
                // queueing toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(statusMsg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        // Play hands our playlist to the service and sends the play action with the playlist's
        // current index (0 without a playlist), tagging PLAYER_TYPE 1.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio137673.this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null)
                    startIndex = playlist.getCurrentIndex();
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                Audio137673.this.startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", COLLECTION_LOCATION);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio137673.this, audioService.getClass());
                Audio137673.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio137673.this, audioService.getClass());
                Audio137673.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // While another collection or none is active, previous and next only move the local
            // selection and redraw, without touching playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio137673.this, audioService.getClass());
                Audio137673.this.startService(intent);
            } else {
                // update view when service not active
                if (playlist != null) {
                    playlist.previous();

                    // update list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio137673.this, audioService.getClass());
                Audio137673.this.startService(intent);
            } else {
                // update view when service not active
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // update list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int statusMsg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                statusMsg = R.string.audio_shuffle_is_on;
            } else {
                statusMsg = R.string.audio_shuffle_is_off;
            }
            getString(statusMsg);
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * True when this collection is the service's playlist; it doesn't check whether anything is
     * actually playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137673_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and both pending
        // values are set, the request continues through the storage-permission step; otherwise the
        // pending pair is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingGroupId != -1) && (pendingItemId != -1))
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the track index and group id the action; every group handled here returns
        // true, while a -1 item id or any other group falls through to super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int menuType = item.getGroupId();
            // The item is stored and the wait dialog shown; the fetch itself starts in
            // onPrepareDialog.
            if (menuType == CONTEXT_MENU_ITEM_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem stream = playlist.getItem(itemId);
                    if (stream != null) {
                        stream.type.isLiveStream();
                        pendingItem = stream;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_RINGTONE) {
                // When writing settings isn't allowed yet, the request is parked in the pending
                // fields and resumed from onActivityResult.
                if (ringtoneEnabled) {
                    // setting sounds needs the WRITE_SETTINGS permission from API 23 on
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_RINGTONE, itemId);
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_NOTIFICATION) {
                if (notificationEnabled) {
                    // setting sounds needs the WRITE_SETTINGS permission from API 23 on
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_NOTIFICATION, itemId);
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_ALARM) {
                if (alarmEnabled) {
                    // setting sounds needs the WRITE_SETTINGS permission from API 23 on
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_ALARM, itemId);
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_SHARE) {
                // Share text comes from describeItem, falling back to the app name; a missing
                // playlist or item shows a toast, and true is returned in every case.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String extra = describeItem(item2);
                            if (extra.length() == 0)
                                extra = getString(R.string.listening_to, AppNames.getName(this, appNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_PLAY_IMMEDIATELY) {
                // Only cacheable, non-live items: builds a play intent for AudioService with
                // index, playlist id, manager prefix, title and a pending load intent, wraps it in
                // a PendingIntent, and asks the cache service to download and then fire it.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if ((selectedAudioItem != null) && selectedAudioItem.isCacheable()
                            && !selectedAudioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // since PendingIntents with the same code and equal intents (extras
                        // ignored) are the same token and would share extras.
                        final int pendingRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        final String title = selectedAudioItem.title;

                        // create intent for what we want to do once the item is downloaded
                        Intent handledIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                this, AudioService.class);
                        handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio137673_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);

                        // for when playlist not loaded, get the service to load it and then we can play the track
                        Intent loadIntent = Audio137673_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        handledIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // create a pending intent to process the download completion
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                pendingRequestCode, handledIntent, 0);

                        if (pendingIntent != null) {
                            // Calls the bound cache service directly; without it, the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                // make an immediate download request to the cache service
                                audioCacheService.download(selectedAudioItem.uri, false, true, pendingIntent);
                            } else {
                                // create a download request and send it to the cache service
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedAudioItem.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", COLLECTION_LOCATION);
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_DOWNLOAD_IN_BACKGROUND) {
                // Queues a background download directly, or sends DOWNLOAD with AUTOPLAY false;
                // live or non-cacheable items are ignored.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    final String fromUri;
                    if ((selectedAudioItem != null) && selectedAudioItem.isCacheable()
                            && !selectedAudioItem.type.isLiveStream()) {
                        fromUri = selectedAudioItem.uri;
                        if (audioCacheService != null) {
                            // add to background download queue
                            audioCacheService.queueDownload(fromUri);
                            return true;
                        } else {
                            // create a download request and send it to the cache service
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fromUri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD) {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    final String fromUri;
                    if ((selectedAudioItem != null)) {
                        fromUri = selectedAudioItem.uri;
                        // cancel an existing download
                        audioCacheService.cancelDownload(fromUri);
                        return true;
                    }
                }
                return true;
            } else if ((menuType == CONTEXT_MENU_ITEM_PLAY_TRACK)
                    || (menuType == CONTEXT_MENU_ITEM_PLAY_FROM_LIVESTREAM)) {
                // Playing a track and playing from a live stream take the same path.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", COLLECTION_LOCATION);
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_TRACK_PAUSE) {
                // pause current track
                if ((audioService != null) && isPlayingPlaylist()
                        && playlist.isCurrentIndex(itemId)) {
                    // Acts only when the chosen row is the current track of this collection while
                    // it is the service's playlist.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // set the service to pause mode
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio137673.this, audioService.getClass());

                    // run the service
                    startService(intent);
                    return true;
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_TRACK_STOP) {
                // stop current track
                if ((audioService != null) && isPlayingPlaylist()
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // set the service to stop mode
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio137673.this, audioService.getClass());

                    // run the service
                    startService(intent);
                    return true;
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_TRACK_REPLAY) {
                // replay current track
                if ((audioService != null) && (playlist != null)) {
                    // The current track is rewound to 0 and its cached progress cleared; any other
                    // track only has its stored progress reset, which needs the cache service.
                    // Rows are redrawn if anything changed.
                    boolean updated = false;
                    boolean isCurrent = isPlayingPlaylist()
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        // reset the progress of a track that isn't playing
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        // update list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            } else if (menuType == CONTEXT_MENU_ITEM_DELETE_CACHED_TRACK) {
                // delete a downloaded file
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    final String fromUri;
                    if ((selectedAudioItem != null)) {
                        fromUri = selectedAudioItem.uri;
                        // Deletes the cached file directly, or sends a DELETE intent to the cache
                        // service when not bound.
                        if (audioCacheService != null) {
                            // delete an existing file item and file (if any)
                            audioCacheService.deleteCachedFile(fromUri);
                            return true;
                        } else {
                            // create a delete request and send it to the cache service
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fromUri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, reads the auto-play extra, restores saved state, then loads or builds the
     * playlist unless the manager is already busy with it, and finally requests the banner and
     * records the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137673_activity_title);

        // set up recycler view for more modern list handling
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // check intent for what to do
        Intent intent = getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra picks a track to start once the service is connected; -1
            // when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (appNameId == -1)
            appNameId = AppNames.getDefaultIndex(this);
        boolean recent = false;

        // saved instance state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request in flight at save time marks this start as recent, which drops
            // the playlist max age to 0 below.
            if (pendingItem != null)
                recent = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text again in the freshly created views.
            if (statusText != null)
                setStatusText(statusText);

            // preserve state of "refresh" elements for ongoing effect
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
			Either load or build the playlist, unless the playlist manager
			is already busy loading or expanding it.
		*/
        if (!Audio137673_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable resources mean the playlist goes through the manager: a saved file is
            // loaded, rejected when older than one day (24 × 3600 × 1000 = 86,400,000 ms), or with
            // a max age of 0 after track info was showing or pending.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio137673_track_types,
                    R.array.Audio137673_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeForPlaylist = 24L * 3600L * 1000L; // one day in milliseconds
                if (showingTrackInfo || recent)
                    maxAgeForPlaylist = 0L;
                loadPlaylist(maxAgeForPlaylist);
            } else {
                // Without expandable resources the playlist is built at once from the resource
                // arrays, using the same id, source and className as expandPlaylist, and shown.
                final int trackFiles = R.array.Audio137673_track_files;
                final int trackTitles = R.array.Audio137673_track_titles;
                final int trackDescriptions = R.array.Audio137673_track_descriptions;
                final int trackTypes = R.array.Audio137673_track_types;

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = COLLECTION_LOCATION + "/" + COLLECTION_ID;
                Playlist.PlaylistExpander expandedPlaylist =
                        expander.withResources(this, trackFiles, trackTitles, trackDescriptions, trackTypes);
                expandedPlaylist.source = Playlist.PlaylistSource.MANUAL;

                // preserve the current repeat and shuffle modes, if any
                expandedPlaylist.shuffleMode = getShuffleMode();
                expandedPlaylist.repeatMode = getRepeatMode();

                // give this playlist an ID so if same ID, media collection state preserved
                expandedPlaylist.className = getClass().getName();
                playlist = expandedPlaylist.build();
                refreshAdapter();
            }
        } else {
            // the playlist manager is busy with the playlist
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio137673_track_types,
                        R.array.Audio137673_track_files);
            }

            // if expanding playlist, then set refresh action in progress until playlist loaded or error occurs
            if (Audio137673_PlaylistManager.isExpanding(this))
                updateRefreshState();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /* init initial rotation property which will change if we rotate */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once per activity instance; onPause compares against it.
            initialRotation = display.getRotation();
        }
    }

    /**
     * The info dialog has OK and cancel both clearing showingTrackInfo. The wait dialog's cancel
     * stops a running fetch and removes the dialog, so the next showDialog rebuilds it and runs
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // create dialog but don't prepare it to show
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // set title and inflate the view used for the dialogue contents
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // update status flag
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // update status flag
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }

            case DIALOG_WAIT_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // removeDialog rather than dismiss, so the next request gets a new
                            // dialog and a new prepare step.
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action with its icon when showShareAction is set and removed otherwise;
     * refresh is kept only when refreshNeeded, and a deferred progress request starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            int id = R.id.share;
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // id is reused here to hold the share icon resource.
                id = R.drawable.ic_share_black_24dp;

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(id);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Get the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
                updateRefreshState();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops playback on destroy unless the instance is being retained across a configuration
     * change, then cancels any info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if ((audioService != null) && !retainingInstance) {
            // only if there's something to switch off
            if (audioService.isPlaying()) {
                // set the service to stopped mode
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio137673.this, audioService.getClass());

                // run the service
                startService(intent);
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share text comes from the service's now-playing text plus a remote address, or from
     * describeItem of the current track, or the app name. Shuffle items go unhandled to super;
     * repeat items set the mode without a toast; refresh saves the scroll row and expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String what = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Now-playing text is skipped when empty or equal to the no_track string.
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)))
                        what = getString(R.string.listening_to, trackTitle);
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (what.length() > 0)
                            what += " ";

                        what += streamItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    what = describeItem(playlist.getCurrentItem());
                if (what.length() == 0)
                    what = getString(R.string.listening_to, AppNames.getName(this, appNameId));

                // share what we're listening to
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio137673.this, audioService.getClass());
                    Audio137673.this.startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else
                    handled = false;
                break;
            }
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", COLLECTION_LOCATION);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to super, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Playback stops on leaving unless the display rotation now differs from the one recorded in
     * onCreate. Example: created at rotation 0 and turned to 90, the old instance pauses at 90 and
     * keeps playing, and the new instance records 90.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // stop playback when leaving the activity, unless only the rotation changed
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // but only if at same rotation to initial
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (initialRotation == currentRotation) {
                        // set the service to stopped mode
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio137673.this, audioService.getClass());

                        // run the service
                        startService(intent);
                    }
                }
            }
        }
        // save last position in list if need to restore later
        saveListIndex();

        // Clearing here doesn't undo a retain: on a configuration change the platform calls the
        // retain hook after onStop, so it is set again before onDestroy.
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides heading, divider and text when a value is
     * empty. For the wait dialog, starts the fetch matching pendingItem, or removes the dialog
     * when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogFromShow) {
        super.onPrepareDialog(id, dialogFromShow);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // set the text in the dialog if it's still valid and showing
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoText != null) {
                            // A null or empty title shows the track_has_no_title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                trackInfoText.setText(trackInfoTitle);
                            else
                                trackInfoText.setText(getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoArtist);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (trackInfoText != null)
                                trackInfoText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoAlbum);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (trackInfoText != null)
                                trackInfoText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoYear);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (trackInfoText != null)
                                trackInfoText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoShoutcast);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (trackInfoText != null)
                                trackInfoText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoDescription);
                                trackInfoText.setVisibility(View.VISIBLE);

                                // restore the saved scroll position
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the text is laid out
                                    // and the scroll range is known.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (trackInfoText != null)
                                trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
                // start downloading the metadata
                if (pendingItem != null) {
                    // Live streams are fetched with StreamInfoTask2 unless isNewBadHtml rejects
                    // the address, in which case empty info is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        // have we seen this URL before and it returned bad html?
                        if (isNewBadHtml(pendingItem.uri)) {
                            // start the download asynchronously
                            StreamInfoTask2.DownloadListener therapistListener = new Audio137673TrackDownloadListener(this, pendingItem);

                            // Kept in infoTask so cancelling the wait dialog or destroying the
                            // activity can stop it.
                            StreamInfoTask2 task = new StreamInfoTask2(therapistListener);
                            infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            // we've seen this before and it didn't work
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        // get track info
                        TrackInfoListener unsoundListener = new Audio137673TrackInfoListener(this, pendingItem);

                        // check for asset or regular track info
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(unsoundListener);
                            infoTask = task;
                            try {
                                // assets may be packaged in the playlist's asset folder
                                String filepath = pendingItem.uri;
                                // Assets may sit in the playlist's folder, e.g. folder "f" and uri
                                // "a.mp3" give "f/a.mp3"; a null or empty folder uses the uri
                                // alone.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder))
                                    filepath = assetFolder + "/" + filepath;

                                // start actual async file info task
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                            } catch (IOException e) {
                                // If the asset can't be opened, the request is reset, the wait
                                // dialog removed and a toast shown.
                                e.printStackTrace();

                                // didn't load so reset
                                infoTask = null;
                                pendingItem = null;

                                // update the dialog if visible, in the UI thread
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // get rid of wait dialog
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);

                                            // show status message
                                            Toast toast = Toast.makeText(Audio137673.this, R.string.error_cached_file_info_download, Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(unsoundListener);
                            infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // nothing to load so also reset dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // get rid of wait dialog
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show the radio button menu as appropriate based on the repeat mode
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the repeat radio item matching getRepeatMode; anything other than
                // ONE_TRACK or ALL_TRACKS checks the off item.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // determine which repeat menu option should be checked
                int repeatFlag = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatFlag = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatFlag = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = submenu.findItem(repeatFlag);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; a grant
            // sets the sound for pendingItemId, and the pending pair is cleared for every request
            // code.
            case CONTEXT_MENU_ITEM_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_ITEM_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ITEM_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable collections, reads the manager's saved status: EXPANDED expands again, SAVED
     * loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // only if being used
        if (playlistExpandable) {
            AdManager.refresh();

            // get the saved status
            PlaylistStatus status = Audio137673_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 3600L * 1000L); // one day in milliseconds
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
     * Marks the instance as retained so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // as we are retaining this, playback is not stopped on destroy
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info request, bad-address marker, dialog texts and scroll offset, refresh flags
     * and status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // preserve current track source information in light-weight flags
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the scroll position of the track info dialog if it's showing
        if (showingTrackInfo && (trackInfoView != null)) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is only saved while the dialog shows; otherwise the key is absent and
                // onCreate falls back to 0.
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

        // save state of the refresh progress action
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service with its START action and BIND_AUTO_CREATE, then registers the
     * three local receivers; the null checks keep a repeated onStart from registering twice, and
     * onStop unregisters and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // always get current playback mode on start up so preference changes are picked up
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    Audio137673.this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if it isn't running; audioServiceConnection is
            // called back later, once the binding is made.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up local broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * update, unbinds, unregisters the receivers, drops cached views and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // don't save the playlist while it is being saved or expanded
        if (playlistExpandable && !Audio137673_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel cache update
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbind from services
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindRequested is reset too, so the next onStart binds again.
            bindRequested = false;
        }

        // stop handling local broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // discard references to player views
        trackTitleView = null;
        // Detached views are dropped. progressUpdater then skips seek bar updates, and the
        // title view and the seek bar are looked up again.
        seekBar = null;

        // stop refresh progress when we stop
        stopRefreshProgress();
    }

    /**
     * Remembers the toolbar swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int type) {
        // A swatch of -1 is ignored and the previous color kept.
        if (swatch != -1)
            toolbarColor = swatch;
    }

    @Override
    protected void onUserLeaveHint() {
        // only do anything if still playing
        if (audioService != null) {
            // Leaving through a user action such as Home stops playback unless the instance is
            // being retained.
            if (!retainingInstance && audioService.isPlaying()) {
                // set the service to stopped mode
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio137673.this, audioService.getClass());

                // run the service
                Audio137673.this.startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
     * also needs phone service. It then sends the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, and each failure shows a toast.
     */
    private void setRingtone(int menuItemId, int ringtoneType) {
        // check that we have external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // get the selected AudioItem
            if (playlist != null) {
                int index = menuItemId;

                AudioItem selected = null;
                if (playlist.isValidIndex(index))
                    selected = playlist.getItem(index);

                if (selected != null) {
                    // live streams can't be set
                    if (!selected.type.isLiveStream()) {
                        // make an intent and start the service
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Without telephony only the ringtone type is refused; notification
                            // and alarm sounds still go ahead.
                            String unable = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // for streams, display a toast - not possible
                        String ringtoneName = ringtoneTypeName(ringtoneType);

                        String unableRingtone = getString(R.string.unable_to_set_live_stream,
                                ringtoneName);
                        Toast.makeText(this, unableRingtone, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            // saying it's not possible because of no external storage
            String ringtoneName = ringtoneTypeName(ringtoneType);
            String unableRingtone = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneName);
            Toast.makeText(this, unableRingtone, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameIndex = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                // ringtone
                nameIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                // notification sound
                nameIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                // alarm sound
                nameIndex = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameIndex);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One static checker serves every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks whether an activity launched with the "material" action can be reached, which
        // decides if a parent is available.
        String activityAction = "material";
        // check if an activity with that launch action is reachable
        return parentChecker.isReachable(this, activityAction);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Publishes an expander-built playlist on the manager carrying the id, modes and className,
     * then sends EXPAND with the resource ids, filename and a save-after-expanding flag. The
     * manager replies with PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress
     * started here is stopped by the receiver.
     */
    private void expandPlaylist() {
        // make an intent and start the service
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio137673_PlaylistManager.class);

        // set up intent with parameters for playlist expansion
        final int trackFiles = R.array.Audio137673_track_files;
        final int trackTitles = R.array.Audio137673_track_titles;
        final int trackDescriptions = R.array.Audio137673_track_descriptions;
        final int trackTypes = R.array.Audio137673_track_types;

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = COLLECTION_LOCATION + "/" + COLLECTION_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;

        // preserve the current repeat and shuffle modes, if any
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // give this playlist an ID so if same ID, media collection state preserved
        expander.className = getClass().getName();

        // publish this on the manager
        Audio137673_PlaylistManager.setCurrentPlaylist(expander.build());

        // resources used to build the playlist
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", trackFiles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", trackTitles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypes);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // save the playlist once it is expanded
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress starts right after the request; if the menu isn't built yet, updateRefreshState
        // only raises the deferred flag.
        startService(intent);
        updateRefreshState();
    }

    // called after loading or expanding the playlist
    private void refreshAdapter() {
        // Creates the adapter on first use and later only swaps its playlist, then scrolls to the
        // saved row.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // set up and register the list adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio137673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore the last list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(PREFS_LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if ((playlist != null) && (audioService != null)) {
            // Pending auto-play starts only when the service is stopped, or paused on another
            // collection; a playing service, or one paused on this collection, is left alone. The
            // flags are cleared either way, so auto-play is tried only once.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
                return;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        // track selected in list view, so get it started in background service
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", COLLECTION_LOCATION);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // add menu items depending on the selected item
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // Only the ringtone, notification, alarm and share entries are added here; each uses
            // the track index as item id, which onContextItemSelected reads back through
            // getItemId.
            AudioItem selected = playlist.getItem(index);
            if (selected != null)
                menu.setHeaderTitle(selected.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneService())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, index,
                        0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Selects the track, fetches it through the adapter, hands our playlist to the service and
     * sends the play action with the index. It requires recyclerView to be set, and does nothing
     * beyond the selection when the adapter, item or service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get the selected AudioItem
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedAudioItem = null;
        if (adapter != null)
            selectedAudioItem = adapter.getItem(trackIndex);
        if ((selectedAudioItem != null) && (audioService != null)) {
            // assign the updated playlist to the service so it tracks currently active collection
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // start the track playing
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio137673.this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // reset text etc. on display
            trackTitleView = null;

            // if not already bound to the service, bind now
            if (!serviceBound) {
                // Binds with the same play intent when no binding exists yet.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Group ids 1 to 4 also serve as permission request codes and as ringtone type numbers in
     * setRingtoneWithPermission; ids 6 and 11 to 19 are further context actions handled in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_RINGTONE = MENU_GROUP_RINGTONE;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION = MENU_GROUP_NOTIFICATION;
    private static final int CONTEXT_MENU_ITEM_ALARM = MENU_GROUP_ALARM;
    private static final int CONTEXT_MENU_ITEM_SHARE = MENU_GROUP_SHARE;
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_PLAY_IMMEDIATELY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_IN_BACKGROUND = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_FROM_LIVESTREAM = 15;
    private static final int CONTEXT_MENU_ITEM_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_TRACK_REPLAY = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE_CACHED_TRACK = 19;

    /**
     * Set the filename and make a save request of the service.
     */
    private void savePlaylist() {
        // make an intent and start the service
        Intent intent =
                new Intent("com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.action.SAVE", null,
                        Audio137673.this, Audio137673_PlaylistManager.class);

        // tell the service what filename to use
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // publish this on the manager so the service can save it
        Audio137673_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Set the filename and maximum age and make a load request of the service.
     */
    private void loadPlaylist(long maxFileAgeMilliSec) {
        // make an intent and start the service
        final String action = "com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.action.LOAD";
        // Asks the manager to load the saved file if it is no older than the given age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(action, null,
                Audio137673.this, Audio137673_PlaylistManager.class);

        // tell the service what filename to use and what is acceptable
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSec);

        startService(intent);
    }

    // start progress effect but not until action present in action bar
    private void updateRefreshState() {
        // With the refresh item present, expanding its action view shows the progress and the
        // deferred flag is cleared; otherwise the flag is raised for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        } else {
            // we have no action bar entry yet so we use a flag
            refreshProgressActive = true;
        }
    }

    // change refresh state back to "stopped"
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a later onCreateOptionsMenu doesn't restart the progress.
        refreshProgressActive = false;
    }

    private void setStatusText(String newStatus) {
        statusText = newStatus;

        // The view is looked up lazily, so text set before the layout exists is kept in statusText
        // only.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list, and 0 is
            // stored instead.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREFS_LIST_INDEX_KEY, currentIndex);
                    edit.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                // use the playlist setting
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // no playlist, so ask the service
                mode = audioService.getShuffleMode();
            } else {
                // service missing too, so just default to shuffle off
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the mode name stored by setRepeatMode, defaulting to "OFF" when missing; valueOf
        // throws IllegalArgumentException if the stored name isn't in the enum.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                // use the playlist setting
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // no playlist, so ask the service
                mode = audioService.getRepeatMode();
            } else {
                // service missing too, so just default to off
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // From API 23 on, writing system settings needs a user grant checked with
        // Settings.System.canWrite; earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;

        return canWriteSettings;
    }

    /**
     * Parks the request in the pending fields and asks for confirmation; OK opens the
     * write-settings screen for this app with REQUEST_WRITE_SETTINGS, and the flow continues in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int menuType, int itemId) {
        pendingGroupId = menuType;
        pendingItemId = itemId;

        // Request the WRITE_SETTINGS permission
        String settingsExplanation = getString(R.string.write_settings_permission_request);

        showConfirmDialog(settingsExplanation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    }
                    default: {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return ((tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The task in progress, if any; onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /*
        asynchronous task bringing the cache states of the playlist items up to date
    */

    final class CacheUpdateTask extends AsyncTask {
        /**
         * doInBackground reads the activity's playlist and services through this field at once, so
         * it has to be set before execute.
         */
        Audio137673 activity;

        @Override
        protected Object doInBackground(Object... unused) {
            Playlist playlist = activity.playlist;
            boolean updateUI = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // File checks below count as present only while on wifi; re-queuing of queued
                // downloads needs any connection.
                boolean allowStream = NetworkState.isWifi();
                boolean allowBackground = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When this collection is active, the service's current item is compared with
                    // each row; otherwise AudioItem.empty() is used in its place.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current = (isActive ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int itemCount = activity.playlist.size();
                    // Stops early once the task is cancelled.
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filepath = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            // if item is saved or needs to be saved, then update state as necessary
                            if (activity.audioCacheService.hasItem(filepath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);

                                // A saved item whose file is no longer found becomes unsaved; a
                                // DOWNLOADED item becomes saved if its file exists, or returns to
                                // NONE otherwise.
                                if (cacheItem.saved) {
                                    // check it is still there
                                    boolean exists = allowStream
                                            && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!exists) {
                                        // set the cache status as not saved
                                        activity.audioCacheService.setItemSaved(filepath, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check whether the downloaded file is there
                                    boolean exists = allowStream
                                            && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (exists) {
                                        // set the cache status as saved
                                        activity.audioCacheService.setItemSaved(filepath, true);
                                    } else {
                                        // reset to NONE state
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued while connected; PLAYING or STREAMING
                                // items become STOPPED unless they are the active current track.
                                if (allowBackground && (state == CacheItem.CacheState.QUEUED)) {
                                    // requeue it for download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // if it's no longer the item being played, then reset status
                                    boolean setStopped = true;
                                    if (isActive && isCurrent)
                                        setStopped = false;
                                    if (setStopped) {
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // if this is current item, then update as necessary
                            if (isActive && isCurrent) {
                                // The active current track takes STREAMING, PLAYING or PAUSED from
                                // the service; a stopped service leaves its state unchanged.
                                if (activity.audioService.isPlaying()) {
                                    // set the state of the item as playing or streaming
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.PLAYING);
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    // set the state of the item as paused
                                    activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // service not active and not playing so just tidy up stuff that might need fixing
                    int itemCount = activity.playlist.size();
                    // Without the audio service, only the file checks run and no playback states
                    // change.
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filepath = item.uri;

                            if (activity.audioCacheService.hasItem(filepath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);

                                if (cacheItem.saved) {
                                    // check it is still there
                                    boolean exists = allowStream
                                            && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!exists) {
                                        // set the cache status as not saved
                                        activity.audioCacheService.setItemSaved(filepath, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check whether the downloaded file is there
                                    boolean exists = allowStream
                                            && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (exists) {
                                        // set the cache status as saved
                                        activity.audioCacheService.setItemSaved(filepath, true);
                                    } else {
                                        // reset to NONE state
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Reports whether any state changed, so onPostExecute redraws the list only when
            // needed.
            return (updateUI ? new Boolean(true) : new Boolean(false));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // get the result of the background task
            Boolean data = (Boolean) result;
            // A null result counts as no change, and nothing is redrawn after cancellation.
            boolean updateUI = (data != null) ? data.booleanValue() : false;

            // update adapter if states changed
            if (!isCancelled() && updateUI && (activity.recyclerView != null)) {
                // update view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /*
        service broadcast receivers
    */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
