/*
 * Soundboard screen that shows a playlist of tracks in a RecyclerView, plays them through a bound
 * audio service, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * view its tags, or manage its cached download. When the resource arrays need expanding, onCreate
 * asks the Audio230843_PlaylistManager service to load a saved JSON playlist; its broadcasts reach
 * PlaylistManagerReceiver, which adopts the manager's static playlist, hands it to the audio
 * service and refreshes the list; "not loaded" triggers an expand from resources. Otherwise the
 * playlist is built directly from the arrays. The service binding and three local receivers live
 * from onStart to onStop. Sound setting passes through write-settings and storage permission
 * checks, keeping the type and track in pending fields across each round trip.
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

import com.lorvaza.sfxclashroyale.Playlist.AdvanceReason;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistSource;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio230843 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means unset; onCreate replaces it with AppNames.getDefaultIndex, and the share paths use
     * it to name the app when there is no track text.
     */
    int appNameId = -1;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; onStop only
     * unbinds while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time before
     * the connection callback arrives; onStop clears it so the next onStart binds again.
     */
    private boolean serviceStartRequested = false;
    /**
     * Written by the cacheConnection callbacks: true on connect, false on disconnect.
     */
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * These flags are read both when the context menu is built and again when an entry is chosen,
     * so switching one off hides the entry and also ignores a stale selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = false;
    /**
     * While false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionShown = false;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader playlistLoader;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once the playlist and the service
     * are both present, then clears it; autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, and cleared in onPause; onDestroy and onUserLeaveHint do not
     * stop playback while it is true.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu holds the refresh item; showRefreshAction and hideRefreshAction
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it, and it is kept in the saved instance state.
     */
    private boolean progressActionPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * The playlist being shown; it is replaced by the manager's loaded or expanded playlist, and
     * by the service's own instance in onServiceConnected when both have the same identity, so the
     * two share one object.
     */
    private Playlist playlist;
    private TextView currentTimeView;

    /**
     * Builds share text as "title (album, artist, year)", leaving out missing parts and the
     * parentheses when all three are empty; for example title "Horn" with only artist "Crowd"
     * gives "Horn (Crowd)". With no title the uri alone is used and nothing is appended. A
     * shareable item gets its uri added after a space. The text is then put into the listening_to
     * string, and a null item gives an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            } else {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                listeningText = trackTitle;
                // The comma logic depends on the first present part: album leads, else artist,
                // else year, and each later part gets a ", " prefix.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = trackTitle + " (";
                    if (hasAlbum) {
                        listeningText += albumName;
                        if (hasArtist) {
                            listeningText += ", " + artistName;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artistName;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // Only the titled branch appends the uri, because an untitled item already uses
                // its uri as the whole text.
                if (item.isShareable()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Final step before setting a sound: it needs the external storage write permission. When it
     * is missing, a rationale dialog or a direct request is shown and the method returns;
     * onRequestPermissionsResult then finishes the job using the pending fields. When granted, it
     * maps the internal type (1, 2 or 3) to a RingtoneManager type and calls setAsSound at once.
     */
    private void handlePermissionAndSet(final int type, final int track) {
        // Stored first so the dialog listeners, onActivityResult and onRequestPermissionsResult
        // can all read the type and track after this method returns.
        pendingRequestCode = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals type here, so the
                                        // request code is 1, 2 or 3, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio230843.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request so
                                        // no later callback resumes it.
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The type itself is used as the request code; onRequestPermissionsResult switches
                // on RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND.
                ActivityCompat.requestPermissions(Audio230843.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The sound is not set here; it is set when the permission result arrives.
            return;
        }
        switch (type) {
            case RINGTONE:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type sets nothing but still clears the pending fields below.
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * (onCreate uses one day, or 0 while track info is showing or being fetched). The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.action.LOAD", null,
                this, Audio230843_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a live stream. It is called from the stream query listener,
     * so the dialog work is posted to the main-thread handler. It clears pendingTask and
     * pendingTrackItem first, so that a state save made in the meantime does not record a query
     * that has already finished.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    trackInfoTitle = item.title;
                    String shoutcast = "";
                    String nl = System.getProperty("line.separator");
                    // An info equal to TrackInfo2.empty(), as passed by onPrepareDialog when
                    // isNewStatus is false, leaves the status block empty, so onPrepareDialog
                    // hides that section.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title goes after a blank line under the item
                            // title; an empty song title adds nothing.
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        shoutcast += getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year here, so these are cleared and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the scroll view starts at the top for a new item rather than
                    // keeping the previous item's offset.
                    trackInfoScrollY = 0;

                    // The dialog content is filled from the fields above in onPrepareDialog, which
                    // runs only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in the PREFERENCES file, where getRepeatMode reads it back. A null or empty
     * toastText shows no toast, as the options menu path passes null.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call straight after this reads
                // the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // One Toast is created and then reused, so rapid taps replace its text instead of
            // queueing more toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id; tapping outside
     * or pressing back goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true when currentStatus is non-null and differs from lastBadHtml; a null value gives
     * false.
     */
    private boolean isNewStatus(final String currentStatus) {
        boolean isNew = false;
        if (currentStatus != null && !currentStatus.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * On API 23 and later, changing system sounds needs the write-settings permission, which is
     * granted only from the system settings screen. OK opens that screen for this package with
     * REQUEST_WRITE_SETTINGS, and onActivityResult rechecks and resumes through
     * handlePermissionAndSet; Cancel or dismissing drops the pending request.
     */
    private void handleSettingsPermission(final int type, final int track) {
        pendingRequestCode = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface,
                                        final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it, and looks the title view up
     * again when it is null, as it is after onStop or playTrack.
     */
    private void setStatusText(final String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Makes the track current, hands the playlist to the service and sends a play intent carrying
     * the index. The item is looked up through the adapter only to check the index: a null adapter
     * or an index it does not know leaves the service alone, although the playlist's current index
     * has already moved. Needs recyclerView, which onCreate sets.
     */
    private void playTrack(final int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Sent with startService so playback keeps running after the activity unbinds in
            // onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, track);
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then receives the service.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each precondition in order and shows a toast for the first one that fails: external
     * storage mounted, a playlist present, a valid index, not a live stream, and for ringtones a
     * phone radio. If all pass, it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type; the result arrives as a local broadcast.
     */
    private void setAsSound(final int track, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(track)) {
                selectedItem = playlist.getItem(track);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Devices whose phone type is NONE cannot take a ringtone, so only that type
                    // is refused; notification and alarm sounds still go ahead.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException. In this class setAsSound is only
     * reached with those three types.
     */
    private String getSoundTypeName(final int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Lowercases EVENT_NAME and adds a suffix, so "Soundboard" becomes "soundboard_event".
     */
    private static String getEventName() {
        String name = EVENT_NAME;
        return name.toLowerCase() + "_event";
    }

    private AudioCacheService audioCacheService;

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * request playlist carrying the id, source, current modes and class name is placed in the
     * manager's static slot before the intent is sent, so it is there when EXPAND is handled. The
     * manager saves the result to FILENAME_PLAYLIST and replies with PLAYLIST_EXPANDED or ERROR;
     * refresh progress shows until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio230843_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = PLAYLIST_HASH;
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist requestPlaylist = expander.build();
        Audio230843_PlaylistManager.setCurrentPlaylist(requestPlaylist);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230843_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230843_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230843_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230843_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is requested here; if the menu is not built yet, progressActionPending carries
        // the request to onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards. It then scrolls to the position saved by saveListPosition and runs any
     * pending autoplay. If the service is not bound yet it returns before autoplay, and
     * onServiceConnected runs it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio230843);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, separate from PREFERENCES, which
        // holds the repeat mode.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track from the launching intent wins over the generic track-0 autoplay.
        // Playback starts only when the service is stopped, or paused on another playlist, so a
        // session in progress on this playlist is not restarted; for example autoPlayTrack 3 with
        // the service paused on this playlist plays nothing. The flags are cleared either way, so
        // autoplay is tried once.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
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
     * As written, returns ShuffleMode.SEQUENTIAL, which is the mode given to every playlist built
     * or adopted here.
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
     * Stores the first fully visible row under "listIndex" for refreshList to restore.
     * NO_POSITION, returned for an empty list or when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
            if (prefs1 != null) {
                SharedPreferences.Editor editor1 = prefs1.edit();
                if (editor1 != null) {
                    editor1.putInt("listIndex", index);
                    editor1.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist has the
     * same identity as this one. It gates AudioServiceReceiver and decides whether prev and next
     * go to the service.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }


    /**
     * Below API 23 the write-settings permission is granted at install time, so the method returns
     * true there without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    // Hands a freshly loaded or expanded playlist to the service, keeping its current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // A null service or null new playlist changes nothing. When the service has no playlist
        // yet, the new one is handed over directly without copying any position.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is only recomputed when the service's playlist differs from the one
                // currently held here but has the new playlist's identity; a service playing
                // another playlist returns without change.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's stored index no longer points at the item it is playing,
                    // the item is looked up in the new list, first by item and then by uri. For
                    // example, an item at index 4 in the old list that sits at index 5 in the
                    // reloaded one gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied so the service's seek position carries over into
                // the replacement playlist.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * These three values serve both as the internal sound-type codes and as the permission request
     * codes. REQUEST_WRITE_SETTINGS is a separate code for the settings screen result.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Connection to the playback service. On connect it reconciles the two playlists: if the
     * service holds a non-empty playlist with this playlist's identity, the activity adopts the
     * service's instance, keeping its index and state; if the service holds none or an empty one,
     * it receives this playlist; a service busy with another playlist is left alone. Any pending
     * autoplay then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() can give null, which
            // the check below handles.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Without a loaded playlist nothing is reconciled and autoplay waits for refreshList,
            // which runs once the manager's broadcast arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            }
            // Unlike refreshList, this path plays without checking whether the service is already
            // playing.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and merges the per-screen cache file into it,
     * deleting that file afterwards. On disconnect it clears the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio230843_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }

    };

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * flag stays set so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        progressActionPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Puts the current playlist in the manager's static slot before sending SAVE, so the manager
     * writes this instance to FILENAME_PLAYLIST; the reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.action.SAVE", null,
                this, Audio230843_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio230843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings cache entries into line with network state and playback. It
     * unmarks saved files whose file is gone or when caching is not allowed, promotes or resets
     * finished downloads, re-queues queued items when connected, marks stray PLAYING or STREAMING
     * rows as STOPPED, and sets the current item's state from the service. It returns whether
     * anything changed so onPostExecute can redraw the list. activity must be assigned before
     * execute.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Keeping files requires Wi-Fi, while starting queued downloads needs any
                // connection.
                final boolean cachingIsAllowed = NetworkState.isWifi();
                final boolean downloadingIsAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared against the
                        // empty item, so no row here counts as the current one.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item so onStop's cancel(true) ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A saved entry stays saved only while caching is allowed and its
                                // file name is non-empty and exists on disk; otherwise it is
                                // unmarked and the list needs a redraw.
                                if (cacheItem.saved) {
                                    if (!cachingIsAllowed
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemSaved(filename, false);
                                        changed = true;
                                    }
                                } else { // not permanent, and possibly downloaded
                                    final CacheItem.CacheState state = cacheItem.state;
                                    // A finished download becomes a saved entry when it may be
                                    // kept and its file exists; otherwise it is reset to NONE.
                                    // Both outcomes count as a change.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingIsAllowed
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            activity.audioCacheService.setItemSaved(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed back to the download queue when
                                // connected, but only for cacheable, non-live items.
                                if (downloadingIsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming that is not the
                                    // current item of the playing playlist is set to STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is refreshed from the service on every
                            // pass: streaming or playing while it plays, PAUSED while paused; a
                            // stopped service leaves the status unchanged.
                            if (playingPlaylist && isCurrentItem) {
                                final boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    final boolean paused = activity.audioService.isPaused();
                                    if (paused) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the saved and downloaded reconciliation
                    // runs; queue and playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    if (!cachingIsAllowed
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemSaved(filename, false);
                                        changed = true;
                                    }
                                } else { // not permanent, and possibly downloaded
                                    final CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingIsAllowed
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                            activity.audioCacheService.setItemSaved(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Read on the background thread in doInBackground; a null value there would throw on the
         * first dereference.
         */
        Audio230843 activity;

    }

    private PlaylistCacheTask cacheTask;
    /**
     * Vertical scroll offset of the track-info description; saved in onSaveInstanceState and
     * applied by onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Set in onCreate; onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while registered; the null checks in onStart keep it from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean sFirstRun = true;

    /**
     * Written from a handler-posted runnable after a stream query fails and compared against in
     * isNewStatus; it is saved across recreation under KEY_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * Bundle keys for onSaveInstanceState and onCreate; a key must stay the same on both sides or
     * its restored value reads as null, false or 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    /**
     * True when the resource arrays hold entries that the manager must expand. It chooses between
     * loading and building directly in onCreate, and enables the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * While true, onPrepareDialog fills the info dialog from the trackInfo fields; either dialog
     * button clears it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before the progress dialog is shown so onPrepareDialog knows which item to query; it is
     * cleared when the query ends or fails, and saved as a parcelable while set.
     */
    AudioItem pendingTrackItem;
    /**
     * The running tag query, cancelled from the progress dialog's cancel listener or in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Obtained in onServiceConnected and dropped in onDestroy; every use checks it for null
     * because the binding may not have arrived yet.
     */
    private AudioService audioService;
    /**
     * Identity given to every expander, which the playlist identity checks compare.
     */
    private static final String PLAYLIST_HASH = "Audio230843/playlist_589630_617121_230843";
    private int toolbarColor;
    /**
     * -1 means no permission flow is in progress; otherwise these hold the sound type (1 to 3) and
     * the track index until a callback finishes the flow.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private String statusText;
    private TextView trackTitleView;


    /**
     * Name of the JSON file the manager loads, saves and expands into.
     */
    private static final String FILENAME_PLAYLIST = "Audio230843_playlist.json";
    /**
     * Shared preference file that holds REPEAT_MODE, separate from the activity-private file used
     * for listIndex.
     */
    private static final String PREFERENCES = "com.lorvaza.sfxclashroyale.SoundBoardActivity";

    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int, so computing it before widening to long
     * does not overflow.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's replies. A loaded or expanded playlist is taken from the
     * manager's static slot, given the persisted repeat and shuffle modes, synced into the service
     * and shown; the loaded path also saves it again. A not-loaded reply starts an expand from
     * resources, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before the playlist field is replaced, so the service is updated only if
                // it had no playlist or had the previous one here.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio230843_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes replace those in the file, so the user's current repeat
                    // choice wins over the saved file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving after a load rewrites the file with the reapplied modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays instead.
                expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio230843_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress is hidden even when the manager's slot is empty, so the refresh spinner
                // does not stay stuck.
                hideRefreshAction();
                return;
            }
            if (!"com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Handles playback broadcasts, but only while the service plays this playlist. State changes
     * redraw the rows, position updates move the seek bar and time label, and errors put the
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A state change can affect any row's icon, so the whole list is rebound.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up again while it is null, as it is after onStop.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Copies the service's current position to the seek bar and time label and posts itself again
     * every 1000 ms while the service is playing. It stops when playback stops or when seekBar is
     * null, as onStop leaves it. A position of -1 means no position is available, and the label
     * then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        final long delay = 1000L;
                        // Posting through the seek bar ties the repeat to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    /**
     * Each tick flips the time label between visible and invisible; nothing changes while the
     * label has not been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        final int visible = titleVisible
                                ? View.VISIBLE
                                : View.INVISIBLE;
                        currentTimeView.setVisibility(visible);
                        titleVisible = !titleVisible;
                    }
                }
            });
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * background query callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Rotation at onCreate; onPause compares it with the current rotation to tell a rotation from
     * leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and the first
     * autoplay attempt resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int initialScrollFlag = -536870913;
    private int initialScrollValue = -536870913;

    @Override
    public final void onItemClick(final int position) {
        // RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, so negative
        // positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_NAME, "Play", "Audio230843");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the track position, which onContextItemSelected reads back. An invalid position
     * adds no header or entries; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230843_activity_title);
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
     * Class names read from a resource array, which the base activity uses for its parent
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a request
     * is pending, the flow resumes with the storage permission step; otherwise the pending request
     * is dropped. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    handlePermissionAndSet(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    static final String EXTRA_TRACK_INDEX
            = "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE
            = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
    private static final String EVENT_NAME = "Soundboard";

    /**
     * Transport buttons and mode indicators. Play hands over the playlist and plays its current
     * index, or 0 without a playlist. Prev and next go to the service only while it plays this
     * playlist; otherwise they just move the list's current index and redraw. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing the playlist over first makes the index below refer to this list even if
                // the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null
                        ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_NAME, "Play", "Audio230843");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without playback the move is local to the playlist and nothing is played;
                    // the redraw shows the new current row.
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
            if (isPlayingPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // For example, ONE_TRACK goes to ALL_TRACKS with the "repeating all songs" toast.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action. Groups 1 to 3 check
     * write-settings first, then storage, before setting a sound; 4 shares; 6 fetches track info;
     * 11 downloads and then plays; 12 queues a download; 13 cancels one; 14 and 15 play; 16 and 17
     * pause or stop; 18 resets progress; 19 deletes the cached file. An id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                // The flag is checked again so that an entry left in a menu built earlier does
                // nothing once its flag is off.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(RINGTONE, track);
                    } else {
                        handleSettingsPermission(RINGTONE, track);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(NOTIFICATION_SOUND, track);
                    } else {
                        handleSettingsPermission(NOTIFICATION_SOUND, track);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(ALARM_SOUND, track);
                    } else {
                        handleSettingsPermission(ALARM_SOUND, track);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(track);
                        if (sharedItem != null) {
                            String status = getListeningText(sharedItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(track);
                    // pendingTrackItem must be set before showDialog, because onPrepareDialog
                    // reads it to start the query.
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if (downloadItem != null
                            && downloadItem.isCacheable()
                            && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent below gets its own request code from
                        // RequestCodes.next(), so the system does not merge it with another
                        // PendingIntent built from an equal intent.
                        final int playRequestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String podcastTitle = downloadItem.title;
                        final Intent playIntent = new Intent(
                                "com.lorvaza.sfxclashroyale.audio.action.PLAY", null,
                                Audio230843.this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, track);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (downloadPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio230843_PlaylistManager.getActionPrefix());
                        if (podcastTitle != null && !podcastTitle.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", podcastTitle);
                        }
                        // The playback service receives a PendingIntent for the manager's load
                        // intent, so it can reload this playlist when it is started later from the
                        // finished download.
                        final Intent loadIntent = Audio230843_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this, playRequestCode,
                                playIntent, 0);
                        if (pendingPlayIntent != null) {
                            final String filename = downloadItem.uri;
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent carries the same uri and autoplay
                            // PendingIntent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(filename, false, true,
                                        pendingPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                        filename);
                                cacheIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_NAME, "Play", "Audio230843");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if (downloadItem != null
                            && downloadItem.isCacheable()
                            && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(downloadItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.FROM_URI",
                                    downloadItem.uri);
                            intent.putExtra(
                                    "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem streamItem = playlist.getItem(track);
                    if (streamItem != null) {
                        audioCacheService.cancelDownload(streamItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_NAME, "Play", "Audio230843");
                break;
            case 16:
                // Pause and stop act only when the chosen track is the current one of the playlist
                // the service is playing, so a menu on another row cannot stop a different track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // For the track that is playing, the service seeks to 0 and the cached
                    // progress is reset; for any other track only the cached progress is reset,
                    // which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem cancelItem = playlist.getItem(track);
                    if (cancelItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cancelItem.uri);
                        } else {
                            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", cancelItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the recycler view and layout manager must exist before refreshList runs.
     * Saved state is restored next, then the autoplay track from the launching intent. If the
     * manager is idle, an expandable playlist is requested from it and a plain one is built
     * directly from the resource arrays. If the manager is busy, the first creation only computes
     * the expandable flag, and progress shows when it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio230843_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    KEY_TRACK_INFO_SCROLL_Y_OFFSET, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The saved status text is put straight back into the title view.
                setStatusText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            final int unsetValue = -1;
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", unsetValue);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no second request is sent; its broadcast arrives
        // at the receiver registered in onStart.
        if (!Audio230843_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio230843_track_types,
                    R.array.Audio230843_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // With no track info dialog showing or pending, this is DAY_MILLIS, 86,400,000 ms;
                // otherwise 0 is passed.
                final long maxAgeMillis = !showingTrackInfo
                        && !gettingTrackInfo
                        ? DAY_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = PLAYLIST_HASH;
                expander = expander.withResources(this,
                        R.array.Audio230843_track_files,
                        R.array.Audio230843_track_titles,
                        R.array.Audio230843_track_descriptions,
                        R.array.Audio230843_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // Built synchronously from the resource arrays, so the list can be filled right
                // away without waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) { // first time through
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio230843_track_types,
                        R.array.Audio230843_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio230843_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stored for onPause, which stops playback only when this rotation is unchanged.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Either closing
     * action clears showingTrackInfo. The progress dialog's cancel stops the running query with
     * interruption and removes the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is removed unless shareActionShown is set. The refresh item is kept only when
     * refreshActionNeeded, and any progress requested before the menu existed is shown now that
     * the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareActionShown) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Outside a configuration change, a playing service is stopped when the activity is destroyed.
     * Any running tag query is cancelled and the service reference dropped, so later callbacks see
     * null.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static final String KEY_TRACK_INFO_SCROLL_Y_OFFSET = "TrackInfoScrollY";

    /**
     * Refresh saves the list position before re-expanding, so refreshList can scroll back once the
     * new playlist arrives. Share uses the service's now-playing text when the service is active,
     * ignoring empty text and the "no track" string, and adds a shareable item's uri; otherwise it
     * uses the playlist's current item, and finally the app name. Repeat items only act when a
     * playlist exists. Anything not consumed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        RepeatMode repeatMode;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_NAME, "Refresh", "Audio230843");
                consumed = true;
                break;
            case R.id.share:
                String message = "";
                Intent intent;
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null) {
                        if (audioServiceItem.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioServiceItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        if (!consumed && super.onOptionsItemSelected(item)) {
            return true;
        }

        return consumed;
    }

    /**
     * When the service is playing and the display rotation is the same as at onCreate, leaving the
     * screen stops playback. A changed rotation means a recreation is coming, so playback
     * continues; for example created at ROTATION_0 and paused at ROTATION_90 leaves it playing.
     * The list position is saved and retainingInstance reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();
                if (display != null) {
                    final int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills the title, with a fallback string, and shows or hides each
     * section's heading, divider and text depending on whether its field is empty. For the
     * progress dialog it starts the query suited to pendingTrackItem, and removes the dialog at
     * once when there is no item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View label;
        View link;
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the info dialog is meant to be showing and its view has
            // been created.
            if (this.showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                label = trackInfoView.findViewById(R.id.artist_heading);
                link = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (link != null) {
                        link.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (link != null) {
                        link.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                link = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (link != null) {
                        link.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (link != null) {
                        link.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                link = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (link != null) {
                        link.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (link != null) {
                        link.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                link = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (link != null) {
                        link.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (link != null) {
                        link.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                link = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (link != null) {
                        link.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the offset is applied after layout has measured the
                            // description text; scrolling earlier would be clamped to the old
                            // height.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (link != null) {
                        link.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 on the uri. Other items read their
                // tags through AssetInfoTask or StreamInfoTask.
                if (item.type.isLiveStream()) {
                    // When isNewStatus is false, the dialog opens with the empty info and no
                    // status section instead of starting a new query.
                    if (isNewStatus(item.uri)) {
                        final AudioItem storedItem = item;
                        pendingTrackItem = item;
                        final StreamInfoTask2.DownloadListener listener =
                                new StreamInfoTask2.DownloadListener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo2 info) {
                                        showTrackInfo(storedItem, info);
                                    }

                                    // Query failure: the pending state is cleared at once, and the
                                    // dialog is removed and the error html stored on the main
                                    // thread.
                                    @Override
                                    public void onError(final String html, final int status) {
                                        pendingTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                                            if (html != null) {
                                                                lastBadHtml = html;
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                };
                        final StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        final String[] filename = new String[1];
                        filename[0] = item.uri;
                        task.execute(filename);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem storedItem = item;
                    pendingTrackItem = item;
                    final TrackInfoListener listener =
                            new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    // Unreadable tags arrive as null: handled as the error case.
                                    if (info == null) {
                                        setError(null);
                                        return;
                                    }
                                    trackInfoTitle = info.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    // Cleared before the dialog is posted, so a state save in
                                    // between does not record a query that has finished.
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                                        showDialog(DIALOG_TRACK_INFO);
                                                        setStatusText(storedItem.uri);
                                                    }
                                                });
                                    }
                                }

                                public void setError(final String status) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                                    }
                                                });
                                    }
                                }
                            };
                    // Assets are opened through the AssetManager under the playlist folder, for
                    // example folder "sfx" and uri "a.mp3" give "sfx/a.mp3"; an empty folder
                    // leaves the uri as it is. openFd throws IOException for a missing asset or
                    // one stored compressed.
                    if (item.isAsset()) {
                        try {
                            final AssetFileDescriptor afd;
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            String filename = item.uri;
                            Playlist playlist = this.playlist;
                            if (playlist != null) {
                                final String dirname = playlist.folder;
                                if (dirname != null && !"".equals(dirname)) {
                                    filename = dirname + "/" + filename;
                                }
                            }
                            final AssetManager assets = getAssets();
                            afd = assets.openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                            }
                                        });
                            }
                        }
                    } else {
                        // Non-asset items are read by uri on a background task with the same
                        // listener.
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            }
                        });
            }
        }
    }

    /**
     * Checks the repeat submenu item that matches the stored mode; any mode other than ONE_TRACK
     * or ALL_TRACKS checks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = repeatSubmenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types set in handlePermissionAndSet. A granted first
     * result sets the sound for the pending track; a denial does nothing. The pending fields are
     * cleared after the switch, whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the reload: EXPANDED
     * re-expands from resources, and SAVED loads the saved file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio230843_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only while a query is pending, and the description scroll offset
     * only while the info dialog is showing with its view created.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y_OFFSET, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
                progressActionPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION,
                refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the soundboard service with the START action unless a bind is already done or
     * requested, then registers the playback, ringtone and playlist manager receivers with the
     * local broadcast manager. Each receiver is created only when its field is null, so a repeat
     * onStart does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent i = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio230843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache pass. It unbinds and resets both bind flags so onStart binds again, and
     * unregisters and nulls the receivers so onStart registers them again. The view references are
     * dropped so they are looked up afresh, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio230843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int poppedColor, final int mutedColor) {
        // -1 means no swatch color was found, so the previous toolbarColor is kept.
        if (poppedColor != -1) {
            toolbarColor = poppedColor;
        }
    }

    /**
     * Called when the user leaves by choice, for example with the Home key; a playing service is
     * stopped unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
    }

    /**
     * Supplies the audio_main layout as this screen's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
