/*
 * Soundboard screen that lists audio tracks, plays them through a bound playback service and lets
 * the user set a track as ringtone, notification or alarm sound, share it, manage its cached
 * download or view its details. The playlist is either built directly from resource arrays or,
 * when those resources are expandable, loaded, expanded and saved by a playlist manager service
 * that hands the list over through a static holder and answers with local broadcasts to
 * PlaylistManagerReceiver. Playback commands go to the service as intents, and its state, position
 * and errors come back through AudioServiceReceiver. onStart binds the service and registers the
 * receivers and onStop reverses both; audioService itself stays null until the first connection.
 * Setting a sound runs as a chain of permission steps whose pending request is kept in fields
 * between dialogs and callbacks.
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
 * Acts as the click listener for the player buttons and as the item click and context menu
 * listener of PlaylistAdapter; refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio565161 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sharedFlag = true;
    private PlaylistLoader pendingLoad;
    /**
     * Background cache reconciliation task; onStop cancels and drops it so it does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from onToolbarSwatchReady, and only when the reported colour is not -1.
     */
    private int toolbarSwatch;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in the options menu; stays null until onCreateOptionsMenu runs with
     * needRefreshAction set, and is null again when the menu drops the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh indicator should show but the menu item does not exist yet;
     * onCreateOptionsMenu reads it to expand the item later, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for playlists that
     * can be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe an expandable playlist; then the playlist is loaded,
     * expanded and saved through the playlist manager service instead of being built inline.
     */
    private boolean playlistExpandable;

    /**
     * Index into AppNames; -1 means unresolved, so onCreate replaces it with the default index. It
     * supplies the fallback share text.
     */
    int appNameId = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Consumed once,
     * by whichever comes first of the service connection or an adapter refresh with a known
     * service.
     */
    private int autoPlayIndex = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
     * system settings screen is open; -1 means nothing pending. Always set and cleared together
     * with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When set, track 0 is started once the service and the playlist are ready; onCreate clears
     * it, and both consumers reset it after use.
     */
    private boolean autoPlayPending;

    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private int lastScrollA = 0xDFFFFFFF;
    private int lastScrollB = 0xDFFFFFFF;

    /**
     * serviceBound flips on connection; serviceStartRequested is set as soon as bindService is
     * called so onStart and playTrackAt do not bind twice before the connection arrives. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is recreated for a
     * configuration change; onDestroy and onUserLeaveHint then leave playback running. onPause
     * clears it so a later destroy stops playback again.
     */
    private boolean keepServiceOnRetain;

    /**
     * Gates for the row context menu entries; each is checked again in onContextItemSelected, so
     * an entry only acts when its flag is set. shareVisible separately decides whether the toolbar
     * share action stays in the menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    private Playlist playlist;
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Track info dialog state. These fields are written to the saved instance state and restored
     * in onCreate, so the dialog can be rebuilt with the same content and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Item whose details are being fetched while the progress dialog is up; saved as a Parcelable
     * so a lookup can start again after recreation. trackInfoTask is the running lookup, cancelled
     * from the progress dialog or onDestroy.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose status lookup last failed; written from the task's error
     * callback, hence volatile, and compared by hasNewHtml so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there; task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current timeVisible value and then inverts it, so the elapsed time
     * text alternates between shown and hidden; the first tick hides it because timeVisible starts
     * false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;

    /**
     * Polls the service position into the seek bar and time text; a position of -1 is shown as
     * 0:00. It reposts itself one second later only while the service reports playing, so the loop
     * ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio565161.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate; onPause compares against it before stopping playback.
     * Stays -1 when no display was available.
     */
    private int initialRotation = -1;
    /**
     * Last text given to setStatusText; saved and restored so the status line survives recreation.
     */
    private String statusText;

    /**
     * Builds the share text for an item. With a title, artist, album and year are appended in
     * parentheses, comma separated, skipping empty ones: title "Boom", artist "A", no album, year
     * "2019" gives "Boom (A, 2019)", and album "Alb" alone gives "Boom (Alb)". Shareable items get
     * a space and their URI appended. Without a title the URI is used alone. The result is wrapped
     * in the listening_to format string even when the title part is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title + " (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum)
                            sb.append(", ").append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else {
                        if (hasAlbum) {
                            sb.append(album);
                            if (hasYear)
                                sb.append(", ").append(year);
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound, after any WRITE_SETTINGS check. Stores the request so
     * permission callbacks can resume it. Without storage permission it either explains first,
     * when the platform says a rationale should be shown, or asks directly; the permission request
     * code is the request type, which onRequestPermissionsResult maps back. With the permission
     * already granted it sets the sound at once and clears the pending request.
     */
    private void requestStorageThenSetSound(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRequest) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE; the negative button
                                    // and a cancel both discard the pending request.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio565161.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types map to sound types as 1 to 1, 2 to 2 and 3 to 4, the values
            // getSoundTypeLabel accepts; onRequestPermissionsResult uses the same mapping.
            switch (requestType) {
                case 1: setTrackAsSound(index, 1); break;
                case 2: setTrackAsSound(index, 2); break;
                case 3: setTrackAsSound(index, 4); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.action.LOAD", null, this, Audio565161_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio565161_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live stream lookup or a fallback. It clears the task fields at once, since it can
     * be called from a task callback, and posts the dialog work to the handler: remove progress
     * dialog 3, fill the track fields, then show dialog 2, whose content onPrepareDialog fills
     * from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // TrackInfo2.empty() is compared by reference and marks a failed or skipped
                    // lookup. With real data, a non-empty song title is placed under the item
                    // title after a blank line, and the stream figures form a five-line summary of
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String desc = trackInfo.getSongTitle();
                        trackTitle = desc.length() > 0
                                ? item.title + lineSep + lineSep + trackInfo.getSongTitle()
                                : item.title;
                        // Any non-zero status is reported as online.
                        int resId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String metadata_status = getString(resId);
                        String metadata_current_listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String metadata_peak_listeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String metadata_max_listeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String metadata_bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = metadata_status + lineSep + metadata_current_listeners + lineSep + metadata_peak_listeners
                                + lineSep + metadata_max_listeners + lineSep + metadata_bitrate;
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    // Stream lookups carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, which getRepeatMode reads back. One Toast is reused so quick repeated taps
     * replace the text instead of queuing several toasts. A null or empty text skips the toast, as
     * the options menu items pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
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
     * Shows an OK/Cancel dialog; both buttons call the same listener, which tells them apart by
     * its which argument. The cancel listener covers dismissal by back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from the last stream whose lookup failed.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file on disk through the path the bound cache service resolves; false whenever
     * the cache service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up lazily and cached; playTrackAt and onStop set trackTitleView to null
     * to force a fresh lookup.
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
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * list does not match the one the activity had, the new list is accepted only when it is the
     * same playlist; otherwise the service keeps its own list. The service's index is kept when it
     * still points at its current item, else that item is searched by equality and then by URI: a
     * playing URI that moved from index 3 to 5 leaves the new list at 5. The playback position is
     * carried over either way.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. On OK it opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with requestStorageThenSetSound using the stored request. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsThenSetSound(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Starts SetRingtoneService for the item after checks in this order: external storage mounted,
     * a playlist loaded, a valid index, not a live stream, and telephony present unless the type
     * is not ringtone (1). Each failed check shows its own long toast and nothing is started. The
     * service receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only sound types 1, 2 and 4 are accepted; any other value, including request type 3, throws
     * IllegalArgumentException, so callers must map request types first.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Moves the playlist to the index and, when the adapter has an item there and the service is
     * known, gives the service this playlist, turns auto play off and sends a play intent with
     * TRACK_INDEX. If the service is not bound at that moment it is bound with the same intent.
     * Without a service reference only the index changes. recyclerView must already exist, as
     * onCreate ensures.
     */
    private void playTrackAt(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Binding to the soundboard service. If the service already holds a non-empty list that is the
     * same playlist, the activity adopts the service's instance so both share one current index,
     * and the adapter shows it; if the service has no list or an empty one it gets ours. A
     * different non-empty list is left alone. Then a pending auto play runs, an explicit index
     * first and otherwise track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist first = audioService.getPlaylist();
                if (first != null && first.size() != 0) {
                    if (playlist.isSamePlaylist(first)) {
                        playlist = first;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(first);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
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
     * On connection keeps the cache service, selects audio_cache.dat and passes this screen's own
     * cache file to mergeAndDelete. Disconnection clears the bound flag and any pending load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio565161_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }

    };

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A skeleton
     * carrying id, source, modes and class name is published through the manager's static holder
     * before the EXPAND intent is sent, so it is in place when the service runs. The manager is
     * told to save after expanding and answers with PLAYLIST_EXPANDED or an ERROR broadcast, which
     * hide the refresh indicator shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio565161_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio565161/playlist_589630_617121_565161";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio565161_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565161_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565161_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565161_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565161_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio565161_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the position saved by saveListIndex, 0 when none was saved.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            RecyclerView.Adapter fadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565161);
            recyclerView.setAdapter(fadapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Consumes a pending auto play only when the service is known. Playback starts only if the
        // service is stopped, or paused on another playlist, so a track already playing or paused
        // here is not interrupted. The request is cleared even when nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; an unknown stored
     * name makes valueOf throw. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshAdapter. When no row is fully
     * visible (-1), for example with an empty list, 0 is stored. commit writes synchronously, so
     * the value is on disk before the caller goes on.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     * Previous/next routing and every service broadcast depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * telephony. Without telephony the ringtone entry is hidden and ringtone setting is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;  // 0: TelephonyManager.PHONE_TYPE_NONE
    }

    /**
     * If the refresh item exists its action view is expanded now and the flag cleared; if the menu
     * is not built yet the flag is set so onCreateOptionsMenu expands the item once it exists.
     */
    private void showRefreshAction() {
        boolean inprog = (refreshMenuItem == null);
        if (!inprog) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = inprog;
    }

    /**
     * Clears the deferred request too, so a menu built later does not start the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist goes through the manager's static holder before SAVE is sent; the service
     * writes it to the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.action.SAVE", null, this, Audio565161_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio565161_playlist.json");
        Audio565161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as a row without a valid adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio565161");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the track index; onContextItemSelected decodes both. An invalid index leaves the
     * menu without entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem aitem = playlist.getItem(index);
            if (aitem != null) {
                menu.setHeaderTitle(aitem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound. If
     * the grant is now in place and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped. The superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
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
     * Routes the player buttons. Play hands the current playlist to the service and plays its
     * current index, 0 without a playlist. Pause and stop forward to the service. Previous and
     * next go through the service when it holds this playlist; otherwise they only move the local
     * index and redraw, or toast when no playlist exists. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF with a toast each. Without a service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) { return; }

        int viewId = v.getId();
        if (viewId != R.id.play) {
            if (viewId != R.id.pause) {
                if (viewId != R.id.stop) {
                    if (viewId == R.id.prev) {
                        if (isPlaylistPlaying()) {
                            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (viewId == R.id.next) {
                        if (isPlaylistPlaying()) {
                            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        } else if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (viewId == R.id.indicator_shuffle) {
                        Playlist.ShuffleMode mode = getShuffleMode();
                        Playlist.ShuffleMode newMode = mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                        int resId = newMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
                        getString(resId);
                    } else if (viewId == R.id.indicator_repeat) {
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch (mode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                        }
                    }
                } else if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio565161");
        }
    }

    /**
     * Handles the row context menu. The item id is the track position and the group id picks the
     * action. A known group whose conditions fail still breaks to the final return true, so the
     * event is consumed; unknown groups and a position of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                // Setting a sound passes up to two grants: WRITE_SETTINGS first when missing, then
                // storage permission, then setTrackAsSound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, position);
                        } else {
                            requestWriteSettingsThenSetSound(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, position);
                        } else {
                            requestWriteSettingsThenSetSound(2, position);
                        }
                        return true;

                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, position);
                        } else {
                            requestWriteSettingsThenSetSound(3, position);
                        }
                        return true;
                    }
                    break;
                // Builds a plain-text share intent from the item through buildNowPlayingText,
                // falling back to the app name text when the result is empty.
                case 4:
                    if (shareAllowed) {

                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem aitem = playlist.getItem(position);
                            if (aitem != null) {
                                String text = buildNowPlayingText(aitem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
                // the lookup and later replaces it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            aitem.type.isLiveStream();
                            pendingTrackInfo = aitem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play, for remote items that are not live streams. A PLAY intent
                // for the service is wrapped in a PendingIntent the cache service fires after the
                // download, together with a second PendingIntent that reloads the saved playlist
                // so the service can restore it. Each gets its own code from RequestCodes.next so
                // the system does not match it to an earlier PendingIntent. Without a bound cache
                // service the same request goes as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = aitem.title;
                            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (list != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565161_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio565161_PlaylistManager.createLoadIntent(this, "Audio565161_playlist.json");
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.download(aitem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", aitem.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio565161");
                            return true;
                        }
                    }
                    break;
                // Queues a download without auto play, through the bound cache service when
                // present or a DOWNLOAD intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(aitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", aitem.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            cacheService.cancelDownload(aitem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups play the track at this position.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio565161");
                    return true;
                // Pause and stop act only when this row is the service's current track in the same
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                // Restart: when this row is the current track it seeks to 0 and resets stored
                // progress; for other rows it only resets the progress the cache service keeps.
                // The list is redrawn so progress indicators update.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(aitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", aitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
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
     * Sets up the list, restores dialog and refresh state, and reads the auto play index from the
     * launching intent. If the playlist manager is idle, an expandable playlist is loaded from its
     * saved file and arrives later by broadcast, while a fixed playlist is built from the resource
     * arrays at once. If the manager is busy its broadcast delivers the playlist, and the refresh
     * indicator shows while it is expanding. The display rotation is recorded for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local copy that also becomes true when a track info lookup was pending at save time;
        // together with the field it selects the maximum age passed to loadPlaylist.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565161_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key spelling must match onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio565161_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio565161_track_types, R.array.Audio565161_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is open or a lookup was pending, a maximum age of 0
                // is passed instead of one day.
                boolean freshnessCheck = !this.showingTrackInfo && !showingTrackInfo;
                long maxAgeMillis = freshnessCheck ? 86400000L : 0L;  // DateUtils.DAY_IN_MILLIS
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio565161/playlist_589630_617121_565161";
                builder = builder.withResources(this, R.array.Audio565161_track_files, R.array.Audio565161_track_titles,
                        R.array.Audio565161_track_descriptions, R.array.Audio565161_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio565161_track_types, R.array.Audio565161_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio565161_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();  // Context.WINDOW_SERVICE
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track details from the inflated view kept in trackInfoView, which
     * onPrepareDialog fills. Dialog 3 is an indeterminate progress dialog; cancelling it cancels
     * the lookup and removes the dialog so the next showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }

                });
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list menu. The share action is pinned to the toolbar with an icon when
     * shareVisible, else removed. The refresh item is kept only when needRefreshAction, and a
     * refresh requested before the menu existed starts now. The final call goes to the
     * superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(2);  // MenuItem.SHOW_AS_ACTION_ALWAYS
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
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
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is only being recreated for a configuration change, and
     * cancels any track lookup so its callbacks find no pending item.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !keepServiceOnRetain) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopAction);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so the rebuilt list returns to it. Share
     * prefers the service's now playing text, skipping the no_track placeholder, and adds the
     * current item's URI when shareable; without an active service it uses the playlist's current
     * item, and with nothing at all it falls back to the app name. Repeat items need a playlist.
     * Stop counts as handled even without a service. Anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                int stringId = R.string.no_current_track;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                handled = true;
            break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio565161");
                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem aitem = audioService.getCurrentItem();
                    if (aitem != null && aitem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + aitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem aitem = playlist.getCurrentItem();
                    text = buildNowPlayingText(aitem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stops playback when leaving while playing, but only if the display rotation still equals the
     * one recorded in onCreate; a changed rotation lets playback continue. It then saves the
     * scroll position and clears keepServiceOnRetain, which onRetainCustomNonConfigurationInstance
     * sets again when recreation follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();  // Context.WINDOW_SERVICE
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListIndex();
        keepServiceOnRetain = false;
    }

    /**
     * For dialog 2, each section is shown (VISIBLE) only when its text is non-empty, otherwise
     * hidden (GONE).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            // An empty or missing title falls back to the track_has_no_title string.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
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
            if (trackAlbum != null && trackAlbum.length() > 0) {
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
            if (trackYear != null && trackYear.length() > 0) {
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
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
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
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out,
                    // restoring the offset saved with the instance state.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch track details. Live streams use StreamInfoTask2 unless the URI
            // already failed. Assets use AssetInfoTask, and other URIs use StreamInfoTask. With no
            // pending track the progress dialog is just removed.
            final AudioItem track = pendingTrackInfo;
            if (track != null) {
                // Live streams are queried only if their URI is not the last one that failed;
                // otherwise the dialog opens with the item's own details at once.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrackInfo = track;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // remember the stream so its status page is not requested again
                                lastBadHtml = track.uri;
                                showTrackInfo(track, TrackInfo2.empty());
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfo = track;
                // Shared by the asset and URI lookups. It copies the fields out, clears the task
                // state, then posts the UI update to the handler because the callback can run off
                // the main thread. A missing or empty title falls back to the item title.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String album = (info != null) ? info.album : null;
                        final String year = (info != null) ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    setStatusText(track.uri);
                                }
                            });
                        }
                    }

                };
                // Asset paths are prefixed with the playlist folder when it is non-empty: folder
                // "sfx" and URI "a.mp3" open "sfx/a.mp3". If the asset cannot be opened, the
                // dialog shows the item's own details instead.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI.
                StreamInfoTask uriTask = new StreamInfoTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{track.uri});
                return;
            }
            // No pending item, for example after a lookup was cancelled: the progress dialog is
            // just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode; OFF is the default when the mode
     * is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item3 = m.findItem(id);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types passed by requestStorageThenSetSound and map to
     * sound types 1, 2 and 4. A denial, or an empty result from an interrupted request, sets
     * nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, on return to the screen the manager's stored status decides the
     * refresh: after an expansion it expands again, after a save it reloads the file with a
     * one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio565161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);  // DateUtils.DAY_IN_MILLIS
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

    /**
     * Called as the activity is recreated for a configuration change, so the flag tells onDestroy
     * and onUserLeaveHint to keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        keepServiceOnRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read from its
     * view here, since it is only known from the live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the soundboard service with a START intent unless a
     * bind is made or in progress, and registers the three local receivers if not yet registered.
     * onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent service = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            service.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters the receivers and drops cached views, which are
     * looked up again later. Resetting serviceStartRequested lets onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio565161_PlaylistManager.isSavingOrExpanding(this)) {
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryLight, int primaryDark) {
        if (primaryLight != -1) {
            toolbarSwatch = primaryLight;
        }
    }

    /**
     * Leaving by user choice, such as pressing Home, stops playback unless a configuration
     * recreation is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !keepServiceOnRetain) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of cache records with the playlist; activity must be set before
     * execute. A saved record stays saved only on Wi-Fi with its file present; a downloaded record
     * becomes saved under the same condition or is reset to NONE. With a known service, queued
     * items are queued again when connected, stale PLAYING or STREAMING states become STOPPED, and
     * the current item takes STREAMING, PLAYING or PAUSED from the service. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565161 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is compared instead,
                    // so no row counts as active.
                    AudioItem currItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem aitem = activity.playlist.getItem(i);
                        if (aitem != null) {
                            String trackUrl = aitem.uri;
                            boolean isActiveItem = aitem.isSameAs(currItem);
                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem citem = activity.cacheService.getCacheItem(trackUrl);
                                if (citem.saved) {
                                    // A saved record seen while not on Wi-Fi has its saved flag
                                    // cleared even when the file exists.
                                    if (!(wifi && activity.cachedFileExists(citem.fileName))) {
                                        activity.cacheService.setItemSaved(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(citem.fileName)) {
                                        activity.cacheService.setItemSaved(trackUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = citem.state;
                                if (network && state == CacheItem.CacheState.QUEUED) {
                                    if (aitem.isRemote() && !aitem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(aitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isActiveItem)) {
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistActive && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded states are
                    // reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem aitem = activity.playlist.getItem(i);
                        if (aitem != null) {
                            String fileName = aitem.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem citem = activity.cacheService.getCacheItem(fileName);
                                if (citem.saved) {
                                    if (wifi && activity.cachedFileExists(citem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(fileName, false);
                                } else {
                                    if (citem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(citem.fileName)) {
                                        activity.cacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // The changed flag is boxed because the task uses raw AsyncTask types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bchanged = (Boolean) result;
            if (!isCancelled() && bchanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service holds this playlist. STATE_CHANGED redraws rows,
     * POSITION_CHANGED moves the seek bar and time text, and ERROR shows its message in the status
     * line; TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop drops the reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
     * Applies playlist manager results. Whether the service held no list or the old playlist is
     * computed before the field is replaced, since the comparison needs the old one. A loaded or
     * expanded list takes the current repeat and shuffle modes, is synced into the service and
     * shown; a loaded list is also saved. A list that could not be loaded is rebuilt by expanding.
     * Errors carry a PlaylistStatus name, and only ERROR_EXPANDING hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newPlaylistMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (newPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylistMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (newPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if (!"com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio565161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
