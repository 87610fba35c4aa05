/*
 * Shows a soundboard playlist in a RecyclerView and controls playback by sending action intents to
 * a bound AudioService. It also lets the user set a track as ringtone, notification or alarm sound
 * through SetRingtoneService, after the write-settings and storage permission checks. The playlist
 * is either built at once from resource arrays or loaded or expanded in the background by
 * Audio137663_PlaylistManager. That service answers with local broadcasts, which
 * PlaylistManagerReceiver handles by replacing `playlist`, re-syncing the service and rebinding
 * the adapter. onStart binds the service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Track details use managed dialog 3, a progress dialog
 * that starts a background task, and dialog 2, which shows the result.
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
import android.content.res.AssetManager;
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
 * Registers itself as the click, item-click and context-menu listener, so playlist rows and
 * transport buttons all report back to this activity instead of to separate listener objects.
 */
public class Audio137663
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it the
     * activity and a theme name.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no app name has been chosen yet. onCreate replaces it with
     * AppNames.getDefaultIndex, and the share actions use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * The activity's current playlist. onServiceConnected may swap it for the service's own
     * instance, and PlaylistManagerReceiver swaps it for the manager's result, so code that holds
     * an older reference can end up editing a list that is no longer displayed.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sFirstLaunch = true;

    /**
     * Ringtone request that is waiting on permissions: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The same number is used as the requestPermissions request code, so
     * onRequestPermissionsResult can tell the three types apart by its case labels.
     */
    private int pendingRequestType = -1;
    /**
     * Index of the playlist track the pending request applies to; -1 when nothing is pending. It
     * is read again after the user returns from the permission prompt or the system settings
     * screen.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * A single reused Toast, so several repeat-mode changes in a row replace the shown text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;

    private int unsetMaskA = -536870913;
    private int unsetMaskB = -536870913;

    /**
     * Content view of track-info dialog 2. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and its scroll offset is read in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most controls check it for null and do
     * nothing until the service has connected.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbindService in onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while a connection is still pending. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Looked up lazily by the position receiver and seekUpdater, and hidden or shown by the blink
     * runnable.
     */
    private TextView timeCurrentView;
    private TextView titleView;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    /**
     * Last text put in the title view. It is saved in the instance state so that onCreate can show
     * it again after recreation.
     */
    private String statusText;

    /**
     * Set only when the options menu keeps the refresh item. While it is null, showRefreshAction
     * only records progressStarted for later.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh started before the menu existed. onCreateOptionsMenu then expands the
     * refresh action once the item is available.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu offers refresh at all. It is true when the playlist can be expanded
     * from its resources.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should show track info. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description text, restored after recreation and reset to 0 each time
     * new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The track* strings are the content of dialog 2. They are written by showTrackInfo and saved
     * in the instance state, so the dialog can be refilled after the activity is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched for dialog 3. It is saved as a Parcelable and restored in
     * onCreate, so a fetch can be resumed after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask activeTask;
    /**
     * Compared with an item's URI by isHtmlChanged. It is volatile so that a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * These flags decide which context-menu entries are added and which selections are acted on.
     * With shareEnabled false, the share entry (group 4) is neither added nor handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, the toolbar share item is pinned as an action; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible = false;

    /**
     * A non-null receiver means it is currently registered. onStop unregisters it and sets it to
     * null so that the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask refreshTask;

    /**
     * Flipped after each blink step, so the next step applies the opposite visibility.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; track-info results
     * go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Whether the track list must be expanded by the playlist manager instead of being built
     * directly from the resource arrays. It is kept across recreation.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Asks for track 0 to start once the service is available. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, in onServiceConnected or setupAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change, so onDestroy can see that the activity is being recreated and leave
     * playback running. onPause clears it again.
     */
    private boolean retainingInstance;

    /**
     * Each run toggles the time label. Because titleBlinkVisible starts false, the first run makes
     * the label INVISIBLE and the second makes it VISIBLE again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Builds the "listening to" line from the item's title, album, artist and year, and appends
     * the URI for remote items. Example: title "Horn", album "Arena", year "2016", no artist gives
     * "Horn (Arena, 2016)" inside the listening_to format string. A null item, or one with neither
     * title nor URI, still yields the format string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        // if we have a track selected
        if (item != null) {
            String title = item.title;

            // if the selected track has a title
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // if any album properties found, construct a string with parentheses
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", ";
                            nowPlaying += artist;

                            // if we have an album, an artist, and a year, put year in parentheses
                            // after artist
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        }
                        else {
                            // if we have an album and a year, put year in parentheses after album
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        }
                    }
                    else {
                        // if we have an artist and a year, but no album, put year in parentheses
                        // after artist
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        }
                        else {
                            // if we have neither an album nor an artist, but we have a year,
                            // append year in parentheses
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                }
                else {
                    // if we have no album properties, just use the basic title
                    nowPlaying = title;
                }

                // if the track is streaming, append a space and the URI
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                // if the selected track has no title, fall back to its URI
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request type and track first, because the rationale dialog and
     * onRequestPermissionsResult finish the request later and read them back. When storage write
     * access is already granted, it sets the sound at once and clears the pending values.
     * Otherwise it asks for the permission, showing an explanation first when the platform says
     * one should be shown.
     */
    private void checkPermissionThenSet(int type, int track) {
        pendingRequestType = type;
        pendingTrackIndex = track;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types. Any
            // other value only clears the pending state.
            switch (pendingRequestType) {
                case 1: {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
        else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The explanation path asks for confirmation first. OK requests the permission with
            // pendingRequestType as the request code. Cancel, any other button and back-dismissal
            // all clear the pending request, so a later result cannot act on a stale track.
            if (showRationale) {
                String requestText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String[] permissions;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                permissions = new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };

                                ActivityCompat.requestPermissions(Audio137663.this, permissions, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(requestText, handler, cancelHandler);
            }
            else {
                // No explanation is needed, so the permission is requested at once with the type
                // as the request code, which onRequestPermissionsResult maps back to a sound type.
                String[] permissions = new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the largest
     * accepted age in milliseconds. The result comes back later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver either adopts the list or falls
     * back to expanding it.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.action.LOAD",
                null,
                this,
                Audio137663_PlaylistManager.class);

        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137663_playlist.json");
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Receives the fetched info for an item. It clears the task state immediately, then does all
     * dialog work in a runnable posted to the main-thread handler: it removes progress dialog 3,
     * fills the track* fields and shows dialog 2. A null trackInfo, or the shared empty instance,
     * produces a title-only dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio137663.this.removeDialog(3);

                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // counts as no metadata.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // When the stream reports a song title, it goes below the item title
                            // after a blank line, made of two platform line separators.
                            Audio137663.this.trackTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        }
                        else {
                            Audio137663.this.trackTitle = item.title;
                        }

                        String trackShoutcastBuilder = "";
                        // A non-zero status is shown as online and zero as offline. The listener
                        // counts and bitrate follow, one per line, and the last line has no
                        // trailing separator.
                        int online_offline_status = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackShoutcastBuilder = trackShoutcastBuilder + (getString(online_offline_status)) + (crlf);

                        trackShoutcastBuilder = trackShoutcastBuilder + (getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)) + (crlf);

                        trackShoutcastBuilder = trackShoutcastBuilder + (getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)) + (crlf);

                        trackShoutcastBuilder = trackShoutcastBuilder + (getString(R.string.metadata_max_listeners, trackInfo.maxListeners)) + (crlf);

                        trackShoutcastBuilder = trackShoutcastBuilder + (getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        Audio137663.this.trackShoutcast = trackShoutcastBuilder;
                    }
                    else {
                        Audio137663.this.trackTitle = item.title;
                        Audio137663.this.trackShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections and only title, stream details and description can
                    // appear.
                    Audio137663.this.trackArtist = "";
                    Audio137663.this.trackAlbum = "";
                    Audio137663.this.trackYear = "";
                    Audio137663.this.trackDescription = item.description;
                    Audio137663.this.trackInfoScrollY = 0;
                    Audio137663.this.showingTrackInfo = true;
                    Audio137663.this.showDialog(2);
                    Audio137663.this.isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument. The
     * separate cancel listener handles back-press or outside-touch dismissal, which does not call
     * the click listener.
     */
    private void showConfirmDialog(String promptText,
            final DialogInterface.OnClickListener clickHandler,
            final DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Applies the repeat mode in three places: the bound service, the local playlist and the
     * shared "REPEAT_MODE" preference. getRepeatMode reads the preference first, so the menus show
     * the new mode even before the service connects. commit writes synchronously. A null or empty
     * msgText shows no toast, which is how the options-menu paths stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (msgText != null) {
            if (msgText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msgText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. A null URI gives false,
     * so onPrepareDialog then shows empty info instead of starting a fetch.
     */
    private boolean isHtmlChanged(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Looks up the title view once and caches it. playTrack and onStop clear the cache, so the
     * next call finds the view again. The text is kept in statusText even when no view is found.
     */
    private void showTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            int titleId = R.id.track_title;
            titleView = (TextView) this.findViewById(titleId);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the user to allow system-settings writes. OK opens the platform's write-settings screen
     * for this package with request code 50. onActivityResult then checks canWriteSettings again
     * and continues into checkPermissionThenSet with the stored type and track. Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex){
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog( getString(R.string.write_settings_permission_request), clickHandler , cancelHandler );
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new list, nothing happens. When the service has no playlist
        // yet, it simply gets the new one without any index or position copying.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's playlist, only the playback
                // position is carried over. Otherwise the new list is used only if it is the same
                // playlist as the service's, and the service's current track is looked up in it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIdx = servicePlaylist.getCurrentIndex();
                    // Re-finds the current track when the service's index is -1 or points at a
                    // different item than the one the service is playing. It searches the new list
                    // by item first and by URI second. Example: the service is on "b.mp3" and
                    // indexOf fails but indexOfUri finds it at 2, so index 2 is selected.
                    if (currentIdx == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIdx), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIdx = newPlaylist.indexOf(serviceItem);
                            if (currentIdx == -1) {
                                currentIdx = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            currentIdx = -1;
                        }
                    }

                    // An index that was not found stays -1 and is rejected here, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIdx)) {
                        newPlaylist.setCurrentIndex(currentIdx);
                    }
                }

                // Copies the service's position onto the new list, so replacing the service's
                // playlist does not lose the spot within the track.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the track as current and, if the adapter has an item at that index, hands the playlist
     * to the service and sends it a play intent carrying the index. Nothing is sent while
     * audioService is null or the adapter returns no item. Clearing titleView makes the next title
     * update look the view up again.
     */
    private void playTrack(int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapterBase = this.recyclerView.getAdapter();
        PlaylistAdapter adapter = ((PlaylistAdapter)adapterBase);

        AudioItem trackData = null;
        if (adapter != null) {
            trackData = adapter.getItem(trackIndex);
        }

        if (trackData != null) {
            final AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoPlay(false);

                Intent service_intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                startService(service_intent);

                titleView = null;

                // Reached only when a service object exists but is not bound, for example after
                // onServiceDisconnected. bindRequested keeps onStart from issuing a duplicate
                // bind.
                if (!serviceBound) {
                    bindRequested = true;
                    final ServiceConnection c = audioServiceConnection;
                    bindService(service_intent, c, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }


    /**
     * Checks in order that external storage is mounted, that a playlist exists and the index is
     * valid, that the item is not a live stream, and that a ringtone request is made on a
     * telephony device. Passing all checks starts SetRingtoneService with the item, the playlist
     * folder and the sound type. Each failed check shows a long toast naming the problem.
     */
    private void setAsSound(int index, int ringtoneType) {
        boolean hasExternalStorage;
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            hasExternalStorage = true;
        }
        else {
            hasExternalStorage = false;
        }

        if (hasExternalStorage) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // may be set on devices whose phone type is NONE.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getSoundTypeName(ringtoneType);
                        String errorText =
                                getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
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
            String typeName = getSoundTypeName(ringtoneType);
            String errorText = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the readable name for one of the three RingtoneManager types and throws
     * IllegalArgumentException for any other value. The callers pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    // ------------- AndromoActivity implementation ---------------


    private static String getAnalyticsEventName() {
        // Produces "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137663_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the playlist again from the resource arrays in the background. An expander playlist
     * with the fixed id, source, modes and class name is published through the manager's static
     * holder before the service starts, so the service can read it when it handles the EXPAND
     * action. The manager is told to save after expanding, and PLAYLIST_EXPANDED later hides the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio137663_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio137663/playlist_589630_617121_137663";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio137663_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio137663_track_files);
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio137663_track_titles);
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137663_track_descriptions);
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio137663_track_types);
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137663_playlist.json");
        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter instance. It then scrolls to the position saved by saveListPosition,
     * default 0. Finally, once both playlist and service exist, it runs any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
        if (adapterBase == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio137663));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) adapterBase;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            int listIndex = prefs.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) return;
        if (audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts music that is playing or this list's own paused
            // track. autoPlayTrack is reset either way, so it is used at most once.
            if (audioService.isStopped() || (audioService.isPaused() && !isListPlaying)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isListPlaying))
                playTrack(0);
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Reads the mode name stored under "REPEAT_MODE", with OFF as the default, and converts it
     * with valueOf, which throws for a name that is not an enum constant. The playlist, service
     * and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.SoundBoardActivity",
                MODE_PRIVATE);

        Playlist.RepeatMode result = null;

        if (prefs != null) {
            final String prefName = "REPEAT_MODE";

            final String defaultModeName = Playlist.RepeatMode.OFF.name();
            final String curModeName = prefs.getString(prefName, defaultModeName);

            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(curModeName);
            result = repeatMode;
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                final Playlist.RepeatMode repeatMode = audioService.getRepeatMode();
                result = repeatMode;
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Starts from SEQUENTIAL, so the shown code returns SEQUENTIAL to every caller.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                final Playlist.ShuffleMode shuffleMode = audioService.getShuffleMode();
                result = shuffleMode;
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences.
     * When no row is fully visible, including on an empty list, NO_POSITION is stored as 0.
     * setupAdapter scrolls back to this value.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service is bound and holds the same playlist as this screen. The
     * transport buttons and the service receiver use it to decide whether to act through the
     * service.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if (audioService != null) {
            final AudioService service = audioService;

            if (playlist != null) {
                if (playlist.isSamePlaylist(service.getPlaylist())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * From Android M on, changing the system ringtone needs the separate write-settings grant.
     * Earlier versions report true without asking.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Starts from GSM, so a missing TelephonyManager counts as having a phone. Only a reported
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        int phoneType = TelephonyManager.PHONE_TYPE_GSM;
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            phoneType = manager.getPhoneType();
        }

        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item already exists. Otherwise it sets
     * progressStarted so that onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        boolean startProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        progressStarted = startProgress;
    }

    /**
     * Collapses the refresh action if present and clears progressStarted, so a menu rebuilt later
     * does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * Publishes the current playlist in the manager's static holder first, because the SAVE intent
     * names only the file and the service takes the list from that holder.
     */
    private void savePlaylist() {
        Intent service_intent = new Intent("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.action.SAVE", null, this, Audio137663_PlaylistManager.class);
        service_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137663_playlist.json");
        Audio137663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service_intent);
    }


    // ------------ OnClickListener implementation -----------


    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) index = playlist.getCurrentIndex();

                    service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                    int player_type = 1;
                    service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", player_type);
                    startService(service_intent);

                    String eventName = getAnalyticsEventName();
                    String eventContext = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard","Play", "Audio137663");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final String service_action = audioService.getPauseAction();
                    Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                    startService(service_intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final String service_action = audioService.getStopAction();
                    Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                    startService(service_intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    final String service_action = audioService.getPreviousAction();
                    Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                    startService(service_intent);
                } else {
                    // Without an active service playlist, previous only moves the playlist's
                    // current index, and notifyDataSetChanged redraws every row so the highlight
                    // follows. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    final String service_action = audioService.getNextAction();
                    Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                    startService(service_intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String statusText;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }

            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String statusText;

                // Worked cycle: OFF becomes ONE_TRACK with the "repeating current song" toast,
                // ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS returns to OFF. Each step persists
                // the mode through setRepeatMode.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        statusText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, statusText);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        statusText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, statusText);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        statusText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, statusText);
                        break;
                    }
                }
            }
        }
    }


    // ------------- PlaylistAdapter.ItemClickListener implementation -----------
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position
        // plays and logs a Play event.
        if (position < 0) return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String eventContext = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard","Play", "Audio137663");
    }


    // ----------- PlaylistAdapter.ContextMenuListener implementation -----------


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share)
        // and its item id carries the track index. onContextItemSelected relies on that split.
        // Nothing is added for an invalid index, and the ringtone entry is left out on devices
        // without telephony.
        final Playlist pl = playlist;
        if (pl != null) {
            if (pl.isValidIndex(index)) {
                AudioItem item = pl.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                int menuOffset = Menu.NONE;

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, menuOffset, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, menuOffset, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, menuOffset, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, menuOffset, R.string.audio_context_menu_share);
                }
            }
        }
    }


    // ------------- AndromoActivity overrides -------------


    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this screen's possible parent activities, taken from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent screen can be reached, passing this
        // activity and the "material" theme name.
        final String themeName = "material";
        return sParentChecker.isReachable(this, themeName);
    }


    // ------------ Activity overrides ------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant was given and a request is still pending, the flow continues into the
        // storage permission check. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else{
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    // Ringtone-type requests go through two grants in order: write-settings first
                    // and then storage. Without the first, the settings screen is opened and
                    // onActivityResult resumes the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }

                // Shares the track's now-playing line as plain text through a chooser-less
                // ACTION_SEND. A missing playlist or item shows an error toast instead.
                case 4: {
                    if (shareEnabled) {
                        int errorId = -1;

                        if (playlist != null) {
                            AudioItem i = playlist.getItem(itemId);
                            if (i != null) {
                                String shareStatus = buildNowPlayingText(i);
                                if (shareStatus.length() == 0) {
                                    shareStatus = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (errorId != -1) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }


                // Download-and-play. It builds a PendingIntent that will later start AudioService
                // with this track, the playlist id, the manager's action prefix, the title and a
                // nested PendingIntent that reloads the playlist file, and hands it to the cache
                // service to fire when the download finishes. Each PendingIntent gets a fresh
                // request code from RequestCodes, so two downloads do not share one.
                case 11: {
                    boolean startedDownload = false;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(itemId);
                        if (i != null && i.isCacheable()) {
                            if (!i.type.isLiveStream()) {
                                Playlist pl = playlist;

                                int requestCode = RequestCodes.next();
                                String title = i.title;

                                Intent playIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                                if (pl != null) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", pl.id);
                                }

                                String pl_manager_prefix = Audio137663_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", pl_manager_prefix);

                                if (title != null && !title.isEmpty()) {
                                    String text = title;
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", text);
                                }

                                String playlistFilename = "Audio137663_playlist.json";
                                Intent loadIntent = Audio137663_PlaylistManager.createLoadIntent(this, playlistFilename);

                                int loadRequestCode = RequestCodes.next();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                int playFlags = 0;
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, playFlags);

                                if (playPendingIntent != null) {
                                    startedDownload = true;

                                    // Calls the bound cache service directly when available.
                                    // Otherwise the same request is sent as a DOWNLOAD intent with
                                    // autoplay true and the play intent attached.
                                    if (cacheService != null) {
                                        cacheService.download(i.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        boolean autoplay = true;
                                        Intent service_intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", i.uri);
                                        service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", autoplay);
                                        service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(service_intent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    // A Play event is logged only when a download was actually handed off.
                    if (startedDownload) {
                        String eventName = getAnalyticsEventName();
                        String eventContext = getActivityTitleForAnalytics();
                        String eventLabel = "Audio137663";

                        Analytics.logEvent("Soundboard", "Play", eventLabel);
                    }
                    break;
                }

                // Queues a download with no autoplay, for cacheable items that are not live
                // streams, either directly or by starting the cache service with autoplay false.
                case 12: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(itemId);
                        if (i != null && i.isCacheable()) {
                            if (!i.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(i.uri);
                                }
                                else {
                                    boolean autoplay = false;
                                    Intent serviceIntent = new Intent(
                                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", i.uri);
                                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", autoplay);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem i = playlist.getItem(itemId);
                        if (i != null) {
                            cacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(itemId);

                    String eventName = getAnalyticsEventName();
                    String eventContext = getActivityTitleForAnalytics();
                    String eventLabel = "Audio137663";

                    Analytics.logEvent("Soundboard", "Play", eventLabel);
                    break;
                }

                // Pause acts only when the selected row is the current track of the playlist the
                // service is playing. Any other row is ignored, so pausing from a row cannot
                // affect a different track.
                case 16: {
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        final boolean isListAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isListAvailable) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }
                    }

                    if (isPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final String service_action = audioService.getPauseAction();
                        Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                        startService(service_intent);
                    }
                    break;
                }

                // Same rule as pause: stop is sent only for the row that the service is currently
                // playing from this playlist.
                case 17: {
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        final boolean isListAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isListAvailable) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }
                    }

                    if (isPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final String service_action = audioService.getStopAction();
                        Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                        startService(service_intent);
                    }
                    break;
                }

                // Restart. For the playing track it seeks the service to 0 and resets the cached
                // progress. For any other track it resets only the cached progress, which needs a
                // bound cache service. The list is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        boolean needUpdate = false;

                        final boolean isListAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isListAvailable) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }

                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached copy, directly through the bound cache service or by sending
                // a DELETE intent to it.
                case 19: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(itemId);
                        if (i != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(i.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", i.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Track info: remembers the item and shows progress dialog 3. onPrepareDialog then
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(itemId);

                        if (i != null) {
                            i.type.isLiveStream();
                            pendingItem = i;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and layout manager before anything reads them. Restored state is read
        // before the playlist decision, because showingTrackInfo and pendingItem affect the load
        // age. It then gets the playlist in one of three ways: an asynchronous load, a direct
        // build from resources, or waiting for a load or expansion that is already running.
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137663_activity_title);

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int appNameId = this.appNameId;
        if (appNameId == -1) {
            this.appNameId = appNameId = AppNames.getDefaultIndex(this);
        }

        // The bundle keys match the ones written by onSaveInstanceState. Restoring pendingItem
        // lets the track-info fetch run again after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, expandable playlists are loaded from the saved file.
        // Non-expandable ones are built right away from the four resource arrays and bound to the
        // adapter.
        if (!Audio137663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137663_track_types, R.array.Audio137663_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean isShowingTrack = (showingTrackInfo || pendingItem != null);
                // 86400000 ms is 24 hours, the largest age accepted for the saved file. While
                // track info is shown or being fetched, 0 is passed instead.
                long maxAge = 86400000L;
                if (isShowingTrack) maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String path = "Audio137663/playlist_589630_617121_137663";
                expander.id = path;
                expander =
                        expander.withResources(
                                this,
                                R.array.Audio137663_track_files,
                                R.array.Audio137663_track_titles,
                                R.array.Audio137663_track_descriptions,
                                R.array.Audio137663_track_types);

                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist.RepeatMode repeat = getRepeatMode();
                String tag = getClass().getName();

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = shuffle;
                expander.repeatMode = repeat;
                expander.className = tag;

                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already working, so its broadcast will deliver the playlist. After
            // recreation the saved flags are kept; on a first launch they are recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio137663_track_types, R.array.Audio137663_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio137663_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the rotation so we can compare later if it has changed
        Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded for onPause, which stops playback only when the rotation has not changed.
        if (disp != null) lastRotation = disp.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // being refilled after recreation.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running task and removes dialog 3, so
                        // the next showDialog(3) creates a fresh instance. If no task is running,
                        // the dialog only closes.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflator = getMenuInflater();
        menuInflator.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAsAction);
                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            final MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;

            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflator, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the content ad layout after the base class's delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                final String service_action = audioService.getStopAction();
                Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                startService(service_intent);
            }
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;

                saveListPosition();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String eventContext = getActivityTitleForAnalytics();

                Analytics.logEvent("Soundboard","Refresh", "Audio137663");
                break;
            }
            case R.id.goto_current_track: {
                // Shows the "no current track" toast whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    final String service_action = audioService.getStopAction();
                    Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                    startService(service_intent);
                }

                break;
            }
            case R.id.share: {
                handled = true;

                String statusText = "";

                // The service text is used only when it is non-empty and is not the no_track
                // string, and remote items get their URI appended. Without an active service, the
                // playlist's current item is used. If both give nothing, the text falls back to
                // the app name.
                if (audioService != null && audioService.isActive()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null) {
                        if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }

                            statusText += currentItem.uri;
                        }
                    }
                }
                else {
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        statusText = buildNowPlayingText(currentItem);
                    }
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);

                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

                if (disp != null) {
                    int rotation = disp.getRotation();

                    // if we haven't rotated the screen
                    if (lastRotation == rotation) {
                        final String service_action = audioService.getStopAction();
                        Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                        startService(service_intent);
                    }
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    final View trackInfoDialog = trackInfoView;
                    if (trackInfoDialog != null) {
                        TextView titleText = (TextView) trackInfoDialog.findViewById(R.id.title_text);
                        // An empty or null title falls back to the "track has no title" string, so
                        // the title row is never blank.
                        CharSequence title =
                                (trackTitle != null && trackTitle.length() > 0)
                                        ? trackTitle
                                        : getString(R.string.track_has_no_title);

                        if (titleText != null) titleText.setText(title);

                        View line = trackInfoDialog
                                .findViewById(R.id.artist_heading);

                        View divider = trackInfoDialog
                                .findViewById(R.id.artist_line);

                        TextView text = (TextView) trackInfoDialog.findViewById(R.id.artist_text);

                        String value = trackArtist;
                        if (value != null && value.length() > 0) {
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);

                            if (text != null) {
                                text.setText(value);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) line.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);

                            if (text != null) text.setVisibility(View.GONE);
                        }

                        line = trackInfoDialog
                                .findViewById(R.id.album_heading);

                        divider = trackInfoDialog.findViewById(R.id.album_line);
                        text = (TextView) trackInfoDialog.findViewById(R.id.album_text);

                        value = trackAlbum;
                        if (value != null && value.length() > 0) {
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);

                            if (text != null) {
                                text.setText(value);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) line.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);

                            if (text != null) text.setVisibility(View.GONE);
                        }

                        line = trackInfoDialog.findViewById(R.id.year_heading);
                        divider = trackInfoDialog.findViewById(R.id.year_line);
                        text = (TextView) trackInfoDialog.findViewById(R.id.year_text);

                        value = trackYear;

                        if (value != null && value.length() > 0) {
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(value);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) line.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        line = trackInfoDialog.findViewById(R.id.shoutcast_heading);

                        divider = trackInfoDialog.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoDialog.findViewById(R.id.shoutcast_text);
                        value = trackShoutcast;

                        if (value != null && value.length() > 0) {
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(value);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) line.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        line = trackInfoDialog.findViewById(R.id.description_heading);

                        divider = trackInfoDialog.findViewById(R.id.description_line);
                        text = (TextView) trackInfoDialog.findViewById(R.id.description_text);
                        value = trackDescription;

                        if (value != null && value.length() > 0) {
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(value);
                                text.setVisibility(View.VISIBLE);
                                // scroll after showing the text or else scrollView will be null
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoDialog.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the newly visible text
                                    // has been laid out; scrolling earlier would use the old
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                    );
                                }
                            }
                        }
                        else {
                            if (line != null) line.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Chooses how to fetch: StreamInfoTask2 for live streams whose URI passes
                // isHtmlChanged, empty info for a live stream whose URI equals lastBadHtml,
                // AssetInfoTask for bundled assets, and StreamInfoTask for other URIs. With no
                // pendingItem, the spinner is removed in a posted runnable, after this show call
                // has finished.
                AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingItem = item;
                            TrackLoadCallback task = new TrackLoadCallback(this, item);

                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(task);
                            activeTask = shoutcastTask;
                            String[] params = new String[] { item.uri };
                            shoutcastTask.execute(params);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        TrackInfoReadyListener task = new TrackInfoReadyListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(task);
                            activeTask = assetTask;

                            try {
                                AssetManager assetManager = getAssets();
                                String file = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder is put in front of the asset name. Example:
                                // folder "sounds" and uri "horn.mp3" open "sounds/horn.mp3"; a
                                // null or empty folder opens the uri as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) file = assetFolder + "/" + file;
                                AssetFileDescriptor fd = assetManager.openFd(file);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException err) {
                                err.printStackTrace();
                                activeTask = null;
                                pendingItem = null;

                                if (handler != null) handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(task);
                            activeTask = streamTask;
                            String[] params = new String[] { item.uri };
                            streamTask.execute(params);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio137663.this.removeDialog(3);
                            }
                        }
                        );
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = true;

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                final MenuItem modeItem = repeatModeMenu.findItem(menuItemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in checkPermissionThenSet. Only a first
        // result of GRANTED sets the sound; an empty result array, as when the request is
        // interrupted, sets nothing. The pending request is cleared after every result, including
        // those passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to the screen, it refreshes ads and acts on the manager's last status:
        // EXPANDED expands again, SAVED reloads the file with a one-day age limit, and any other
        // status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio137663_PlaylistManager.readStatus(this);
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
        // Runs only for configuration changes. The flag tells onDestroy to keep playback running
        // while the activity is recreated.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back. The scroll offset is taken from the live
        // dialog only while track info is showing; otherwise the last stored offset is kept in the
        // field but not written.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                View scroll_view = view.findViewById(R.id.scrollview);
                if (scroll_view != null) {
                    trackInfoScrollY = scroll_view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to SoundboardService with the START action and player type 1, unless a bind is
        // already in progress or done. It registers the service-state, ringtone-result and
        // playlist-manager receivers on the in-process LocalBroadcastManager. Each receiver is
        // created only when its field is null, so repeated onStart calls do not register it twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;

                Intent service_intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
                int playerType = 1;
                service_intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", playerType);

                final ServiceConnection c = this.audioServiceConnection;
                bindService(service_intent, c, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping the save while the manager is busy keeps this save from running at the same
            // time as the manager's own save or expansion of the same file.
            boolean logic = !Audio137663_PlaylistManager.isSavingOrExpanding(this);
            if (logic) savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            final ServiceConnection c = this.audioServiceConnection;
            unbindService(c);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            android.support.v4.content.LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.titleView = ((TextView) null);
        this.seekBar = ((SeekBar) null);

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        // -1 means no swatch color, so the last good color is kept.
        if (color != -1) toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
        // The user is leaving the screen, for example with Home, so running playback is stopped
        // unless the activity is being recreated for a configuration change.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                final String service_action = audioService.getStopAction();
                Intent service_intent = new Intent(service_action, null, this, audioService.getClass());
                startService(service_intent);
            }
        }
    }

    /**
     * Gets the service through the binder's reference. If the service has no playlist or an empty
     * one, it gets ours. If it holds the same playlist, this screen adopts the service's instance
     * so the rows show its current index and position. A different playlist is left untouched. Any
     * pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            AudioService service = (AudioService) serviceBinder.serviceRef.get();
            audioService = service;
            serviceBound = true;

            final Playlist list = playlist;
            if (list != null) {
                final AudioService active_service = audioService;
                if (active_service != null) {
                    Playlist active_list = active_service.getPlaylist();

                    if (active_list == null || active_list.size() == 0) {
                        active_service.setPlaylist(list);
                        active_service.playerType = 1;
                        active_service.setAutoPlay(false);
                    }
                    else if (list.isSamePlaylist(active_list)) {
                        playlist = active_list;
                        active_service.playerType = 1;
                        active_service.setAutoPlay(false);
                        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                        PlaylistAdapter adapter = (PlaylistAdapter)adapterBase;
                        if (adapter != null) {
                            adapter.setPlaylist(active_list);
                        }
                    }

                    // The explicit track request wins over the generic "play first track" flag,
                    // and both are cleared so the request runs only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            AudioCacheService service = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheService = service;
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio137663_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the loader reference together with the bound flag.
            playlistLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int typeOfPlayer = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
                        0);

                RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                if (adapterBase != null) adapterBase.notifyDataSetChanged();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 and is passed unchanged to both the bar and
                    // TimeFormatter.format.
                    int position =
                            intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        int timer_id = R.id.time_current;
                        timeCurrentView =
                                (TextView) findViewById(timer_id);
                    }

                    if (timeCurrentView != null) {
                        String timeText = TimeFormatter.format(position);
                        timeCurrentView.setText(timeText);
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else {
                if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        showTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService service = audioService;
            if (service != null) {
                final SeekBar bar = seekBar;
                if (bar != null) {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        bar.setProgress(position);

                        if (timeCurrentView == null) {
                            int timer_id = R.id.time_current;
                            timeCurrentView = (TextView) findViewById(timer_id);
                        }

                        if (timeCurrentView != null) {
                            String timeText = TimeFormatter.format(position);
                            timeCurrentView.setText(timeText);
                        }
                    }
                    else {
                        bar.setProgress(position);

                        if (timeCurrentView == null) {
                            int timer_id = R.id.time_current;
                            timeCurrentView = (TextView) findViewById(timer_id);
                        }

                        if (timeCurrentView != null) {
                            String timeText = "0:00";
                            timeCurrentView.setText(timeText);
                        }
                    }

                    if (service.isPlaying()) {
                        final long delayMillis = 1000L;
                        bar.postDelayed(seekUpdater, delayMillis);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before `playlist` is
                // replaced, while it still names the old list. A service with no playlist counts
                // as a match.
                boolean isInPlaylist = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Audio137663.this.playlist)) {
                        isInPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio137663_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // A freshly loaded list is saved again through the manager. The expanded
                    // branch skips this because the EXPAND request already asked the manager to
                    // save.
                    savePlaylist();

                    if (isInPlaylist) {
                        // Safe to use here because isInPlaylist is true only when audioService was
                        // non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isInPlaylist = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Audio137663.this.playlist)) {
                        isInPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio137663_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (isInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The expansion started by refresh or expandPlaylist has finished, so the progress
                // action is collapsed.
                hideRefreshAction();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio137663.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the player's state, returning whether any record changed. `owner` must be set before
     * execute, since every step reads the playlist and services through it. onPostExecute redraws
     * the list only when something changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio137663 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // File-existence checks run only when NetworkState.isWifi() returns true. When it
                // returns false, every saved or downloaded record is treated as having no file.
                boolean storageAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                AudioService audioService = owner.audioService;
                if (audioService != null) {
                    boolean isPlaylistActive = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;

                    // The service's current item is used only when it plays this playlist.
                    // Otherwise AudioItem.empty() is compared, and the checks that use isItem also
                    // require isPlaylistActive.
                    if (isPlaylistActive) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    final Playlist playlist = owner.playlist;
                    int count = playlist.size();

                    // The loop checks isCancelled on every item, so cancelling in onStop stops the
                    // scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean isItem = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(file)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(file);

                                // A record marked saved whose file is missing is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean cachedFileExists = false;

                                    if (storageAvailable) {
                                        if (owner.cacheService != null) {
                                            String cachedFilename = cacheItem.fileName;
                                            if (cachedFilename != null && cachedFilename.length() > 0) {
                                                cachedFileExists = new File(owner.cacheService.getFilePath(cachedFilename)).exists();
                                            }
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        owner.cacheService.setItemSaved(file, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState =
                                            cacheItem.state;

                                    // A DOWNLOADED record that is not yet saved becomes saved when
                                    // its file exists and is reset to NONE when it does not.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;

                                        if (storageAvailable) {
                                            if (owner.cacheService != null) {
                                                String cachedFilename = cacheItem.fileName;
                                                if (cachedFilename != null && cachedFilename.length() > 0) {
                                                    cachedFileExists = new File(owner.cacheService.getFilePath(cachedFilename)).exists();
                                                }
                                            }
                                        }

                                        if (cachedFileExists) {
                                            owner.cacheService.setItemSaved(file, true);
                                        }
                                        else {
                                            CacheItem.CacheState s =
                                                    CacheItem.CacheState.NONE;

                                            owner.cacheService.setItemStatus(file, s);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED downloads are queued again only while connected, and only
                                // for cacheable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !isItem) {
                                        CacheItem.CacheState s =
                                                CacheItem.CacheState.STOPPED;

                                        owner.cacheService.setItemStatus(file, s);
                                        changed = true;
                                    }
                                }
                            }

                            // The record of the track being played copies the service's state:
                            // playing and streaming gives STREAMING, playing gives PLAYING, paused
                            // gives PAUSED. A stopped player leaves the record unchanged.
                            if (isPlaylistActive && isItem) {
                                AudioCacheService cs = owner.cacheService;
                                CacheItem.CacheState playerState = null;
                                boolean changeStatus = false;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playerState =
                                                CacheItem.CacheState.STREAMING;

                                        changeStatus = true;
                                    }
                                    else {
                                        playerState =
                                                CacheItem.CacheState.PLAYING;

                                        changeStatus = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    playerState = CacheItem.CacheState.PAUSED;
                                    changeStatus = true;
                                }

                                if (changeStatus) {
                                    cs.setItemStatus(file, playerState);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // Without a service, only the file checks run; the queue and player-state
                    // updates are skipped.
                    final Playlist playlist = owner.playlist;
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;

                            if (owner.cacheService.hasItem(file)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(file);

                                if (cacheItem.saved) {
                                    boolean cachedFileExists = false;
                                    if (storageAvailable) {
                                        if (owner.cacheService != null) {
                                            String cachedFilename = cacheItem.fileName;
                                            if (cachedFilename != null && cachedFilename.length() > 0) {
                                                cachedFileExists = new File(owner.cacheService.getFilePath(cachedFilename)).exists();
                                            }
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        AudioCacheService service = owner.cacheService;
                                        boolean saved = false;

                                        service.setItemSaved(file, saved);
                                        changed = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (storageAvailable) {
                                            if (owner.cacheService != null) {
                                                String cachedFilename = cacheItem.fileName;
                                                if (cachedFilename != null && cachedFilename.length() > 0) {
                                                    cachedFileExists = new File(owner.cacheService.getFilePath(cachedFilename)).exists();
                                                }
                                            }
                                        }

                                        if (cachedFileExists) {
                                            owner.cacheService.setItemSaved(file, true);
                                        }
                                        else {
                                            CacheItem.CacheState s =
                                                    CacheItem.CacheState.NONE;

                                            owner.cacheService.setItemStatus(file, s);
                                        }

                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            if (!this.isCancelled()) {
                boolean trackChanged = ((Boolean) changed).booleanValue();

                if (trackChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
