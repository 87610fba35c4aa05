/*
 * Runs one soundboard screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and offers per-track actions to set a ringtone, notification or alarm sound,
 * download, share or show track info. The playlist is either built straight from the Audio141631
 * resource arrays or loaded and expanded by Audio141631_PlaylistManager, whose results come back
 * as local broadcasts. Playback commands go out as startService intents, while the binding gives
 * direct calls and a shared view of the service's playlist. onStart binds the service and
 * registers the receivers, onStop undoes both, and the `playlist` field is replaced whenever a
 * load or expand finishes. Permission dialogs, dialog state and saved instance state all carry
 * work across restarts and system screens through member fields.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click target for the transport buttons and as the adapter's row-click and
 * context-menu callback, so every user action on the list comes back through these interfaces.
 */
public class Audio141631 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed-dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
     * are a separate namespace from the permission request codes 1 to 3, which share the same
     * small numbers.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_CHECKING_TRACK = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * resuming the pending ringtone-type action.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Created in onCreate and assumed non-null afterwards. playTrack and the click handlers read
     * its adapter without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to attach the list and to save and restore the scroll position ("listIndex"
     * preference) around refreshes and pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Gates the share entry in the row context menu and its handling in onContextItemSelected. It
     * starts false and no shown code changes it.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item entirely.
     */
    private boolean shareMenuVisible = false;

    /**
     * Root view inflated for the track-info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved across restarts and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Title text shown by the track-info dialog. It is filled by applyTrackInfo or the tag
     * listener and persisted under "TrackInfoTitle".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status block for live streams built by applyTrackInfo. An empty value hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is currently being fetched. A non-null value means a fetch is in flight; it
     * is saved as "GettingTrackInfo" so onCreate can treat the restart as track-info pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed. It is written from the error callback
     * before the UI post, so it is volatile for cross-thread visibility, and
     * isDifferentFromLastError uses it to skip refetching that same stream.
     */
    volatile String lastBad7Html;

    /**
     * Per-type switches that decide which set-as entries appear in the context menu and whether
     * their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Toolbar refresh item captured in onCreateOptionsMenu. It is null when the menu has not been
     * built yet or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu then starts the
     * progress once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It keeps the refresh item in the menu and is persisted across
     * restarts.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Only ever cleared in the cache disconnect callback in the shown code.
     */
    private PlaylistLoader pendingPlaylistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text shown in the title view. It is saved so onCreate can restore it after a restart.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound reflects a live connection, while serviceBindRequested prevents a second
     * bindService call while the first is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    private boolean cacheBound;
    /**
     * True when the track resources need expansion through the playlist manager instead of being
     * built locally. It drives loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track-info dialog is meant to be visible. The dialog buttons clear it, and
     * onCreate restores it so a reload uses a zero max age.
     */
    boolean showingTrackInfo;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so rapid repeat-mode taps replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Fallback autoplay request that starts track 0. It is reset to false in onCreate and cleared
     * once autoplay is attempted.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. It takes precedence over
     * autoPlayPending and is cleared after its first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;

    /**
     * Created when the activity is constructed on the main thread, so posts from fetch callbacks
     * run their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, which gives a blinking
     * clock when BlinkTimer repeats it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and clock from the service and reschedules itself every 1000 ms while
     * playing. It stops rescheduling once playback stops, and it does nothing while seekBar is
     * null, which is the case until a POSITION_CHANGED broadcast looks the bar up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                //------------------------------------
                // Get current position of player
                //------------------------------------
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player reports none, so the clock shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    //-------------------------------------------
                    // Queue up next position update in 1 second
                    //-------------------------------------------
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. It starts from the title, adds a parenthesised list
     * of whichever of artist, album and year are non-empty, appends the URI for shareable items,
     * and falls back to the bare URI when there is no title. For example, title "Horn" with only
     * album "Pack" gives "Horn (Pack)", and the result is then wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String titleMessage = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Commas go only between values that are present, so artist plus year yields "(A,
                // Y)" with no empty slot for the album.
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artist;
                        if (haveAlbum)
                            itemTitle += ", " + album;
                        if (haveYear)
                            itemTitle += ", " + year;
                    }
                    else if (haveAlbum) {
                        itemTitle += album;
                        if (haveYear)
                            itemTitle += ", " + year;
                    }
                    else if (haveYear)
                        itemTitle += year;
                    itemTitle += ")";
                }

                // Shareable items get a space and their URI appended, so the shared text carries a
                // link to the sound.
                if (item.isShareable()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }
                titleMessage = itemTitle;
            }
            else {
                // Untitled items are described by their URI. With neither a title nor a URI, an
                // empty string is formatted into listening_to.
                String location = item.uri;
                if (location != null && location.length() > 0)
                    titleMessage = item.uri;
            }
        }
        return getString(R.string.listening_to, titleMessage);
    }

    /**
     * Index into AppNames, resolved once in onCreate and used as the fallback label when there is
     * nothing specific to share.
     */
    private int appNameId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a chosen set-as action across permission
     * dialogs and the system settings screen, with -1 meaning nothing pending. Each exit path of
     * the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the set-as flow, after write-settings access. It records the request, runs
     * setAsSound at once if storage write is already granted, and otherwise asks for it,
     * optionally after a rationale dialog. The grant result returns to onRequestPermissionsResult
     * under the same code. Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
     * context-menu group ids.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the user confirms first. Only OK actually
            // triggers the permission request, using the code stored in the field.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio141631.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    // Any button other than OK, and cancelling the dialog, drop
                                    // the pending action, so a later unrelated result cannot apply
                                    // a stale track index.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission is already held, so the type is applied immediately and the pending state
            // is cleared, since no callback will arrive to clear it.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.action.LOAD", null,
                this, Audio141631_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141631_playlist.json");
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields for a live stream. With real stream data, the title gets the
     * current song appended and a status block lists online or offline, current and unique
     * listeners, peak, max and bitrate, one per line. Otherwise only the item title is used.
     * Artist, album and year are cleared in both cases, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String lineBreak = System.getProperty("line.separator");
        // TrackInfo2.empty() is compared by reference, so only that exact object, and not an
        // equal-looking one, selects the plain branch.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle += lineBreak + lineBreak + trackInfo.getSongTitle();
            trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineBreak +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for a successful live-stream fetch, which may be called off the UI thread.
     * It clears the task and item at once, so a state save no longer records a fetch in flight,
     * and posts the dialog swap to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the activity does not
                    // restore it after a restart and restart the fetch.
                    removeDialog(DLG_CHECKING_TRACK);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, and persists its enum name
     * under "REPEAT_MODE" in the shared preference file that getRepeatMode reads. A non-empty
     * message is shown through the reused toast, while the options menu passes null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // commit writes synchronously, so the mode is stored before onPrepareOptionsMenu or a
        // restart reads it back.
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Looks the clock view up lazily, since views can be dropped between lifecycles. A missing
     * view makes the call a no-op.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState still persists it.
     * titleView is nulled in playTrack and onStop, which forces a fresh lookup here.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Selects the track in the playlist, then, only if the adapter yields an item and the service
     * is bound, hands the playlist to the service and starts it with a PLAY intent carrying
     * TRACK_INDEX. Without a bound service, only the current index moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Starting the service by intent, besides binding, lets playback continue
            // independently of this activity's binding. The bind only happens if no connection
            // exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of the set-as flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and, for ringtones, that
     * the device has telephony, and shows a toast for the first failure. Otherwise it hands the
     * item, asset folder and RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int type)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused when hasTelephony reports no phone radio, while
                    // notification and alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Playlist.folder is passed along because the item URIs are relative to it.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for
     * anything else. The shown callers pass only the alarm, notification and ringtone constants.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private static String getEventName() {
        // Produces "soundboard_event" by lower-casing "Soundboard" and adding "_event".
        return "Soundboard".toLowerCase() + "_" + "event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. It seeds
     * the manager with an empty playlist carrying the id, MANUAL source, current modes and
     * activity class, then sends EXPAND with the four array ids and asks for a save afterwards. It
     * shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio141631_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio141631/playlist_589630_617121_141631";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The seed playlist is stored on the manager before the EXPAND intent is sent.
        Audio141631_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio141631_track_files);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio141631_track_titles);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio141631_track_descriptions);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio141631_track_types);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141631_playlist.json");
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the adapter, creating it on first use, restores the saved
     * scroll position, then runs any pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different playlist, so playback already belonging to this playlist
     * is left alone.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141631));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private file. It is the same one saveListIndex writes,
        // and a missing entry scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track request is cleared after one attempt even when playback was
            // skipped. The generic track-0 request is cleared on the same path.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none was stored. valueOf throws
     * IllegalArgumentException if the stored text is not an enum name, but setRepeatMode stores
     * only name() values. The playlist and service fallbacks apply only when the preference lookup
     * gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null)
            return repeatMode;
        if (playlist != null)
            return playlist.repeatMode;
        if (audioService != null)
            return audioService.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts as SEQUENTIAL, which is non-null, so every call returns SEQUENTIAL before
     * reaching the playlist or service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null)
            return shuffleMode;
        if (playlist != null)
            return playlist.shuffleMode;
        if (audioService != null)
            return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. When no row is
     * fully visible, for example on an empty list, NO_POSITION becomes 0.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences savedListIndex = getPreferences(Context.MODE_PRIVATE);
            if (savedListIndex != null) {
                SharedPreferences.Editor editor = savedListIndex.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen is reachable, passing the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the service is bound and playing a playlist that isSamePlaylist considers
     * this one. It gates broadcast handling and whether prev and next go to the service.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and above, changing system sounds needs the special WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports. Older versions grant it at install, so the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices. A missing manager is treated as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps the name to.
     */
    private boolean isFileCached(String filename) {
        return  audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                (new File(audioCacheService.getFilePath(filename))).exists();
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu does not exist
     * yet, it sets a flag that onCreateOptionsMenu honours once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            // No refresh action yet; show progress once the options menu is created.
            startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a later menu rebuild does not
     * restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * False for a null URL or for the last URL that failed, in which case onPrepareDialog shows
     * empty info instead of fetching the same stream again.
     */
    private boolean isDifferentFromLastError(String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the `which` argument.
     * Back or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the set-as flow on API 23 and above. It records the request and, after the
     * user confirms, opens the system write-settings screen for this package. The return lands in
     * onActivityResult under REQ_WRITE_SETTINGS_PERMISSION, which continues with
     * ensureStoragePermission.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // toggle rather than a list of all apps.
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Moves the service onto a newly loaded playlist object while keeping its place. When the old
     * and new objects are the same playlist but do not match, it finds the service's current track
     * in the new object and sets that index. It also copies the playback position. If the service
     * plays an unrelated playlist, it returns without touching the service.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    // A different playlist id means the service is playing something else, which
                    // must not be replaced by this screen's list.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old index is trusted only if its item equals the service's current item.
                    // Otherwise the item is searched by identity and then by URI. For example, if
                    // the service is on index 3 and the old playlist's item 3 matches, the new
                    // playlist is set to 3.
                    int i = oldPlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(oldPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            i = -1;
                    }

                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // Copying the position lets the service resume at the same point in the track
                // after the object swap.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any real row starts
     * playing at once and is logged as a Play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio141631");
        }
    }

    /**
     * Encodes each choice as group id = action code (1 ringtone, 2 notification, 3 alarm, 4 share)
     * and item id = row position. onContextItemSelected decodes the same pair. The ringtone entry
     * also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returning from the write-settings screen continues the pending set-as action only if the
     * grant was given and both pending values are set. A refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play hands this playlist to the service and starts the
     * current index, or 0 without a playlist. Pause and stop forward intents. Prev and next go to
     * the service when it plays this playlist, and otherwise only move the local selection and
     * redraw the rows. Repeat cycles its mode.
     */
    @Override
    public void onClick(View v)
    {
        int id;
        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the PLAY intent so the track index refers
                    // to this list and not whatever the service held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio141631");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                }
                else {
                    // Without this playlist in the service, stepping just changes the highlighted
                    // current row. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.RepeatMode nextRepeat;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
                // showing its toast. Tapping twice from OFF ends on ALL_TRACKS.
                switch (repeat) {
                    case OFF:
                        nextRepeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context action: the item id is the row position and the group id is the action.
     * Recognised actions return true even when they decide to do nothing. Unknown groups, and an
     * item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Play
                case 14:
                // Groups 14 and 15 both start the chosen row, the same as a row tap.
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio141631");
                    break;

                // Pause
                case 16:
                    // Pause acts only on the row that is the service's current track in this
                    // playlist. Any other row is treated as handled without effect.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                    break;

                // Restart track
                case 18: {
                    // Restart rewinds the live player when the row is the current track, and in
                    // every case with a bound cache it resets the stored progress for the row's
                    // URI to 0. The list redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean redraw = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean selectable = samePlaylist && playlist.isCurrentIndex(index);
                        if (samePlaylist && selectable) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            redraw = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            redraw = true;
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Download and play
                case 11:
                    // Download and play. Non-cacheable items and live streams are skipped. The
                    // PLAY intent that should fire once the file is ready is built here, with
                    // track, player type, playlist id, manager prefix, title, and a nested
                    // PendingIntent that reloads the playlist file first.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                            break;
                        // Each PendingIntent gets a fresh request code. PendingIntents with the
                        // same code and an equivalent intent are reused and their extras are not
                        // compared, so different tracks would otherwise share one.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (thePlaylist != null)
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", thePlaylist.id);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio141631_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio141631_PlaylistManager.createLoadIntent(this,
                                "Audio141631_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache bound, the download is requested directly. Otherwise
                            // a DOWNLOAD intent carries the URI, an autoplay flag and the play
                            // PendingIntent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio141631");
                    }
                    break;

                // Download without autoplay
                case 12:
                    // Download without autoplay uses the same eligibility checks, then queues
                    // directly or sends a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                            break;
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancelling needs a bound cache service, since no intent fallback is sent
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Delete download
                case 19:
                    // Deletes the cached copy, through the bound service or, when it is not bound,
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Show track info
                case 6:
                    // Stores the item and shows the progress dialog. The actual fetch starts in
                    // onPrepareDialog, so it runs again if that dialog is shown after a restart.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DLG_CHECKING_TRACK);
                        }
                    }
                    break;

                // Ringtone flow: without write-settings access, the settings screen is requested
                // first, and otherwise storage permission is checked next. Either path ends in
                // setAsSound for the stored index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                            return true;
                        }
                        else {
                            requestSettingsPermission(1, index);
                            return true;
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                            return true;
                        }
                        else {
                            requestSettingsPermission(2, index);
                            return true;
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                            return true;
                        }
                        else {
                            requestSettingsPermission(3, index);
                            return true;
                        }
                    }
                    break;

                // Sharing builds a text/plain ACTION_SEND with the item description, falling back
                // to the app name when that text is empty. A missing item or playlist shows an
                // error toast instead.
                case 4:
                    if (shareEnabled) {
                        int errorMessageId = 0;
                        String label;
                        Intent txtIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    label = AppNames.getName(this, appNameId);
                                    message = getString(R.string.listening_to, label);
                                }
                                txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                                txtIntent.setType("text/plain");
                                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (txtIntent != null)
                            startActivity(txtIntent);
                        else if (errorMessageId != 0)
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the autoplay extra, and gets the
     * playlist. An expandable playlist is loaded from the saved file by the manager service, a
     * plain one is built directly from resources and shown at once. If the manager is already
     * busy, as after a rotation, it only restores the flags and progress indicator.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio141631_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNames.getDefaultIndex(this);

        Intent intent;
        // True when track info was being shown or fetched before the restart.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore value of members from saved state.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight fetch also counts as pending track info, which forces the playlist
            // reload below to use a zero max age.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setStatusText also puts the text back into the title view.
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no launch request. A valid index is played by refreshList or the service
            // connection, whichever runs when both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // isLoading guards against starting a second load when the manager service is still
        // working for a previous instance of this screen.
        if (!Audio141631_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141631_track_types,
                                                       R.array.Audio141631_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved file up to one day old is
                // accepted. With track info pending, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ?
                        24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored modes, and the list is filled immediately.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio141631/playlist_589630_617121_141631";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.withResources(this,
                                R.array.Audio141631_track_files,
                                R.array.Audio141631_track_titles,
                                R.array.Audio141631_track_descriptions,
                                R.array.Audio141631_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the flags. After a restart, the saved values restored
            // above are kept.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction =
                                     Playlist.isExpandable(this, R.array.Audio141631_track_types,
                                                           R.array.Audio141631_track_files);
            if (Audio141631_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream that playback uses, even while
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation. onPause compares it to tell a rotation apart from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and both ways of closing it clear showingTrackInfo.
     * Cancelling the indeterminate progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DLG_CHECKING_TRACK:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only tears down state while a task exists. Without one, the
                        // dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_CHECKING_TRACK);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the share item only when shareMenuVisible is true, and keeps the refresh item only
     * when needRefreshAction is true, capturing it for progress display. Progress requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity finishes for good, but not on a configuration change. It
     * also cancels any running info fetch so its callback no longer targets this instance.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null) {
            // Stop playback unless the activity is being destroyed for a configuration change.
            if (!configChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                startService(intent);
            }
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
     * Handles toolbar actions. Any item not marked as handled, including the shuffle items and the
     * repeat items when there is no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean combinedResult = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                combinedResult = true;
                break;
            }

            // Refresh playlist.
            case R.id.refresh:
                // The scroll position is saved first so the refreshList call after expansion
                // returns to the same row.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio141631");
                combinedResult = true;
                break;

            case R.id.share:
                String txt = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, and appends the URI of a shareable current item. Without an active
                // service it describes the playlist's current item, and as a last resort it uses
                // the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        txt = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (txt.length() > 0)
                            txt += " ";
                        txt += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        txt = describeItem(audioItem);
                    }
                }
                if (txt.length() == 0) {
                    String label = AppNames.getName(this, appNameId);
                    txt = getString(R.string.listening_to, label);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                startActivity(intent);
                combinedResult = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    combinedResult = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    combinedResult = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    combinedResult = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                combinedResult = true;
                break;
        }

        return combinedResult ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Rotation recorded in onCreate. -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Stops playback on pause unless the display rotation has changed since onCreate. For example,
     * created at ROTATION_0 and paused after turning to ROTATION_90 compares 1 with 0, so the
     * sound keeps playing through the restart. It also saves the scroll row and clears
     * configChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Intent intent;
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();
        configChanging = false;
    }

    /**
     * Refreshes a dialog before each display. The track-info dialog shows each section (artist,
     * album, year, stream status, description) only when its text is non-empty, hiding heading,
     * divider and text together. The progress dialog starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText;
                    View headerView;
                    View lineView;
                    TextView infoText;

                    // Set value for track title.
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title text, which is the case
                    // after a file-tag fetch, since that path clears the title.
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    // Display artist heading if valid artist value exists.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }

                    // Display album heading if valid album value exists.
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }

                    // Display year heading if valid year value exists.
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }

                    // Display Shoutcast heading if valid Shoutcast data exists.
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }

                    // Display description heading if valid description exists.
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new description has not been laid
                            // out yet. Scrolling immediately would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_CHECKING_TRACK) {
            // Start up an AsyncTask to fetch track info.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream that failed last time is not refetched. It goes straight to the
                    // dialog with empty stream data.
                    if (isDifferentFromLastError(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(final String url, final int errorCode)
                            {
                                final AudioItem item = audioItem;
                                // Recorded before the UI post so a quick retry of the same stream
                                // already sees the failure. The dialog is still shown, together
                                // with a metadata-not-available toast.
                                lastBad7Html = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(DLG_CHECKING_TRACK);
                                            Toast.makeText(Audio141631.this, R.string.metadata_not_available, Toast.LENGTH_LONG).show();
                                            showingTrackInfo = true;
                                            showDialog(DLG_TRACK_INFO);
                                            setStatusText(item.uri);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask2 streamInfo = new StreamInfoTask2(listener);
                        trackInfoTask = streamInfo;
                        streamInfo.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // Unreadable tags arrive as null: handled as "not available".
                            if (trackInfo == null) {
                                onNotAvailable(audioItem);
                                return;
                            }
                            final AudioItem item = audioItem;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_CHECKING_TRACK);
                                        // File tags supply only artist, album and year. The title,
                                        // stream status and description are cleared so values from
                                        // an earlier dialog do not remain.
                                        trackInfoTitle = "";
                                        trackInfoArtist = trackInfo.artist != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo.album != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo.year != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                        setStatusText(item.uri);
                                    }
                                });
                            }
                        }

                        public void onNotAvailable(final AudioItem item)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_CHECKING_TRACK);
                                        Toast.makeText(Audio141631.this,
                                                R.string.could_not_get_track_data,
                                                Toast.LENGTH_LONG).show();
                                        setStatusText(item.uri);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(listener);
                        trackInfoTask = assetInfo;
                        try {
                            String location = audioItem.uri;
                            // Asset URIs are relative to the playlist folder. Folder "sounds" and
                            // URI "horn.mp3" open "sounds/horn.mp3", and an empty folder uses the
                            // URI as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                location = folder + "/" + location;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch then clears the fetch and shows the
                            // could-not-get-data toast.
                            AssetFileDescriptor assetDesc = getAssets().openFd(location);
                            assetInfo.execute(assetDesc);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_CHECKING_TRACK);
                                        Toast.makeText(Audio141631.this,
                                                R.string.could_not_get_track_data,
                                                Toast.LENGTH_LONG).show();
                                        setStatusText(audioItem.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfo = new StreamInfoTask(listener);
                        trackInfoTask = streamInfo;
                        streamInfo.execute(audioItem.uri);
                    }
                }
            }
            else {
                // No item to inspect, for example after its state was lost, so the progress dialog
                // is removed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DLG_CHECKING_TRACK);
                            Toast.makeText(Audio141631.this,
                                    R.string.could_not_get_track_data,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode before each menu display. Any
     * unexpected value maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission result for request codes 1 to 3 and applies the matching
     * type to pendingTrackIndex when the first result is a grant. An empty result array, as after
     * an interrupted request, counts as denied. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            // ringtone
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            // notifications
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            // alarms
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to a stopped screen, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a fresh expansion, SAVED reloads a file up to
     * 86,400,000 ms (one day) old. Other statuses leave the current list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand existing playlist from file, if possible.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio141631_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, so the flag tells onDestroy and onUserLeaveHint not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The dialog scroll offset is read
     * from the live view only while track info is showing, and otherwise the last stored value is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * When the service connects, it takes the live service object. If the service has no playlist
     * it receives this one, and if it already holds the same playlist that object is adopted so
     * the list shows the service's current index. Any pending autoplay then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // Swapping to the service's own object means index changes made by the service
                    // appear in this screen without copying.
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // Autoplay is tried here as well as in refreshList, because either the playlist or
                // the connection may arrive last.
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, it keeps the cache service, selects the shared "audio_cache.dat" cache and
     * calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio141631_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Reads the player type, binds the soundboard service once, and registers three local
     * receivers for playback, ringtone and playlist-manager broadcasts. Each registration is
     * guarded by a null check and undone in onStop, so repeated start and stop cycles never
     * register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind goes to SoundboardService with the START action and player type 1.
            // audioConnection casts the returned binder's service to AudioService.
            Intent mediaIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                    this, SoundboardService.class);
            mediaIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(mediaIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters every receiver, drops view references so they are looked up again, and
     * hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio141631_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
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
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor)
    {
        // -1 means no swatch colour, which keeps the previous value.
        if (color != -1)
            toolbarColor = color;
    }

    /**
     * Runs when the user leaves by choice, such as pressing Home. Playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Stop playback if not from a configuration change.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and starts a SAVE to the same JSON file that
     * loadPlaylistFile reads. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.action.SAVE", null,
                this, Audio141631_PlaylistManager.class);
        saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141631_playlist.json");
        Audio141631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries with the playlist, network and playback state,
     * and returns whether any entry changed so onPostExecute redraws the list. It reads owner's
     * fields directly and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio141631 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // currentItem is the service's current item only when it plays this playlist.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                // A saved flag survives only on Wi-Fi with the file present. A
                                // DOWNLOADED entry becomes saved under those conditions and is
                                // reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(onWifi && owner.isFileCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(fileName, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are re-queued when online, but only for cacheable
                                // non-live items.
                                if (online && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is turned into STOPPED.
                                    if (!samePlaylist || !currentTrack) {
                                        owner.audioCacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (samePlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved and downloaded checks run. The continue
                    // statements skip entries that needed no change, so `changed` stays false for
                    // them.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (owner.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.saved) {
                                    if (!(onWifi && owner.isFileCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(fileName, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                else {
                                    if (onWifi && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setItemSaved(fileName, true);
                                    else
                                        owner.audioCacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Reacts to playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with
     * the current modes, resync the service's position, refill the list and, if the service held
     * no playlist or this one, point the service at the new object. NOT_LOADED falls back to
     * expanding from resources. ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean update;
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced, since after the swap the
                // comparison would use the new object.
                update = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio141631_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Required to resolve "duplicate" (different object) playlists.
                    syncPlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written back at once. The expanded branch does
                    // not save, since expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                update = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio141631_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Required to resolve "duplicate" (different object) playlists.
                    syncPlaylist(playlist);
                    // refreshList should handle autoplay if it hasn't already been done.
                    refreshList();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionValue = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (actionValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus action2 = PlaylistStatus.valueOf(actionValue);
                    switch (action2) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects playback broadcasts, and ignores all of them unless the service is playing this
     * screen's playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and
     * clock, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, so it is looked up again here.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the bar and clock show the
                    // start.
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
